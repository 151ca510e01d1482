// Stand-in for Realm Java (io.realm, realm-android-library): RealmObjectSchema, the fields of one
// class in a RealmSchema.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {

    private final String className;
    final Map<String, Class<?>> fields = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    /** Adds a field; a name the class already has is an error. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Field name must not be empty");
        }
        if (fieldType == null) {
            throw new IllegalArgumentException("Field type must not be null");
        }
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, fieldType);
        return this;
    }
}
