// Stand-in for Firebase Firestore's DocumentReference: reads and writes one document of the in-process
// database. Writes take effect at once; their Tasks complete on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.valroto.topspots.stubs.StubTasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore db;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collectionPath, String id) {
        this.db = db;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return collectionPath + "/" + id;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, getPath() + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return StubTasks.answer(new DocumentSnapshot(this, db.read(collectionPath, id)));
    }

    /** Replaces the document with the fields of data (a map or a bean). */
    public Task<Void> set(Object data) {
        db.write(collectionPath, id, Mapper.toMap(data), false);
        return StubTasks.answer(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        db.write(collectionPath, id, Mapper.toMap(data), options.merge);
        return StubTasks.answer(null);
    }

    /** Replaces the given fields of an existing document; fails when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            fields.put(e.getKey(), Mapper.toValue(e.getValue()));
        }
        if (!db.update(collectionPath, id, fields)) {
            return StubTasks.fail(new Exception("NOT_FOUND: No document to update: " + getPath()));
        }
        return StubTasks.answer(null);
    }

    public Task<Void> delete() {
        db.remove(collectionPath, id);
        return StubTasks.answer(null);
    }
}
