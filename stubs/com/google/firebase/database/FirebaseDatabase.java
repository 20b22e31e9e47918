// Stand-in for the Firebase Realtime Database (a server that can't be had here): a small working
// replacement that keeps one tree in memory for this process. A value in the tree is a String, a
// Long, a Double, a Boolean, or a map of children by name; callbacks are posted to the main
// thread, as the real service's are.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Map<String, Object> root = new TreeMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /**
     * A copy of the value at the path, or null when nothing is there.
     */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return toTree(node);
    }

    /**
     * Puts a tree at the path. Null removes what is there, and parents left empty go with it.
     */
    synchronized void write(List<String> path, Object tree) {
        if (path.isEmpty()) {
            root.clear();
            if (tree != null) {
                root.putAll(asMap(tree));
            }
        } else {
            write(root, path, 0, tree);
        }
    }

    private static void write(Map<String, Object> node, List<String> path, int index, Object tree) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            if (tree == null) {
                node.remove(key);
            } else {
                node.put(key, tree);
            }
            return;
        }
        if (!(node.get(key) instanceof Map)) {
            if (tree == null) {
                return;
            }
            node.put(key, new TreeMap<String, Object>());
        }
        Map<String, Object> child = asMap(node.get(key));
        write(child, path, index + 1, tree);
        if (child.isEmpty()) {
            node.remove(key);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object tree) {
        return (Map<String, Object>) tree;
    }

    /**
     * A value in the tree's form: numbers become Long or Double, ServerValue.TIMESTAMP the time of
     * the write, a map or an object a map of its entries or fields; null entries and empty maps
     * are left out.
     */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value == ServerValue.TIMESTAMP) {
            return System.currentTimeMillis();
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> tree = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    putIfPresent(tree, String.valueOf(entry.getKey()), toTree(entry.getValue()));
                }
            } else {
                for (Field field : fields(value.getClass())) {
                    putIfPresent(tree, field.getName(), toTree(field.get(value)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return tree.isEmpty() ? null : tree;
    }

    private static void putIfPresent(Map<String, Object> tree, String key, Object value) {
        if (value != null) {
            tree.put(key, value);
        }
    }

    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
