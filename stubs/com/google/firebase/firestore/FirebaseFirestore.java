// Stand-in for Firebase Firestore: an in-process document database for the app's run.
// Documents are plain maps (String, Boolean, Long, Double, Date, List, Map) kept per collection path;
// answers come back as gms Tasks completed on the main thread.
package com.google.firebase.firestore;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    // collection path -> (document id -> data), documents in id order like the real service's default order
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final Random random = new Random();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /** Empties the database (for tests that need a fresh start). */
    public static void reset() {
        FirebaseFirestore db = getInstance();
        synchronized (db) {
            db.collections.clear();
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    // ---- storage used by the references ----

    synchronized String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        return id.toString();
    }

    /** A copy of the stored document, or null when there is none. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> read(String collectionPath, String id) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        Map<String, Object> data = docs == null ? null : docs.get(id);
        return data == null ? null : (Map<String, Object>) Mapper.copy(data);
    }

    /** Copies of all documents of one collection, in id order. */
    @SuppressWarnings("unchecked")
    synchronized List<Map.Entry<String, Map<String, Object>>> readAll(String collectionPath) {
        List<Map.Entry<String, Map<String, Object>>> out = new ArrayList<>();
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        if (docs != null) {
            for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
                out.add(new AbstractMap.SimpleEntry<>(e.getKey(), (Map<String, Object>) Mapper.copy(e.getValue())));
            }
        }
        return out;
    }

    synchronized void write(String collectionPath, String id, Map<String, Object> data, boolean merge) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        if (docs == null) {
            docs = new TreeMap<>();
            collections.put(collectionPath, docs);
        }
        Map<String, Object> old = docs.get(id);
        if (merge && old != null) {
            Mapper.merge(old, data);
        } else {
            docs.put(id, data);
        }
    }

    /** Replaces the given top-level fields; false when the document does not exist. */
    synchronized boolean update(String collectionPath, String id, Map<String, Object> fields) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        Map<String, Object> old = docs == null ? null : docs.get(id);
        if (old == null) {
            return false;
        }
        old.putAll(fields);
        return true;
    }

    synchronized void remove(String collectionPath, String id) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        if (docs != null) {
            docs.remove(id);
        }
    }
}
