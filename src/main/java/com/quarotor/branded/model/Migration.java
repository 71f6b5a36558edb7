package com.quarotor.branded.model;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

// Brings a Realm store of an older schema version up to BrandedApplication's realmSchemaVersion.
public class Migration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // New stores are created at the current version and never reach this. The upgrade steps of
        // the schema versions before it are not part of this source, so an older store is refused
        // rather than opened with fields that do not match the model classes.
        throw new IllegalStateException("No migration from Realm schema version " + oldVersion + " to " + newVersion);
    }
}
