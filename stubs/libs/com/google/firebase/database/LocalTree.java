// Stand-in for Firebase Realtime Database (com.google.firebase.database): the one process-wide data
// tree, kept in memory (the real database lives on Google's servers), and its listeners. Events are
// delivered on the main thread (posted to a Handler on the main Looper), like the real client:
// value listeners get the current value when added and again whenever the value under their path
// changes; child listeners get onChildAdded for the existing children, then added / changed /
// removed events.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class LocalTree {

    static final LocalTree INSTANCE = new LocalTree();

    /** null (empty database), a leaf, or a TreeMap of children. Guarded by this. */
    private Object data;
    private final List<Registration> registrations = new ArrayList<>();

    private LocalTree() {
    }

    // ---------------------------------------------------------------- data

    synchronized Object get(List<String> path) {
        Object node = data;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A copy of the stored value at the path, safe to hand out. */
    synchronized Object read(List<String> path) {
        return ValueMapper.deepCopy(get(path));
    }

    /** Writes all values (already in stored form, null = remove) as one change, then raises events. */
    synchronized void write(Map<List<String>, Object> values) {
        for (Map.Entry<List<String>, Object> e : values.entrySet()) {
            data = setIn(data, e.getKey(), 0, e.getValue());
        }
        for (Registration r : new ArrayList<>(registrations)) {
            for (List<String> changed : values.keySet()) {
                if (related(r.path, changed)) {
                    r.changed();
                    break;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object setIn(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = node instanceof TreeMap ? (TreeMap<String, Object>) node : ValueMapper.newNode();
        String key = path.get(i);
        Object child = setIn(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    /** Empties the tree and drops every listener (and events not yet delivered). */
    synchronized void reset() {
        data = null;
        for (Registration r : registrations) {
            r.cancelled = true;
        }
        registrations.clear();
    }

    // ---------------------------------------------------------------- listeners

    synchronized void addValueListener(List<String> path, ValueEventListener listener, boolean once) {
        ValueRegistration r = new ValueRegistration(path, listener, once);
        registrations.add(r);
        r.start();
    }

    synchronized void addChildListener(List<String> path, ChildEventListener listener) {
        ChildRegistration r = new ChildRegistration(path, listener);
        registrations.add(r);
        r.start();
    }

    synchronized void removeListener(List<String> path, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.path.equals(path)) {
                r.cancelled = true;
                registrations.remove(r);
            }
        }
    }

    private synchronized void unregister(Registration r) {
        registrations.remove(r);
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    private abstract static class Registration {
        final List<String> path;
        final Object listener;
        volatile boolean cancelled;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }

        abstract void start();

        abstract void changed();

        DatabaseReference ref() {
            return new DatabaseReference(path);
        }
    }

    private final class ValueRegistration extends Registration {
        private final boolean once;
        private Object last;

        ValueRegistration(List<String> path, ValueEventListener listener, boolean once) {
            super(path, listener);
            this.once = once;
        }

        @Override
        void start() {
            last = read(path);
            deliver(last);
        }

        @Override
        void changed() {
            if (once) {
                return;
            }
            Object now = get(path);
            if (!Objects.equals(now, last)) {
                last = ValueMapper.deepCopy(now);
                deliver(last);
            }
        }

        private void deliver(Object value) {
            final DataSnapshot snapshot = new DataSnapshot(ref(), value);
            post(() -> {
                if (cancelled) {
                    return;
                }
                if (once) {
                    cancelled = true;
                    unregister(this);
                }
                ((ValueEventListener) listener).onDataChange(snapshot);
            });
        }
    }

    private final class ChildRegistration extends Registration {
        private TreeMap<String, Object> last = ValueMapper.newNode();

        ChildRegistration(List<String> path, ChildEventListener listener) {
            super(path, listener);
        }

        @Override
        void start() {
            last = children(read(path));
            String previous = null;
            for (Map.Entry<String, Object> e : last.entrySet()) {
                added(e.getKey(), e.getValue(), previous);
                previous = e.getKey();
            }
        }

        @Override
        void changed() {
            TreeMap<String, Object> now = children(read(path));
            for (Map.Entry<String, Object> e : last.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(ref().child(e.getKey()), e.getValue());
                    post(() -> {
                        if (!cancelled) {
                            ((ChildEventListener) listener).onChildRemoved(snapshot);
                        }
                    });
                }
            }
            String previous = null;
            // Additions and changes are posted in one pass, mixed together in key order, with
            // removals posted before them. The library raises every child-added event of a change
            // before any child-changed event.
            for (Map.Entry<String, Object> e : now.entrySet()) {
                if (!last.containsKey(e.getKey())) {
                    added(e.getKey(), e.getValue(), previous);
                } else if (!Objects.equals(last.get(e.getKey()), e.getValue())) {
                    final DataSnapshot snapshot = new DataSnapshot(ref().child(e.getKey()), e.getValue());
                    final String before = previous;
                    post(() -> {
                        if (!cancelled) {
                            ((ChildEventListener) listener).onChildChanged(snapshot, before);
                        }
                    });
                }
                previous = e.getKey();
            }
            last = now;
        }

        private void added(String key, Object value, final String previous) {
            final DataSnapshot snapshot = new DataSnapshot(ref().child(key), value);
            post(() -> {
                if (!cancelled) {
                    ((ChildEventListener) listener).onChildAdded(snapshot, previous);
                }
            });
        }

        @SuppressWarnings("unchecked")
        private TreeMap<String, Object> children(Object node) {
            return node instanceof TreeMap ? (TreeMap<String, Object>) node : ValueMapper.newNode();
        }
    }
}
