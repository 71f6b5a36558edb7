// Stands in for Realm's RealmQuery: filters stored objects by the values of their fields.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private interface Condition {
        boolean matches(Object object);
    }

    // Conditions of a group: alternatives joined by or(), each a list of conditions that must all hold.
    private static class Group implements Condition {
        final List<List<Condition>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<Condition>());
        }

        @Override
        public boolean matches(Object object) {
            for (List<Condition> all : alternatives) {
                boolean ok = true;
                for (Condition condition : all) {
                    ok = ok && condition.matches(object);
                }
                if (ok) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Class<E> clazz;
    private final List<E> source;
    private final List<Group> groups = new ArrayList<>();
    private String[] sortFields;
    private Sort[] sortOrders;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        this.source = null;
        groups.add(new Group());
    }

    RealmQuery(List<E> source) {
        this.clazz = null;
        this.source = new ArrayList<>(source);
        groups.add(new Group());
    }

    private RealmQuery<E> add(Condition condition) {
        Group group = groups.get(groups.size() - 1);
        group.alternatives.get(group.alternatives.size() - 1).add(condition);
        return this;
    }

    // Compares field values: numbers by value, nulls first, others by their natural order.
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    // sign: the required sign of compare(field value, value); orEqual also accepts 0.
    private RealmQuery<E> compareTo(final String fieldName, final Object value, final int sign, final boolean orEqual) {
        return add(new Condition() {
            @Override
            public boolean matches(Object object) {
                Object fieldValue = Realm.get(object, fieldName);
                if (fieldValue == null || value == null) {
                    return false;
                }
                int c = Integer.signum(compare(fieldValue, value));
                return c == sign || (orEqual && c == 0);
            }
        });
    }

    public RealmQuery<E> equalTo(final String fieldName, final Object value) {
        return add(new Condition() {
            @Override
            public boolean matches(Object object) {
                return compare(Realm.get(object, fieldName), value) == 0;
            }
        });
    }

    public RealmQuery<E> notEqualTo(final String fieldName, final Object value) {
        return add(new Condition() {
            @Override
            public boolean matches(Object object) {
                return compare(Realm.get(object, fieldName), value) != 0;
            }
        });
    }

    public RealmQuery<E> greaterThan(String fieldName, Object value) {
        return compareTo(fieldName, value, 1, false);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Object value) {
        return compareTo(fieldName, value, 1, true);
    }

    public RealmQuery<E> lessThan(String fieldName, Object value) {
        return compareTo(fieldName, value, -1, false);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Object value) {
        return compareTo(fieldName, value, -1, true);
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        add(group);
        groups.add(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        groups.remove(groups.size() - 1);
        return this;
    }

    public RealmQuery<E> or() {
        groups.get(groups.size() - 1).alternatives.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        this.sortFields = fieldNames;
        this.sortOrders = sortOrders;
        return this;
    }

    public RealmResults<E> findAll() {
        // A query built on a list or on results (source set) gets no query supplier here, so its
        // results are a snapshot of the list copied at construction and are never refreshed; in
        // Realm, a query on managed results gives live results.
        RealmResults<E> results = new RealmResults<>(matching(), source == null ? this::matching : null);
        return sortFields == null ? results : results.sort(sortFields, sortOrders);
    }

    private List<E> matching() {
        List<E> found = new ArrayList<>();
        for (E object : source != null ? source : Realm.all(clazz)) {
            if (!object.removed && groups.get(0).matches(object)) {
                found.add(object);
            }
        }
        return found;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public Number max(String fieldName) {
        Number max = null;
        for (E object : findAll()) {
            Number value = (Number) Realm.get(object, fieldName);
            if (value != null && (max == null || compare(value, max) > 0)) {
                max = value;
            }
        }
        return max;
    }
}
