// Stands in for Realm's RealmMigration: upgrades a stored schema from an older version.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
