/*
 * Stand-in for com.google.firebase.auth.AuthResult (firebase-auth is not served here):
 * the result of a successful sign-in of the in-memory FirebaseAuth; the app only names the type.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
