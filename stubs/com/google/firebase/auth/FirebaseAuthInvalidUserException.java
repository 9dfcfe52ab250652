/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthInvalidUserException (firebase-auth is not served here):
 * the in-memory FirebaseAuth's failure for an unknown e-mail;
 * it extends FirebaseAuthException as in the real SDK.
 */
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

    public FirebaseAuthInvalidUserException(String code, String message) {
        super(code, message);
    }
}
