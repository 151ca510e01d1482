// Stand-in for Firebase Realtime Database (com.google.firebase.database): DataSnapshot, an immutable
// copy of the value at a location when an event was raised.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    /** Stored form: null, a leaf, or a child map (a private copy). */
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** The last segment of the location; null for the root. */
    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return value != null;
    }

    /** The snapshot of a child location ("/"-separated); it does not exist when there is no data. */
    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        Object node = value;
        for (String key : childRef.path.subList(ref.path.size(), childRef.path.size())) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(childRef, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** The immediate children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    /**
     * The data as String, Long, Double, Boolean, Map&lt;String, Object&gt; or List&lt;Object&gt;
     * (children keyed 0, 1, 2... read back as a list); null when nothing is here (nullable, as in the library,
     * so Kotlin callers see Any?).
     */
    @androidx.annotation.Nullable
    public Object getValue() {
        return ValueMapper.toPlain(value);
    }

    /** The data converted to the class: a primitive wrapper, String, List, Map or a class with a no-argument constructor. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) ValueMapper.convert(ValueMapper.toPlain(value), valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
