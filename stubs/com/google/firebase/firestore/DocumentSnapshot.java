/*
 * Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore is not served here):
 * a copy of one document of the in-memory store as it was when read; later writes don't change it.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data; // null when the document doesn't exist

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data == null ? null : new HashMap<>(data);
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    public Object get(String field) {
        return data == null ? null : data.get(field);
    }
}
