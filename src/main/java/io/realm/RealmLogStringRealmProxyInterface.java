package io.realm;

/**
 * Accessors for two string values, time and logString, with one getter and one setter each.
 */
public interface RealmLogStringRealmProxyInterface {

  public String realmGet$time();

  public void realmSet$time(String time);

  public String realmGet$logString();

  public void realmSet$logString(String logString);

}
