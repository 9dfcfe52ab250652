/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthWeakPasswordException (firebase-auth is not served here):
 * the in-memory FirebaseAuth's failure for a password under 6 characters; it extends
 * FirebaseAuthInvalidCredentialsException as in the real SDK.
 */
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {

    public FirebaseAuthWeakPasswordException(String code, String message) {
        super(code, message);
    }
}
