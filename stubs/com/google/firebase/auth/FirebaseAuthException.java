/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthException (firebase-auth is not served here):
 * a failure of the in-memory FirebaseAuth, over firebase-common's FirebaseException as in the real SDK.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
