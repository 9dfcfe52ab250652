/*
 * Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore is not served here):
 * a document of the in-memory store of FirebaseFirestore, by collection and id.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class DocumentReference {

    final FirebaseFirestore store;
    final String collection;
    final String id;

    DocumentReference(FirebaseFirestore store, String collection, String id) {
        this.store = store;
        this.collection = collection;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.complete(new DocumentSnapshot(id, store.documents(collection).get(id)), null);
    }

    // Fails, changing nothing, when the document doesn't exist.
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return new WriteBatch(store).update(this, field, value, moreFieldsAndValues).commit();
    }
}
