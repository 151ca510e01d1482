// Stand-in for Realm Java (io.realm, realm-android-library): DynamicRealm, the Realm handed to a
// RealmMigration. Only its schema is offered.
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
