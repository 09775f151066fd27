// Stand-in for the Firebase Realtime Database client (com.google.firebase.database), written from
// this app's calls. The database is an in-process tree that keeps what is written (strings,
// numbers, booleans, maps, lists) until reset(); single-value reads answer on the main looper.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Children order as in Firebase: integer keys first, by value, then other keys by text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = index(a);
        Integer y = index(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };

    // The tree: null, a String, Long, Double, Boolean, or a non-empty TreeMap. Nodes are never
    // changed once stored (writes copy the maps on their path), so snapshots can share them.
    private static Object root;
    private static boolean failReads;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return new DatabaseReference(keys);
    }

    /** Host-side entry point (tests, start script): while true, every read is cancelled. */
    public static synchronized void setFailReads(boolean fail) {
        failReads = fail;
    }

    /** Host-side entry point: empties the tree and lets reads succeed again. */
    public static synchronized void reset() {
        root = null;
        failReads = false;
    }

    static synchronized boolean readsFail() {
        return failReads;
    }

    static synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    static synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, normalize(value));
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                map.put((String) e.getKey(), e.getValue());
            }
        }
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Turns a written value into a stored node: whole numbers become Long, lists become maps. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            boolean whole = !(value instanceof Float || value instanceof Double)
                    || (d == Math.rint(d) && Math.abs(d) < 9.0e18);
            return whole ? (Object) ((Number) value).longValue() : (Object) d;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putChild(map, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                putChild(map, String.valueOf(i), list.get(i));
            }
        } else {
            throw new DatabaseException("Unsupported value type: " + value.getClass().getName());
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(Map<String, Object> map, String key, Object value) {
        DatabaseReference.checkKey(key);
        Object child = normalize(value);
        if (child != null) {
            map.put(key, child);
        }
    }

    /** The key as a list index (a non-negative int without leading zeros), or null. */
    static Integer index(String key) {
        if (!key.matches("0|[1-9][0-9]{0,9}")) {
            return null;
        }
        long n = Long.parseLong(key);
        return n <= Integer.MAX_VALUE ? (int) n : null;
    }
}
