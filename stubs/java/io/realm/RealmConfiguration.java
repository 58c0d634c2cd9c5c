package io.realm;

/**
 * Stand-in for Realm's RealmConfiguration (see Realm.java): the stand-in keeps one in-memory
 * store, so a configuration names nothing beyond it.
 */
public class RealmConfiguration {

    public static class Builder {
        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
