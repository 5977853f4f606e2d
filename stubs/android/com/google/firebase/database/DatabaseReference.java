// Stand-in for the Firebase Realtime Database's DatabaseReference (no registry serves it): a path
// in the in-process tree; push makes a child under a new key; setValue stores the value's public
// fields there, as the real database stores a plain object, and completes the task, or fails it
// when the value can't be stored.
package com.google.firebase.database;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /**
     * A child under a new key, made from the time and a count so that later keys sort after earlier
     * ones.
     */
    public DatabaseReference push() {
        return child(String.format(Locale.ROOT, "%013d%06d", System.currentTimeMillis(), database.pushed++));
    }

    @SuppressWarnings("unchecked")
    public Task<Void> setValue(Object value) {
        try {
            Map<String, Object> fields = new HashMap<>();
            for (Field field : value.getClass().getFields()) {
                Object fieldValue = field.get(value);
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (fieldValue != null && !(fieldValue instanceof String || fieldValue instanceof Number
                        || fieldValue instanceof Boolean)) {
                    throw new IllegalArgumentException("Can't store " + field.getName() + " of " + value.getClass());
                }
                fields.put(field.getName(), fieldValue);
            }
            Map<String, Object> node = database.root;
            String[] keys = path.split("/");
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].isEmpty() || keys[i].matches(".*[.#$\\[\\]].*")) {
                    throw new IllegalArgumentException("Invalid key in path " + path);
                }
                if (i == keys.length - 1) {
                    node.put(keys[i], fields);
                } else {
                    Object next = node.get(keys[i]);
                    if (!(next instanceof Map)) {
                        next = new HashMap<String, Object>();
                        node.put(keys[i], next);
                    }
                    node = (Map<String, Object>) next;
                }
            }
            Log.i("FirebaseDatabase", "set " + path + " = " + fields);
            return Tasks.forResult(null);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            Log.w("FirebaseDatabase", "set " + path + " failed: " + e.getMessage());
            return Tasks.forException(new Exception(e));
        }
    }
}
