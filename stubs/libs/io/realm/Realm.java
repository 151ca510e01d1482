// Stand-in for Realm Java (io.realm, realm-android-library): Realm, the database handle. Realm's
// native core has no JVM build, so the objects live in memory for the life of the process, one
// store per configuration name (see RealmStore). As in Realm, an instance belongs to the thread
// that opened it, writes need a write transaction, and rows read back are the managed objects
// themselves (setters on them inside a transaction change the stored row). Tests can empty a
// store with Realm.deleteRealm(configuration) or with deleteAll() in a transaction.
package io.realm;

import android.content.Context;
import android.os.Looper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class Realm implements Closeable {

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    /** The body of executeTransaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private final RealmConfiguration configuration;
    final RealmStore store;
    private final Thread thread;
    private int referenceCount = 1;
    private boolean closed;
    private boolean inTransaction;
    private boolean autoRefresh;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
        this.thread = Thread.currentThread();
        this.autoRefresh = Looper.myLooper() != null;
    }

    // ---------------------------------------------------------------- set-up

    /**
     * Must be called before any configuration is built. Calling it again (each Application does)
     * only takes the new context; the stores and the default configuration are kept.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /** The instance of this thread for the configuration (the same one until it is closed). */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        RealmStore store = RealmStore.forName(configuration.getRealmFileName());
        synchronized (store) {
            Realm realm = store.instances.get(Thread.currentThread());
            if (realm != null && !realm.closed) {
                realm.referenceCount++;
                return realm;
            }
            realm = new Realm(configuration, store);
            store.instances.put(realm.thread, realm);
            return realm;
        }
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    /**
     * Empties the in-memory store of the configuration. Unlike the library (which deletes the file
     * and refuses while instances are open), open instances stay usable and see an empty Realm:
     * this is the reset between tests.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        RealmStore.clearStore(configuration.getRealmFileName());
        return true;
    }

    // ---------------------------------------------------------------- instance state

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.");
        }
    }

    public void setAutoRefresh(boolean autoRefresh) {
        checkIfValid();
        if (autoRefresh && Looper.myLooper() == null) {
            throw new IllegalStateException("Cannot set auto-refresh in a Thread without a Looper");
        }
        this.autoRefresh = autoRefresh;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm instance can only be closed on the thread it was created.");
        }
        if (closed) {
            return;
        }
        if (--referenceCount > 0) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
        synchronized (store) {
            if (store.instances.get(thread) == this) {
                store.instances.remove(thread);
            }
        }
    }

    /** True when no class holds any object. */
    public boolean isEmpty() {
        checkIfValid();
        return store.isEmpty();
    }

    // ---------------------------------------------------------------- transactions

    public void beginTransaction() {
        checkIfValid();
        store.beginWrite();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot commit a write transaction that was not begun on this Realm.");
        }
        store.commitWrite();
        inTransaction = false;
    }

    /** Undoes every change made since beginTransaction, including field changes on managed objects. */
    public void cancelTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot cancel a write transaction that was not begun on this Realm.");
        }
        store.cancelWrite();
        inTransaction = false;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Runs the transaction and commits it; if it throws, everything it did is rolled back. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
        if (isInTransaction()) {
            commitTransaction();
        }
    }

    // ---------------------------------------------------------------- writes

    /** Stores a copy of the object graph and returns the managed row; an existing primary key is an error. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        checkWrite(object, "copied into");
        return (E) store.copyToStore(object, false, new IdentityHashMap<RealmObject, RealmObject>());
    }

    /**
     * Stores a copy of the object graph, replacing the fields of the rows whose primary key is
     * already stored (linked objects too), and returns the managed row.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkWrite(object, "copied into");
        if (RealmStore.model(object.getClass()).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return (E) store.copyToStore(object, true, new IdentityHashMap<RealmObject, RealmObject>());
    }

    /**
     * Like copyToRealmOrUpdate without returning the row: rows with a stored primary key are
     * updated, everything else (objects without a primary key too) is inserted.
     */
    public void insertOrUpdate(RealmObject object) {
        checkWrite(object, "inserted into");
        store.copyToStore(object, true, new IdentityHashMap<RealmObject, RealmObject>());
    }

    /**
     * Reads a JSON array of objects of the class; each updates the row with its primary key (only
     * the properties present in the JSON) or becomes a new row.
     */
    public <E extends RealmObject> void createOrUpdateAllFromJson(Class<E> clazz, String json) {
        checkIfValid();
        if (clazz == null) {
            throw new IllegalArgumentException("A non-null class must be provided");
        }
        store.requireWrite();
        store.createOrUpdateAllFromJson(clazz, json);
    }

    /** Deletes every object of the class, and the links to them. */
    public void delete(Class<? extends RealmObject> clazz) {
        checkIfValid();
        store.requireWrite();
        store.deleteClass(clazz);
    }

    /** Deletes every object of every class. */
    public void deleteAll() {
        checkIfValid();
        store.requireWrite();
        store.deleteEverything();
    }

    private void checkWrite(RealmObject object, String verb) {
        checkIfValid();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be " + verb + " Realm.");
        }
        store.requireWrite();
    }

    // ---------------------------------------------------------------- reads

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    /** A detached (unmanaged) deep copy of a managed object. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        checkIfValid();
        checkCopyable(realmObject);
        return (E) RealmStore.detachedCopy(realmObject, new IdentityHashMap<RealmObject, RealmObject>());
    }

    /** Detached deep copies of managed objects, in order; an object linked twice is copied once. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkIfValid();
        if (realmObjects == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        IdentityHashMap<RealmObject, RealmObject> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            checkCopyable(object);
            copies.add((E) RealmStore.detachedCopy(object, done));
        }
        return copies;
    }

    private void checkCopyable(RealmObject object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        if (!store.isManagedHere(object)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
    }

    @Override
    public String toString() {
        return "Realm{" + configuration + "}";
    }
}
