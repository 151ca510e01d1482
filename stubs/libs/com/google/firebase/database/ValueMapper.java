// Stand-in for Firebase Realtime Database (com.google.firebase.database): conversion between app
// values and the stored tree. Stored values are String, Long, Double, Boolean or a child map
// (ordered by key); setValue accepts maps, lists, primitives, enums and plain objects (read through
// public getters and fields), getValue(Class) fills plain objects through setters or fields.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {

    private ValueMapper() {
    }

    /** Child order: keys that are 32-bit integers first (numerically), then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        if (ia != null) {
            return -1;
        }
        if (ib != null) {
            return 1;
        }
        return a.compareTo(b);
    };

    static Integer intKey(String key) {
        if (key.isEmpty() || key.length() > 11) {
            return null;
        }
        int start = key.charAt(0) == '-' ? 1 : 0;
        if (start == key.length() || (key.charAt(start) == '0' && key.length() > start + 1)) {
            return null;
        }
        if (start == 1 && key.equals("-0")) {
            return null;
        }
        for (int i = start; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) {
                return null;
            }
        }
        long v = Long.parseLong(key);
        return v < Integer.MIN_VALUE || v > Integer.MAX_VALUE ? null : (int) v;
    }

    static TreeMap<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    static void validateKey(String key) {
        if (key.isEmpty()) {
            throw new DatabaseException("Invalid key: key must not be empty");
        }
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/' || c < 0x20 || c == 0x7f) {
                throw new DatabaseException("Invalid key: " + key
                        + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
            }
        }
    }

    // ---------------------------------------------------------------- app value -> tree

    /** The stored form of a value: null (nothing), a leaf, or a non-empty child map. */
    static Object toTree(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        // A Character is stored here as a one-character String. The library's mapper refuses
        // Characters with a DatabaseException that asks for Strings.
        if (value instanceof Character) {
            return value.toString();
        }
        // Short and Byte are widened to Long here. Among numbers the library's mapper accepts only
        // Integer, Long, Double and Float, and throws a DatabaseException for every other Number
        // type.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new DatabaseException("Invalid number: " + value);
            }
            if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Number) {
            throw new DatabaseException("Numbers of type " + value.getClass().getSimpleName() + " are not supported");
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            TreeMap<String, Object> node = newNode();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                String key = (String) e.getKey();
                validateKey(key);
                Object child = toTree(e.getValue());
                if (child != null) {
                    node.put(key, child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof List) {
            TreeMap<String, Object> node = newNode();
            int i = 0;
            for (Object item : (List<?>) value) {
                Object child = toTree(item);
                if (child != null) {
                    node.put(Integer.toString(i), child);
                }
                i++;
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Collection) {
            throw new DatabaseException("Serializing Collections is not supported, please use Lists instead");
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        return toTree(properties(value));
    }

    /** A plain object's properties: public no-argument getters (getX, isX) and public fields. */
    private static Map<String, Object> properties(Object bean) {
        // Annotations that the library honours on model classes, such as @Exclude and
        // @PropertyName, are not read here. Every public getter and public field is written under
        // its plain name.
        Map<String, Object> map = new HashMap<>();
        Class<?> type = bean.getClass();
        for (Method m : type.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
                    || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) {
                continue;
            }
            String name = m.getName();
            String property = null;
            if (name.startsWith("get") && name.length() > 3) {
                property = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                property = name.substring(2);
            }
            if (property == null) {
                continue;
            }
            property = decapitalize(property);
            try {
                m.setAccessible(true);
                map.put(property, m.invoke(bean));
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new DatabaseException("Could not read property " + property + " of " + type.getName(), e);
            }
        }
        for (Field f : type.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || map.containsKey(f.getName())) {
                continue;
            }
            try {
                map.put(f.getName(), f.get(bean));
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Could not read field " + f.getName() + " of " + type.getName(), e);
            }
        }
        return map;
    }

    private static String decapitalize(String s) {
        return s.substring(0, 1).toLowerCase(Locale.US) + s.substring(1);
    }

    static Object deepCopy(Object stored) {
        if (!(stored instanceof Map)) {
            return stored;
        }
        TreeMap<String, Object> copy = newNode();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) stored).entrySet()) {
            copy.put((String) e.getKey(), deepCopy(e.getValue()));
        }
        return copy;
    }

    // ---------------------------------------------------------------- tree -> app value

    /** getValue(): leaves as stored; child maps as a List when the keys look like array indices, else a Map. */
    static Object toPlain(Object stored) {
        if (!(stored instanceof Map)) {
            return stored;
        }
        Map<?, ?> node = (Map<?, ?>) stored;
        int max = -1;
        boolean array = true;
        for (Object k : node.keySet()) {
            Integer i = intKey((String) k);
            if (i == null || i < 0) {
                array = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (array && max < 2 * node.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(toPlain(node.get(Integer.toString(i))));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : node.entrySet()) {
            map.put((String) e.getKey(), toPlain(e.getValue()));
        }
        return map;
    }

    /** getValue(Class): the plain value converted to the asked type. */
    static Object convert(Object plain, Type type) {
        if (plain == null) {
            return null;
        }
        Class<?> raw = rawClass(type);
        if (raw == Object.class) {
            return plain;
        }
        if (raw == String.class) {
            if (plain instanceof String) {
                return plain;
            }
            throw failed(plain, "String");
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (plain instanceof Boolean) {
                return plain;
            }
            throw failed(plain, "boolean");
        }
        // toTree stores whole-number doubles as Long, so the only Doubles that reach here are
        // fractional or very large ones. For int and long this stub refuses them, while the
        // library converts a Double that lies within the target range.
        if (raw == Integer.class || raw == int.class) {
            if (plain instanceof Long && (Long) plain >= Integer.MIN_VALUE && (Long) plain <= Integer.MAX_VALUE) {
                return ((Long) plain).intValue();
            }
            throw failed(plain, "int");
        }
        if (raw == Long.class || raw == long.class) {
            if (plain instanceof Long) {
                return plain;
            }
            throw failed(plain, "long");
        }
        if (raw == Double.class || raw == double.class) {
            if (plain instanceof Number) {
                return ((Number) plain).doubleValue();
            }
            throw failed(plain, "double");
        }
        if (raw == Float.class || raw == float.class) {
            if (plain instanceof Number) {
                return ((Number) plain).floatValue();
            }
            throw failed(plain, "float");
        }
        if (raw.isEnum()) {
            if (plain instanceof String) {
                for (Object constant : raw.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(plain)) {
                        return constant;
                    }
                }
                throw new DatabaseException("Could not find enum value of " + raw.getName() + " for value \"" + plain + "\"");
            }
            throw failed(plain, raw.getName());
        }
        if (raw.isArray()) {
            throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(plain instanceof Map)) {
                throw failed(plain, raw.getName());
            }
            Type valueType = typeArgument(type, 1);
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) plain).entrySet()) {
                map.put((String) e.getKey(), convert(e.getValue(), valueType));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            if (!List.class.isAssignableFrom(raw) && raw != Collection.class) {
                throw new DatabaseException("Only Lists are supported, not " + raw.getName());
            }
            Type elementType = typeArgument(type, 0);
            Collection<?> items = plain instanceof List ? (List<?>) plain
                    : plain instanceof Map ? ((Map<?, ?>) plain).values() : null;
            if (items == null) {
                throw failed(plain, raw.getName());
            }
            List<Object> list = new ArrayList<>();
            for (Object item : items) {
                list.add(convert(item, elementType));
            }
            return list;
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw) || raw == Character.class) {
            throw new DatabaseException("Deserializing values to " + raw.getSimpleName() + " is not supported");
        }
        if (!(plain instanceof Map)) {
            throw failed(plain, raw.getName());
        }
        return toBean((Map<?, ?>) plain, raw);
    }

    private static Object toBean(Map<?, ?> values, Class<?> type) {
        Object bean;
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            bean = c.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName()
                    + " does not define a no-argument constructor. If you are using ProGuard, make sure these constructors are not stripped.", e);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create " + type.getName(), e);
        }
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String property = (String) e.getKey();
            Method setter = setter(type, property);
            try {
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                // The library logs a warning for a property with no setter or field, or throws
                // when the class has @ThrowOnExtraProperties. This stub drops such a property
                // silently in every case.
                Field field = field(type, property);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(e.getValue(), field.getGenericType()));
                }
                // no setter or field: the property is skipped
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Could not set " + property + " on " + type.getName(), ex);
            }
        }
        return bean;
    }

    private static Method setter(Class<?> type, String property) {
        String name = "set" + property;
        for (Method m : type.getMethods()) {
            if (m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers()) && m.getName().equalsIgnoreCase(name)) {
                return m;
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String property) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())
                        && f.getName().equalsIgnoreCase(property)) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length) {
                return args[index];
            }
        }
        return Object.class;
    }

    private static DatabaseException failed(Object plain, String target) {
        return new DatabaseException("Failed to convert value of type " + plain.getClass().getName() + " to " + target);
    }
}
