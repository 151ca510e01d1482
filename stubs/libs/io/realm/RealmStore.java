// Stand-in for Realm Java (io.realm, realm-android-library): the in-memory object store behind the
// Realm stand-in. Realm's native core has no JVM build, so rows live in memory for the life of the
// process: one store per configuration name. A row is a model instance (the managed object); links
// between rows are plain references, and fields are read and written by reflection.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();

    static RealmStore forName(String name) {
        synchronized (STORES) {
            RealmStore store = STORES.get(name);
            if (store == null) {
                store = new RealmStore(name);
                STORES.put(name, store);
            }
            return store;
        }
    }

    static RealmStore existing(String name) {
        synchronized (STORES) {
            return STORES.get(name);
        }
    }

    final String name;
    /** Rows per model class, in insertion order. Guarded by this. */
    private final LinkedHashMap<Class<?>, ArrayList<RealmObject>> tables = new LinkedHashMap<>();
    /** Only one write transaction at a time, as in Realm. */
    private final ReentrantLock writeLock = new ReentrantLock();
    /** Row contents at beginTransaction, restored by cancelTransaction. */
    private Snapshot snapshot;
    /** Open Realm instances of this store, one per thread (reference counted in Realm). */
    final Map<Thread, Realm> instances = new HashMap<>();

    private RealmStore(String name) {
        this.name = name;
    }

    // ---------------------------------------------------------------- model metadata

    enum Kind { VALUE, OBJECT, OBJECT_LIST, VALUE_LIST }

    static final class Prop {
        final Field field;
        final Kind kind;
        /** RealmObject class for OBJECT / OBJECT_LIST, element class for VALUE_LIST, field type for VALUE. */
        final Class<?> target;

        Prop(Field field, Kind kind, Class<?> target) {
            this.field = field;
            this.kind = kind;
            this.target = target;
        }

        Object get(Object row) {
            try {
                return field.get(row);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Object row, Object value) {
            try {
                field.set(row, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean isNumeric() {
            Class<?> t = field.getType();
            return t == int.class || t == Integer.class || t == long.class || t == Long.class
                    || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                    || t == double.class || t == Double.class || t == float.class || t == Float.class;
        }

        boolean isInteger() {
            Class<?> t = field.getType();
            return t == int.class || t == Integer.class || t == long.class || t == Long.class
                    || t == short.class || t == Short.class || t == byte.class || t == Byte.class;
        }
    }

    static final class Model {
        final Class<?> type;
        final LinkedHashMap<String, Prop> props = new LinkedHashMap<>();
        Prop primaryKey;

        Model(Class<?> type) {
            this.type = type;
        }

        Prop prop(String fieldName) {
            Prop p = props.get(fieldName);
            if (p == null) {
                throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in class " + type.getSimpleName());
            }
            return p;
        }

        RealmObject newInstance() {
            try {
                Constructor<?> c = type.getDeclaredConstructor();
                c.setAccessible(true);
                return (RealmObject) c.newInstance();
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("Class " + type.getName() + " must have a no-argument constructor", e);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create " + type.getName(), e);
            }
        }
    }

    private static final Map<Class<?>, Model> MODELS = new ConcurrentHashMap<>();

    static Model model(Class<?> type) {
        Model m = MODELS.get(type);
        if (m != null) {
            return m;
        }
        if (!RealmObject.class.isAssignableFrom(type) || type == RealmObject.class) {
            throw new IllegalArgumentException(type.getName() + " is not a RealmObject subclass");
        }
        m = new Model(type);
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || f.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                f.setAccessible(true);
                Prop p = prop(f);
                m.props.put(f.getName(), p);
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    m.primaryKey = p;
                }
            }
        }
        MODELS.put(type, m);
        return m;
    }

    private static Prop prop(Field f) {
        Class<?> t = f.getType();
        if (RealmObject.class.isAssignableFrom(t)) {
            return new Prop(f, Kind.OBJECT, t);
        }
        if (RealmList.class.isAssignableFrom(t)) {
            Class<?> element = Object.class;
            Type g = f.getGenericType();
            if (g instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) g).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    element = (Class<?>) arg;
                } else if (arg instanceof ParameterizedType && ((ParameterizedType) arg).getRawType() instanceof Class) {
                    element = (Class<?>) ((ParameterizedType) arg).getRawType();
                }
            }
            if (RealmObject.class.isAssignableFrom(element)) {
                return new Prop(f, Kind.OBJECT_LIST, element);
            }
            return new Prop(f, Kind.VALUE_LIST, element);
        }
        return new Prop(f, Kind.VALUE, t);
    }

    // ---------------------------------------------------------------- transactions

    void beginWrite() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + name);
        }
        writeLock.lock();
        synchronized (this) {
            snapshot = new Snapshot();
        }
    }

    boolean isWriteHeldByCurrentThread() {
        return writeLock.isHeldByCurrentThread();
    }

    void commitWrite() {
        requireWrite();
        synchronized (this) {
            snapshot = null;
        }
        writeLock.unlock();
    }

    void cancelWrite() {
        requireWrite();
        synchronized (this) {
            if (snapshot != null) {
                snapshot.restore();
            }
            snapshot = null;
        }
        writeLock.unlock();
    }

    void requireWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** Saved rows and field values; restoring keeps object identity, as managed objects stay the same. */
    private final class Snapshot {
        final LinkedHashMap<Class<?>, ArrayList<RealmObject>> rows = new LinkedHashMap<>();
        final IdentityHashMap<RealmObject, Object[]> values = new IdentityHashMap<>();

        Snapshot() {
            for (Map.Entry<Class<?>, ArrayList<RealmObject>> e : tables.entrySet()) {
                rows.put(e.getKey(), new ArrayList<>(e.getValue()));
                Model m = model(e.getKey());
                for (RealmObject row : e.getValue()) {
                    Object[] v = new Object[m.props.size()];
                    int i = 0;
                    for (Prop p : m.props.values()) {
                        Object value = p.get(row);
                        if (value instanceof RealmList) {
                            value = new ArrayList<Object>((RealmList<?>) value);
                        }
                        v[i++] = value;
                    }
                    values.put(row, v);
                }
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void restore() {
            for (ArrayList<RealmObject> table : tables.values()) {
                for (RealmObject row : table) {
                    if (!values.containsKey(row)) {
                        row.realm$valid = false;
                    }
                }
            }
            tables.clear();
            for (Map.Entry<Class<?>, ArrayList<RealmObject>> e : rows.entrySet()) {
                tables.put(e.getKey(), new ArrayList<>(e.getValue()));
                Model m = model(e.getKey());
                for (RealmObject row : e.getValue()) {
                    Object[] v = values.get(row);
                    int i = 0;
                    for (Prop p : m.props.values()) {
                        Object saved = v[i++];
                        if (saved instanceof ArrayList && (p.kind == Kind.OBJECT_LIST || p.kind == Kind.VALUE_LIST)) {
                            RealmList list = (RealmList) p.get(row);
                            if (list == null) {
                                list = new RealmList();
                                p.set(row, list);
                            }
                            list.clear();
                            list.addAll((ArrayList) saved);
                        } else {
                            p.set(row, saved);
                        }
                    }
                    row.realm$store = RealmStore.this;
                    row.realm$valid = true;
                }
            }
        }
    }

    // ---------------------------------------------------------------- reads

    synchronized List<RealmObject> rows(Class<?> type) {
        ArrayList<RealmObject> table = tables.get(type);
        return table == null ? Collections.<RealmObject>emptyList() : new ArrayList<>(table);
    }

    synchronized boolean isEmpty() {
        for (ArrayList<RealmObject> table : tables.values()) {
            if (!table.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private ArrayList<RealmObject> table(Class<?> type) {
        ArrayList<RealmObject> table = tables.get(type);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(type, table);
        }
        return table;
    }

    private RealmObject findByKey(Model m, Object key) {
        ArrayList<RealmObject> table = tables.get(m.type);
        if (table == null) {
            return null;
        }
        for (RealmObject row : table) {
            if (Objects.equals(m.primaryKey.get(row), key)) {
                return row;
            }
        }
        return null;
    }

    boolean isManagedHere(RealmObject object) {
        return object.realm$store == this && object.realm$valid;
    }

    // ---------------------------------------------------------------- writes

    /**
     * Stores an object graph: rows with an existing primary key are updated in place when update is
     * true (otherwise the key clash is an error), other objects become new rows. Returns the row.
     */
    synchronized RealmObject copyToStore(RealmObject object, boolean update, IdentityHashMap<RealmObject, RealmObject> done) {
        if (object.realm$store == this) {
            if (!object.realm$valid) {
                throw new IllegalArgumentException("Object has been deleted or its Realm closed: " + object.getClass().getSimpleName());
            }
            return object;
        }
        RealmObject already = done.get(object);
        if (already != null) {
            return already;
        }
        Model m = model(object.getClass());
        RealmObject row = null;
        if (m.primaryKey != null) {
            Object key = m.primaryKey.get(object);
            row = findByKey(m, key);
            if (row != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + key + " in "
                        + m.type.getSimpleName());
            }
        }
        boolean created = row == null;
        if (created) {
            row = m.newInstance();
        }
        done.put(object, row);
        for (Prop p : m.props.values()) {
            Object value = p.get(object);
            switch (p.kind) {
                case OBJECT:
                    p.set(row, value == null ? null : copyToStore((RealmObject) value, update, done));
                    break;
                case OBJECT_LIST: {
                    List<Object> items = new ArrayList<>();
                    if (value != null) {
                        for (Object item : (List<?>) value) {
                            items.add(item == null ? null : copyToStore((RealmObject) item, update, done));
                        }
                    }
                    fillList(p, row, items);
                    break;
                }
                case VALUE_LIST:
                    fillList(p, row, value == null ? Collections.emptyList() : new ArrayList<Object>((List<?>) value));
                    break;
                default:
                    p.set(row, value);
            }
        }
        if (created) {
            table(m.type).add(row);
            row.realm$store = this;
            row.realm$valid = true;
        }
        return row;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void fillList(Prop p, RealmObject row, List<?> items) {
        RealmList list = (RealmList) p.get(row);
        if (list == null) {
            list = new RealmList();
            p.set(row, list);
        }
        list.clear();
        list.addAll(items);
    }

    /** Removes rows and every link to them (list entries and single links), as Realm does. */
    synchronized void deleteRows(List<RealmObject> doomed) {
        if (doomed.isEmpty()) {
            return;
        }
        Map<RealmObject, Boolean> set = new IdentityHashMap<>();
        for (RealmObject row : doomed) {
            set.put(row, Boolean.TRUE);
        }
        for (ArrayList<RealmObject> table : tables.values()) {
            table.removeIf(set::containsKey);
        }
        for (RealmObject row : doomed) {
            row.realm$valid = false;
        }
        for (ArrayList<RealmObject> table : tables.values()) {
            for (RealmObject row : table) {
                for (Prop p : model(row.getClass()).props.values()) {
                    if (p.kind == Kind.OBJECT) {
                        Object v = p.get(row);
                        if (v != null && set.containsKey(v)) {
                            p.set(row, null);
                        }
                    } else if (p.kind == Kind.OBJECT_LIST) {
                        List<?> list = (List<?>) p.get(row);
                        if (list != null) {
                            list.removeIf(set::containsKey);
                        }
                    }
                }
            }
        }
    }

    synchronized void deleteClass(Class<?> type) {
        ArrayList<RealmObject> table = tables.get(type);
        if (table != null) {
            deleteRows(new ArrayList<>(table));
        }
    }

    synchronized void deleteEverything() {
        for (ArrayList<RealmObject> table : tables.values()) {
            for (RealmObject row : table) {
                row.realm$valid = false;
            }
            table.clear();
        }
    }

    // ---------------------------------------------------------------- copies out

    static RealmObject detachedCopy(RealmObject row, IdentityHashMap<RealmObject, RealmObject> done) {
        RealmObject copy = done.get(row);
        if (copy != null) {
            return copy;
        }
        Model m = model(row.getClass());
        copy = m.newInstance();
        done.put(row, copy);
        for (Prop p : m.props.values()) {
            Object value = p.get(row);
            switch (p.kind) {
                case OBJECT:
                    p.set(copy, value == null ? null : detachedCopy((RealmObject) value, done));
                    break;
                case OBJECT_LIST: {
                    RealmList<Object> list = new RealmList<>();
                    if (value != null) {
                        for (Object item : (List<?>) value) {
                            list.add(item == null ? null : detachedCopy((RealmObject) item, done));
                        }
                    }
                    p.set(copy, list);
                    break;
                }
                case VALUE_LIST: {
                    RealmList<Object> list = new RealmList<>();
                    if (value != null) {
                        list.addAll((List<?>) value);
                    }
                    p.set(copy, list);
                    break;
                }
                default:
                    p.set(copy, value);
            }
        }
        return copy;
    }

    // ---------------------------------------------------------------- JSON

    /** createOrUpdateAllFromJson: each element updates the row with its primary key or becomes a new row. */
    synchronized void createOrUpdateAllFromJson(Class<?> type, String json) {
        Model m = model(type);
        if (m.primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + type);
        }
        if (json == null) {
            return;
        }
        JSONArray array;
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not create a JSON array from string", e);
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                fromJson(m, array.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not map JSON to " + type.getSimpleName(), e);
        }
    }

    private RealmObject fromJson(Model m, JSONObject json) throws JSONException {
        RealmObject row = null;
        if (m.primaryKey != null) {
            Object key = json.has(m.primaryKey.field.getName())
                    ? jsonValue(m.primaryKey, json, m.primaryKey.field.getName())
                    : m.primaryKey.get(m.newInstance());
            row = findByKey(m, key);
        }
        boolean created = row == null;
        if (created) {
            row = m.newInstance();
        }
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Prop p = m.props.get(key);
            if (p == null) {
                continue; // unknown JSON properties are ignored
            }
            boolean isNull = json.isNull(key);
            switch (p.kind) {
                case OBJECT:
                    p.set(row, isNull ? null : fromJson(model(p.target), json.getJSONObject(key)));
                    break;
                case OBJECT_LIST: {
                    List<Object> items = new ArrayList<>();
                    if (!isNull) {
                        JSONArray array = json.getJSONArray(key);
                        Model element = model(p.target);
                        for (int i = 0; i < array.length(); i++) {
                            items.add(array.isNull(i) ? null : fromJson(element, array.getJSONObject(i)));
                        }
                    }
                    fillList(p, row, items);
                    break;
                }
                case VALUE_LIST: {
                    List<Object> items = new ArrayList<>();
                    if (!isNull) {
                        JSONArray array = json.getJSONArray(key);
                        for (int i = 0; i < array.length(); i++) {
                            items.add(array.isNull(i) ? null : convertJson(p.target, array.get(i), key));
                        }
                    }
                    fillList(p, row, items);
                    break;
                }
                default:
                    if (isNull) {
                        if (p.field.getType().isPrimitive()) {
                            throw new IllegalArgumentException("Trying to set non-nullable field '" + key + "' to null.");
                        }
                        p.set(row, null);
                    } else {
                        p.set(row, jsonValue(p, json, key));
                    }
            }
        }
        if (created) {
            table(m.type).add(row);
            row.realm$store = this;
            row.realm$valid = true;
        }
        return row;
    }

    private static Object jsonValue(Prop p, JSONObject json, String key) throws JSONException {
        if (json.isNull(key)) {
            return null;
        }
        return convertJson(p.field.getType(), json.get(key), key);
    }

    private static Object convertJson(Class<?> t, Object raw, String key) {
        if (t == String.class) {
            return String.valueOf(raw);
        }
        if (t == boolean.class || t == Boolean.class) {
            if (raw instanceof Boolean) {
                return raw;
            }
            if ("true".equalsIgnoreCase(String.valueOf(raw)) || "false".equalsIgnoreCase(String.valueOf(raw))) {
                return Boolean.valueOf(String.valueOf(raw));
            }
            throw new IllegalArgumentException("Field '" + key + "' expects a boolean, got " + raw);
        }
        Number n;
        if (raw instanceof Number) {
            n = (Number) raw;
        } else {
            try {
                n = Double.valueOf(String.valueOf(raw));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Field '" + key + "' expects a number, got " + raw, e);
            }
        }
        if (t == int.class || t == Integer.class) return n.intValue();
        if (t == long.class || t == Long.class) return n.longValue();
        if (t == short.class || t == Short.class) return n.shortValue();
        if (t == byte.class || t == Byte.class) return n.byteValue();
        if (t == double.class || t == Double.class) return n.doubleValue();
        if (t == float.class || t == Float.class) return n.floatValue();
        // Only String, boolean and the six number types can be read from JSON here, so a Date
        // field throws in this stub, unlike Realm, whose JSON import fills Date fields from a JSON
        // number or date string.
        throw new IllegalArgumentException("Field '" + key + "' has a type this store cannot read from JSON: " + t.getName());
    }

    // ---------------------------------------------------------------- whole store

    synchronized void clear() {
        deleteEverything();
        tables.clear();
    }

    static void clearStore(String name) {
        RealmStore store = existing(name);
        if (store != null) {
            store.clear();
        }
    }

    synchronized List<Class<?>> classes() {
        return new ArrayList<>(tables.keySet());
    }
}
