// Stand-in for Realm Java (io.realm, realm-android-library): RealmConfiguration and its Builder.
// The name picks the in-memory store (one per name for the life of the process).
package io.realm;

/**
 * Only the name, the schema version and the delete-on-migration flag are kept. The library's
 * configuration also carries a directory, an encryption key, a migration and modules, and the
 * Builder here has no setters for any of these.
 */
public class RealmConfiguration {

    static final String DEFAULT_REALM_NAME = "default.realm";

    private final String realmFileName;
    private final long schemaVersion;
    private final boolean deleteRealmIfMigrationNeeded;

    RealmConfiguration(Builder builder) {
        this.realmFileName = builder.fileName;
        this.schemaVersion = builder.schemaVersion;
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public String getRealmFileName() {
        return realmFileName;
    }

    @Override
    public String toString() {
        return "RealmConfiguration{name=" + realmFileName + ", schemaVersion=" + schemaVersion
                + ", deleteRealmIfMigrationNeeded=" + deleteRealmIfMigrationNeeded + "}";
    }

    public static class Builder {
        private String fileName = DEFAULT_REALM_NAME;
        private long schemaVersion;
        private boolean deleteRealmIfMigrationNeeded;

        public Builder() {
            if (Realm.getApplicationContext() == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.fileName = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        /** Data in memory never needs a migration, so this only is recorded. */
        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
