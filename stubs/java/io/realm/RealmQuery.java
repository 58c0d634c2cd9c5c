package io.realm;

import java.util.List;

/**
 * Stand-in for Realm's RealmQuery (see Realm.java): a query over the objects of one class.
 */
public class RealmQuery<E extends RealmObject> {

    private final List<RealmObject> mObjects;

    RealmQuery(List<RealmObject> objects) {
        mObjects = objects;
    }

    public long count() {
        synchronized (Realm.class) {
            return mObjects.size();
        }
    }
}
