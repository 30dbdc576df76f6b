// Stand-in for Firebase Firestore's CollectionReference: names a collection (or sub-collection) of the
// in-process database; it is also the unordered query over that collection.
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    /** A reference to a new document with a unique generated id. */
    public DocumentReference document() {
        return new DocumentReference(db, path, db.newId());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(db, path, documentPath);
    }
}
