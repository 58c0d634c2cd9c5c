package io.realm;

/**
 * Stand-in for Realm's RealmObject (Realm's native core does not load on the JVM): the base of
 * the objects that a Realm stores.
 */
public abstract class RealmObject {
}
