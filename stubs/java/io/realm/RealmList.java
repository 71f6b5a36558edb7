// Stands in for Realm's RealmList: a model's list of other stored objects.
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {

    public boolean isValid() {
        return true;
    }

    public E last() {
        return get(size() - 1);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(this);
    }

    public boolean deleteAllFromRealm() {
        if (isEmpty()) {
            return false;
        }
        for (E e : new ArrayList<>(this)) {
            Realm.remove(e);
        }
        clear();
        return true;
    }
}
