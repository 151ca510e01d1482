// Stand-in for Realm Java (io.realm, realm-android-library): RealmObject, the base class of the
// app's models. An instance is "managed" once it is a row of an in-memory store (see RealmStore);
// the two marker fields are transient so Gson and the store's reflection leave them alone.
package io.realm;

public abstract class RealmObject {

    /** The store this object is a row of, or null while unmanaged. */
    transient RealmStore realm$store;
    /** False once the row has been deleted (or its creating transaction cancelled). */
    transient boolean realm$valid;

    /**
     * Deletes this row from its Realm, and every link to it from other rows. Needs a write
     * transaction on the calling thread.
     */
    public final void deleteFromRealm() {
        if (realm$store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (!realm$valid) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        realm$store.requireWrite();
        realm$store.deleteRows(java.util.Collections.singletonList(this));
    }
}
