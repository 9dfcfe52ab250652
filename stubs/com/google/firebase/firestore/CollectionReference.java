/*
 * Stand-in for com.google.firebase.firestore.CollectionReference (firebase-firestore is not served here):
 * a collection of the in-memory store of FirebaseFirestore; as a Query it selects every document in it.
 */
package com.google.firebase.firestore;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

public class CollectionReference extends Query {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new SecureRandom();

    CollectionReference(FirebaseFirestore store, String collection) {
        super(store, collection, new ArrayList<>(), null, null);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(store, collection, documentPath);
    }

    // A new document with an automatic id (20 letters and digits, as Firestore makes them).
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return document(id.toString());
    }
}
