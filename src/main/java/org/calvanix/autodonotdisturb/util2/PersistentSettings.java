/*
 * Subclasses name a preferences file and mark fields with Persisted. load sets each marked field
 * whose key exists from its JSON, and save writes every marked field back. Both walk the runtime
 * class and its superclasses up to Object, so marked fields at any level are included. The lock
 * serializes load, reload and save on one instance, and load does its work only once until reload
 * clears the flag.
 */
package org.calvanix.autodonotdisturb.util2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores every field marked with {@link Persisted} as JSON in shared preferences
 */
public abstract class PersistentSettings {


    private SharedPreferences prefs;
    private boolean loaded;
    private final Object lock = new Object();

    /**
     * getPreferencesName runs here, before the subclass constructor body and its field
     * initializers, so it must not depend on the subclass's own instance fields.
     */
    public PersistentSettings(Context context) {
        this.loaded = false;
        this.prefs = context.getSharedPreferences(this.getPreferencesName(context),
                Context.MODE_PRIVATE);
    }

    public abstract String getPreferencesName(Context context);
    /**
     * Called after each completed load, while the lock is still held.
     */
    public abstract void onLoaded();

    protected Gson createGson() {
        return DataTables.createGson();
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void load() {
        synchronized (lock) {
            if(this.loaded) {
                return;
            }

            List<Class> clazzes = new ArrayList<>();
            Class c = this.getClass();
            while(c != null && !c.equals(Object.class) && !c.isPrimitive()) {
                clazzes.add(c);
                c = c.getSuperclass();
            }
            List<Field> fields = new ArrayList<>();
            for(Class clazz : clazzes) {
                fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
            }

            Gson gson = this.createGson();

            for(Field field : fields) {
                field.setAccessible(true);
                if(field.isAnnotationPresent(Persisted.class)) {
                    Persisted annotation = field.getAnnotation(Persisted.class);
                    String key = annotation.key();
                    // A key missing from preferences leaves the field at its current value, such
                    // as a default from its initializer.
                    if(this.prefs.contains(key)) {
                        try {
                            // Parsing uses the field's generic type, so collections keep their
                            // element types. A value that fails to parse or to set, such as null
                            // for a primitive, is printed and the field is left unchanged.
                            field.set(this, gson.fromJson(this.prefs.getString(key, null), field.getGenericType()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The flag is set before onLoaded, so isLoaded already returns true inside it.
            this.loaded = true;
            this.onLoaded();
        }
    }

    public void reload() {
        synchronized (lock) {
            // synchronized is reentrant, so load can take the same lock again here.
            this.loaded = false;
            this.load();
        }
    }

    public void save() {
        synchronized (lock) {
            List<Class> clazzes = new ArrayList<>();
            Class c = this.getClass();
            while(c != null && !c.equals(Object.class) && !c.isPrimitive()) {
                clazzes.add(c);
                c = c.getSuperclass();
            }
            List<Field> fields = new ArrayList<>();
            for(Class clazz : clazzes) {
                fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
            }

            Gson gson = this.createGson();

            SharedPreferences.Editor editor = this.prefs.edit();
            // clear drops every key in this file, so after the save only keys written by marked
            // fields below remain.
            editor.clear();

            for (Field field : fields) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(Persisted.class)) {
                    try {
                        Persisted annotation = field.getAnnotation(Persisted.class);
                        // A null field is stored as the JSON text null, which load reads back as
                        // null.
                        editor.putString(annotation.key(), gson.toJson(field.get(this)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Persisted {
        String key();
    }

}
