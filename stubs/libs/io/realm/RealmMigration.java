// Stand-in for Realm Java (io.realm, realm-android-library): RealmMigration, the schema upgrade
// callback. The in-memory store never holds data from an older schema, so it is never invoked.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
