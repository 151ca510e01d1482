// Stand-in for Firebase Realtime Database (com.google.firebase.database): Query, the listener side of
// a location (DatabaseReference extends it). Listeners are served from the in-memory tree (LocalTree)
// and called on the main thread.
package com.google.firebase.database;

import java.util.List;

public class Query {

    final List<String> path;

    Query(List<String> path) {
        this.path = path;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /** Called with the current value now and again after every change under this location. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        LocalTree.INSTANCE.addValueListener(path, listener, false);
        return listener;
    }

    /** Called once with the current value. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        LocalTree.INSTANCE.addValueListener(path, listener, true);
    }

    /** onChildAdded for each existing child now, then child events after every change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        LocalTree.INSTANCE.addChildListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        LocalTree.INSTANCE.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        LocalTree.INSTANCE.removeListener(path, listener);
    }
}
