/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (firebase-firestore is not served here):
 * the failure of the in-memory store's Tasks (an update of a missing document), over firebase-common's
 * FirebaseException as in the real SDK, so it is not a FirebaseNetworkException.
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    public FirebaseFirestoreException(String detailMessage) {
        super(detailMessage);
    }
}
