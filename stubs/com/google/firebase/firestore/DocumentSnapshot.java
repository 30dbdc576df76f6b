// Stand-in for Firebase Firestore's DocumentSnapshot: a copy of one document of the in-process database
// as it was when read (data is null when the document does not exist).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    static final Object MISSING = new Object();

    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public boolean exists() {
        return data != null;
    }

    /** The value of a field ("a.b" reaches into maps), or null when it is absent. */
    public Object get(String field) {
        Object value = data == null ? MISSING : lookup(data, field);
        return value == MISSING ? null : Mapper.copy(value);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    /** The document as an object of the given class, or null when the document does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Mapper.toObject(data, valueType);
    }

    @SuppressWarnings("unchecked")
    static Object lookup(Map<String, Object> data, String field) {
        Object current = data;
        for (String part : field.split("\\.")) {
            if (!(current instanceof Map) || !((Map<String, Object>) current).containsKey(part)) {
                return MISSING;
            }
            current = ((Map<String, Object>) current).get(part);
        }
        return current;
    }
}
