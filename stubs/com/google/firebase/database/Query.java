// Stand-in for the Firebase Realtime Database (a server that can't be had here): reads of the
// in-memory tree that FirebaseDatabase keeps.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final int limit;

    Query(FirebaseDatabase database, List<String> path, String orderBy, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, limit);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderBy, limit);
    }

    /**
     * Unlike Firebase, this ignores the ordering and limit and reads the whole value at the path.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(database.read(path));
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /**
     * Reports the children there are now, in order of the ordering child (missing values first,
     * then numbers, then strings), the last ones up to the limit.
     */
    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        Object value = database.read(path);
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (value instanceof Map) {
            children.addAll(FirebaseDatabase.asMap(value).entrySet());
        }
        if (orderBy != null) {
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    return compareValues(orderingValue(a), orderingValue(b));
                }
            });
        }
        final List<Map.Entry<String, Object>> last =
                children.subList(Math.max(0, children.size() - limit), children.size());
        // Children are reported once, as they stand now, unlike Firebase, which keeps the listener
        // attached and reports later changes, removals and moves.
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                String previous = null;
                for (Map.Entry<String, Object> child : last) {
                    listener.onChildAdded(new DataSnapshot(child.getValue()), previous);
                    previous = child.getKey();
                }
            }
        });
        return listener;
    }

    private Object orderingValue(Map.Entry<String, Object> child) {
        return child.getValue() instanceof Map ? FirebaseDatabase.asMap(child.getValue()).get(orderBy) : null;
    }

    private static int compareValues(Object a, Object b) {
        int rank = rank(a) - rank(b);
        if (rank != 0) {
            return rank;
        } else if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        // Booleans and maps share the last rank here, whereas Firebase orders booleans before
        // numbers.
        return value == null ? 0 : value instanceof Number ? 1 : value instanceof String ? 2 : 3;
    }
}
