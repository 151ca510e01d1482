// Stand-in for Realm Java (io.realm, realm-android-library): RealmSchema, the classes of a Realm
// by name (the simple class name, as Realm names its tables).
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    RealmSchema(Iterable<Class<?>> modelClasses) {
        for (Class<?> type : modelClasses) {
            RealmObjectSchema objectSchema = new RealmObjectSchema(type.getSimpleName());
            for (String field : RealmStore.model(type).props.keySet()) {
                objectSchema.fields.put(field, RealmStore.model(type).props.get(field).field.getType());
            }
            classes.put(type.getSimpleName(), objectSchema);
        }
    }

    /** The schema of the named class, or null when the Realm has no such class. */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }
}
