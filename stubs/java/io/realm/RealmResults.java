// Stands in for Realm's RealmResults: the objects a query found, in order.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }

    public boolean isValid() {
        return true;
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(0);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(this);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> sort(final String[] fieldNames, final Sort[] sortOrders) {
        RealmResults<E> sorted = new RealmResults<>(this);
        Collections.sort(sorted, new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                for (int i = 0; i < fieldNames.length; i++) {
                    int c = RealmQuery.compare(Realm.get(a, fieldNames[i]), Realm.get(b, fieldNames[i]));
                    if (c != 0) {
                        return sortOrders[i] == Sort.DESCENDING ? -c : c;
                    }
                }
                return 0;
            }
        });
        return sorted;
    }

    public boolean deleteAllFromRealm() {
        if (isEmpty()) {
            return false;
        }
        for (E e : this) {
            Realm.remove(e);
        }
        clear();
        return true;
    }
}
