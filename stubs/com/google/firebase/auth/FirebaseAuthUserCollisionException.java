/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthUserCollisionException (firebase-auth is not served here):
 * the in-memory FirebaseAuth's failure for an e-mail already taken;
 * it extends FirebaseAuthException as in the real SDK.
 */
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    public FirebaseAuthUserCollisionException(String code, String message) {
        super(code, message);
    }
}
