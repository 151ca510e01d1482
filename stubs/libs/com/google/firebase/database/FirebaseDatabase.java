// Stand-in for Firebase Realtime Database (com.google.firebase.database): FirebaseDatabase, the entry
// point. The database is one process-wide tree in memory (the real one is on Google's servers);
// tests seed it through references (getReference("x").setValue(...)), read it with peekForTests and
// empty it, with all listeners, with resetForTests.
package com.google.firebase.database;

import java.util.Collections;
import java.util.List;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The root location. */
    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /** The location at a "/"-separated path from the root. */
    public DatabaseReference getReference(String path) {
        if (path == null) {
            throw new NullPointerException("Can't pass null for argument 'path' in FirebaseDatabase.getReference()");
        }
        return new DatabaseReference(DatabaseReference.parse(Collections.<String>emptyList(), path, "getReference"));
    }

    /** Test hook: empties the tree and removes every listener; events not yet delivered are dropped. */
    public static void resetForTests() {
        LocalTree.INSTANCE.reset();
    }

    /** Test hook: the value at a "/"-separated path, in DataSnapshot.getValue() form (null when absent). */
    public static Object peekForTests(String path) {
        List<String> parsed = DatabaseReference.parse(Collections.<String>emptyList(), path, "peekForTests");
        return ValueMapper.toPlain(LocalTree.INSTANCE.read(parsed));
    }
}
