// Stands in for Realm's RealmObject: base class of the models kept in the in-memory store (see Realm).
package io.realm;

public abstract class RealmObject {
    boolean removed;

    public final boolean isValid() {
        return !removed;
    }

    public final void deleteFromRealm() {
        Realm.remove(this);
    }
}
