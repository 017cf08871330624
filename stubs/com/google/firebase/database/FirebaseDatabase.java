// Small working replacement for the Firebase Realtime Database (a server, not served by any registry): one process-wide tree kept in memory.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    // Inner nodes are maps (lists are kept as maps with index keys), leaves are String, Long, Double or Boolean.
    private static final Map<String, Object> ROOT = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    /** A plain copy (maps, lists, leaves) of the node at path, or null when it does not exist. */
    static Object read(String path) {
        synchronized (ROOT) {
            Object node = ROOT;
            for (String key : keys(path)) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
            if (node instanceof Map && ((Map<?, ?>) node).isEmpty()) return null;
            return CustomClassMapper.toPlain(node);
        }
    }

    /** Replaces the node at path with tree (as made by CustomClassMapper.serialize); null removes it. */
    @SuppressWarnings("unchecked")
    static void write(String path, Object tree) {
        synchronized (ROOT) {
            String[] keys = keys(path);
            if (keys.length == 0) {
                ROOT.clear();
                if (tree instanceof Map) ROOT.putAll((Map<String, Object>) tree);
            } else {
                put(ROOT, keys, 0, tree);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> node, String[] keys, int i, Object tree) {
        String key = keys[i];
        if (i == keys.length - 1) {
            if (tree == null) node.remove(key);
            else node.put(key, tree);
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (tree == null) return;
            child = new HashMap<String, Object>();
            node.put(key, child);
        }
        put((Map<String, Object>) child, keys, i + 1, tree);
        // Empty nodes do not exist in the database.
        if (((Map<?, ?>) child).isEmpty()) node.remove(key);
    }

    private static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** Callbacks reach the app on the main looper, as with the real client. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
