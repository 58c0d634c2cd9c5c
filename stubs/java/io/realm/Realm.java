package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm (io.realm), whose native core does not load on the JVM: one in-memory store
 * of objects by class, with the calls that RealmWriter makes. Transactions are serialised: a
 * transaction holds the store until it is committed. As in Realm 2 and later, init(Context) comes
 * first (the app's start): it makes the default configuration, without which getDefaultInstance
 * fails.
 */
public class Realm {

    private static final Map<Class<?>, List<RealmObject>> sStore = new HashMap<>();
    private static RealmConfiguration sDefaultConfiguration;
    private static final Object sTransactionLock = new Object();
    private static Thread sTransactionOwner;

    public static synchronized void init(Context context) {
        sDefaultConfiguration = new RealmConfiguration();
    }

    public static synchronized Realm getDefaultInstance() {
        if (sDefaultConfiguration == null) {
            throw new IllegalStateException("Realm.init(Context) has not run");
        }
        return new Realm();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        sDefaultConfiguration = configuration;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(objectsOf(clazz));
    }

    public void beginTransaction() {
        synchronized (sTransactionLock) {
            while (sTransactionOwner != null && sTransactionOwner != Thread.currentThread()) {
                try {
                    sTransactionLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            sTransactionOwner = Thread.currentThread();
        }
    }

    public void commitTransaction() {
        synchronized (sTransactionLock) {
            sTransactionOwner = null;
            sTransactionLock.notifyAll();
        }
    }

    public void deleteAll() {
        synchronized (Realm.class) {
            sStore.clear();
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.newInstance();
            synchronized (Realm.class) {
                objectsOf(clazz).add(object);
            }
            return object;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(clazz + " cannot be created", e);
        }
    }

    /**
     * The objects of a class, oldest first (for tests and runs that read the log).
     */
    public <E extends RealmObject> List<E> findAll(Class<E> clazz) {
        synchronized (Realm.class) {
            List<E> result = new ArrayList<>();
            for (RealmObject object : objectsOf(clazz)) {
                result.add(clazz.cast(object));
            }
            return result;
        }
    }

    public void close() {
    }

    private static List<RealmObject> objectsOf(Class<?> clazz) {
        synchronized (Realm.class) {
            List<RealmObject> objects = sStore.get(clazz);
            if (objects == null) {
                objects = new ArrayList<>();
                sStore.put(clazz, objects);
            }
            return objects;
        }
    }
}
