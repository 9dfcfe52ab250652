/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth: firebase-auth is not served here and its sign-in service
 * can't be reached. A plain in-memory sign-in service: one instance, one account list (e-mail, password, uid) and
 * one signed-in user per FirebaseApp name, kept for the process. getInstance makes a fresh instance (no accounts,
 * signed out) when the FirebaseApp of that name is another object than before; App.onCreate makes new FirebaseApps,
 * so under Robolectric each test (a new Application) starts clean.
 * Nothing is sent by e-mail. Tasks are the real play-services-tasks, completed on the main thread.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class FirebaseAuth {

    private static final Map<String, FirebaseAuth> instances = new HashMap<>();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new SecureRandom();

    private final FirebaseApp app;
    // by e-mail, lower-cased as the service compares them
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = instances.get(app.getName());
        if (auth == null || auth.app != app) {
            auth = new FirebaseAuth(app);
            instances.put(app.getName(), auth);
        }
        return auth;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // Makes the account and signs it in.
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return complete(null, new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                    "The email address is badly formatted."));
        }
        if (password.length() < 6) {
            return complete(null, new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        if (users.containsKey(key)) {
            return complete(null, new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        }
        users.put(key, new FirebaseUser(uid.toString()));
        passwords.put(key, password);
        return signInWithEmailAndPassword(email, password);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase(Locale.ROOT);
        if (!users.containsKey(key)) {
            return complete(null, userNotFound());
        }
        if (!passwords.get(key).equals(password)) {
            return complete(null, new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        currentUser = users.get(key);
        return complete(new AuthResult() {}, null);
    }

    // Succeeds for a known e-mail; sends nothing.
    public Task<Void> sendPasswordResetEmail(String email) {
        return complete(null, users.containsKey(email.toLowerCase(Locale.ROOT)) ? null : userNotFound());
    }

    public void signOut() {
        currentUser = null;
    }

    private static FirebaseAuthInvalidUserException userNotFound() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    // A Task that completes on the main thread, with the result, or with the failure when not null.
    private static <T> Task<T> complete(T result, Exception failure) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure == null) {
                source.setResult(result);
            } else {
                source.setException(failure);
            }
        });
        return source.getTask();
    }
}
