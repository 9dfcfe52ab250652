/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestore: firebase-firestore is not served here and the
 * app's cloud project can't be reached. An in-memory document store, made with the catalogue an admin would have
 * loaded (catalogue.json beside this class: admin contact, services, subservices, regions).
 * One store per default FirebaseApp: getInstance() makes a fresh store, catalogue only, when
 * FirebaseApp.getInstance() is another object than the one the store was made for. App.onCreate makes new
 * FirebaseApps, so under Robolectric each test (a new Application) starts with a fresh store. Tests reach the
 * data through this same public API (a WriteBatch sets a Map or a POJO).
 * Reads and writes take effect when called; their Tasks (the real play-services-tasks) complete on the main thread.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final FirebaseApp app;
    // collection name -> document id (in id order) -> fields
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    private FirebaseFirestore(FirebaseApp app) {
        this.app = app;
        try (Scanner scanner = new Scanner(FirebaseFirestore.class.getResourceAsStream("catalogue.json"), "UTF-8")) {
            JSONObject catalogue = new JSONObject(scanner.useDelimiter("\\A").next());
            for (Iterator<String> c = catalogue.keys(); c.hasNext(); ) {
                String collection = c.next();
                JSONObject documents = catalogue.getJSONObject(collection);
                for (Iterator<String> d = documents.keys(); d.hasNext(); ) {
                    String id = d.next();
                    JSONObject fields = documents.getJSONObject(id);
                    Map<String, Object> data = new HashMap<>();
                    for (Iterator<String> f = fields.keys(); f.hasNext(); ) {
                        String field = f.next();
                        data.put(field, fields.getString(field));
                    }
                    documents(collection).put(id, data);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("catalogue.json", e);
        }
    }

    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseFirestore(app);
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    Map<String, Map<String, Object>> documents(String collection) {
        return collections.computeIfAbsent(collection, c -> new TreeMap<>());
    }

    // A Task that completes on the main thread, with the result, or with the failure when not null.
    static <T> Task<T> complete(T result, Exception failure) {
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
