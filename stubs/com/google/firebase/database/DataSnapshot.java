// Stand-in for the Firebase Realtime Database (a server that can't be had here): a value read
// from the in-memory tree.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * The value as the given type: an object gets the fields whose names the value holds, numbers
     * converted to the field's type; null when nothing is there.
     */
    public <T> T getValue(Class<T> valueType) {
        return fromTree(value, valueType);
    }

    private static <T> T fromTree(Object tree, Class<T> type) {
        if (tree == null || type.isInstance(tree)) {
            return type.cast(tree);
        }
        Map<String, Object> map = FirebaseDatabase.asMap(tree);
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Field field : FirebaseDatabase.fields(type)) {
                if (map.containsKey(field.getName())) {
                    field.set(object, convert(map.get(field.getName()), field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == String.class) {
                return number.toString();
            }
        }
        return fromTree(value, type);
    }
}
