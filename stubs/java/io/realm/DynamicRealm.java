// Stands in for Realm's DynamicRealm: the schema-level view handed to a RealmMigration.
package io.realm;

public final class DynamicRealm {
    DynamicRealm() {
    }
}
