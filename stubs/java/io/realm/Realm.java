// Stands in for Realm's Realm: one process-wide in-memory store of model objects, shared by every instance;
// a committed transaction brings the live query results up to date and then tells the change listeners.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Required;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();
    private static final Map<String, Field> FIELDS = new HashMap<>();
    private static final List<Realm> OPEN = new ArrayList<>();
    private static final List<WeakReference<RealmResults<?>>> LIVE = new ArrayList<>();
    private static RealmConfiguration defaultConfiguration;
    private static long schemaVersion = -1;

    private final List<RealmChangeListener<Realm>> listeners = new ArrayList<>();
    private Handler handler;
    private boolean inTransaction;
    // what the transaction open on this thread created and deleted, for a cancel to take back
    private static final ThreadLocal<Realm> WRITING = new ThreadLocal<>();
    private final List<RealmObject> created = new ArrayList<>();
    private final List<RealmObject> deleted = new ArrayList<>();

    private Realm() {
    }

    // Each start of the app's process begins with an empty store, as nothing is kept on disk.
    public static synchronized void init(Context context) {
        synchronized (STORE) {
            STORE.clear();
            OPEN.clear();
            LIVE.clear();
            schemaVersion = -1;
        }
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORE) {
            // The store lives only as long as the process: it is created at the first opening's
            // schema version, and only a later configuration with a newer version migrates it.
            if (schemaVersion >= 0 && configuration.schemaVersion > schemaVersion && configuration.migration != null) {
                configuration.migration.migrate(new DynamicRealm(), schemaVersion, configuration.schemaVersion);
            }
            schemaVersion = Math.max(schemaVersion, configuration.schemaVersion);
            // A new instance on every call here; Realm gives back the same instance again on the
            // same thread and counts the opens.
            Realm realm = new Realm();
            OPEN.add(realm);
            return realm;
        }
    }

    @Override
    public void close() {
        synchronized (STORE) {
            OPEN.remove(this);
            listeners.clear();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * No write lock and no nesting check here: a second begin clears what a cancel would take
     * back. Realm blocks while another thread writes and refuses a nested transaction.
     */
    public void beginTransaction() {
        inTransaction = true;
        created.clear();
        deleted.clear();
        WRITING.set(this);
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    // Takes back the objects the transaction created or deleted (not the fields it set, nor the lists it took
    // them out of); a deleted object comes back at the end of its class's objects.
    public void cancelTransaction() {
        inTransaction = false;
        WRITING.remove();
        synchronized (STORE) {
            for (RealmObject object : deleted) {
                if (!created.contains(object)) {
                    object.removed = false;
                    STORE.get(object.getClass()).add(object);
                }
            }
            for (RealmObject object : created) {
                remove(object);
            }
        }
    }

    public void commitTransaction() {
        // A commit with no open transaction is ignored here; Realm throws IllegalStateException.
        if (!inTransaction) {
            return;
        }
        inTransaction = false;
        WRITING.remove();
        List<Realm> open;
        List<RealmResults<?>> live = new ArrayList<>();
        synchronized (STORE) {
            open = new ArrayList<>(OPEN);
            for (int i = LIVE.size() - 1; i >= 0; i--) {
                RealmResults<?> results = LIVE.get(i).get();
                if (results == null) {
                    LIVE.remove(i);
                } else {
                    live.add(results);
                }
            }
        }
        // results of this thread follow the commit at once, those of another looper thread when it gets to them
        for (final RealmResults<?> results : live) {
            if (results.looper == Looper.myLooper()) {
                results.refresh();
            } else if (results.looper != null) {
                new Handler(results.looper).post(results::refresh);
            }
        }
        for (final Realm realm : open) {
            if (realm.handler != null) {
                realm.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (RealmChangeListener<Realm> listener : new ArrayList<>(realm.listeners)) {
                            listener.onChange(realm);
                        }
                    }
                });
            }
        }
    }

    /**
     * No transaction is needed here; Realm throws IllegalStateException when an object is created
     * outside one. An object created outside one is never taken back by a cancel.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E object = constructor.newInstance();
            for (Field field : fields(clazz)) {
                if (RealmList.class.isAssignableFrom(field.getType()) && field.get(object) == null) {
                    field.set(object, new RealmList<>());
                } else if (field.getType() == String.class && field.isAnnotationPresent(Required.class) && field.get(object) == null) {
                    // A required text field holds "" until it is set.
                    field.set(object, "");
                }
            }
            synchronized (STORE) {
                List<RealmObject> objects = STORE.get(clazz);
                if (objects == null) {
                    objects = new ArrayList<>();
                    STORE.put(clazz, objects);
                }
                objects.add(object);
            }
            if (inTransaction) {
                created.add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        if (handler == null) {
            if (Looper.myLooper() == null) {
                throw new IllegalStateException("Realm change listeners need a Looper thread");
            }
            handler = new Handler(Looper.myLooper());
        }
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        listeners.remove(listener);
    }

    static void track(RealmResults<?> results) {
        synchronized (STORE) {
            LIVE.add(new WeakReference<RealmResults<?>>(results));
        }
    }

    // The stored objects of a class, in insertion order.
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> all(Class<E> clazz) {
        synchronized (STORE) {
            List<RealmObject> objects = STORE.get(clazz);
            return objects == null ? new ArrayList<E>() : new ArrayList<>((List<E>) objects);
        }
    }

    // Deletes an object from the store and from every stored list that holds it.
    static void remove(RealmObject object) {
        synchronized (STORE) {
            if (WRITING.get() != null && !object.removed) {
                WRITING.get().deleted.add(object);
            }
            object.removed = true;
            List<RealmObject> own = STORE.get(object.getClass());
            if (own != null) {
                removeSame(own, object);
            }
            try {
                for (Map.Entry<Class<?>, List<RealmObject>> entry : STORE.entrySet()) {
                    for (Field field : fields(entry.getKey())) {
                        if (RealmList.class.isAssignableFrom(field.getType())) {
                            for (RealmObject holder : entry.getValue()) {
                                List<?> list = (List<?>) field.get(holder);
                                if (list != null) {
                                    removeSame(list, object);
                                }
                            }
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void removeSame(List<?> list, Object object) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) == object) {
                list.remove(i);
            }
        }
    }

    // The persisted fields of a model class and its model superclasses.
    static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isTransient(modifiers)) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }

    // The value of a model field, looked up by its name.
    static Object get(Object object, String name) {
        Field field;
        String key = object.getClass().getName() + "." + name;
        synchronized (FIELDS) {
            field = FIELDS.get(key);
            if (field == null) {
                for (Field f : fields(object.getClass())) {
                    if (f.getName().equals(name)) {
                        field = f;
                        break;
                    }
                }
                if (field == null) {
                    throw new IllegalArgumentException("Invalid field name: '" + name + "'");
                }
                FIELDS.put(key, field);
            }
        }
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
