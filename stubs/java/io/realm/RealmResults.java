// Stands in for Realm's RealmResults: the objects a query found, in order. Like Realm's, results of a query are
// live: after each committed transaction they hold what their query finds then (on their own thread).
package io.realm;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

/**
 * Being an ArrayList, this stub accepts add and remove, which Realm's results reject with
 * UnsupportedOperationException; for live results, refresh() then overwrites any such change.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final Supplier<List<E>> query;
    final Looper looper = Looper.myLooper();

    RealmResults(Collection<E> objects) {
        this(objects, null);
    }

    RealmResults(Collection<E> objects, Supplier<List<E>> query) {
        super(objects);
        this.query = query;
        if (query != null) {
            Realm.track(this);
        }
    }

    void refresh() {
        List<E> now = query.get();
        clear();
        addAll(now);
    }

    /**
     * Always true in this stub; Realm's results return false once their Realm is closed.
     */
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
        return new RealmResults<>(sorted(this, fieldNames, sortOrders), query == null ? null : () -> sorted(query.get(), fieldNames, sortOrders));
    }

    private static <E extends RealmObject> List<E> sorted(List<E> objects, final String[] fieldNames, final Sort[] sortOrders) {
        List<E> sorted = new ArrayList<>(objects);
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
