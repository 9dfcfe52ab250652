/*
 * Pushes the device's messaging token to Firestore when it is refreshed, for whichever users are
 * signed in. onTokenRefresh stores the token in a field and calls two updaters in turn: one for
 * the user of the default FirebaseAuth, written under users, and one for the user of the app named
 * "secondary", written under clients_users. Each updater checks connectivity, polls for a
 * non-empty token on a background thread, then on the main thread commits a one-update batch that
 * sets the document's token field. Both background tasks assign the same token field of the
 * service.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {
    private FirebaseAuth mAuth_sp;
    /**
     * Auth of the "secondary" app, so its signed-in user is separate from the one held by
     * mAuth_sp.
     */
    private FirebaseAuth mAuth_client;
    private static final String TAG = "FirebaseIDService";
    /**
     * token is set by sendRegistrationToServer, reassigned by both background tasks and read in
     * their onPostExecute methods.
     */
    String token; FirebaseApp app;
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        // Stored before the updaters start, though each of them fetches the token again in its
        // background step.
        this.token=token;
        update_token_sp();
        update_token_client();
    }
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    void update_token_sp(){
        mAuth_sp = FirebaseAuth.getInstance();
        // The user is captured before the task starts; with nobody signed in the polling still
        // runs but nothing is written.
        final FirebaseUser currentUser_sp = mAuth_sp.getCurrentUser();
        // Offline, this update is skipped without any write.
        if (isNetworkAvailable(this)){
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    token = FirebaseInstanceId.getInstance().getToken();
                    // The loop ends once a non-empty token is returned, or after ten seconds
                    // without one. onPostExecute then runs on the main thread.
                    int tries = 0;
                    // tries++ is compared before it is incremented, so the loop sleeps at most 100
                    // times.
                    while ((token==null ||token.equals("")) && tries++ < 100){
                        SystemClock.sleep(100);
                        token = FirebaseInstanceId.getInstance().getToken();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    // A null or empty token after the wait means no write.
                    if (token!=null && !token.equals("")){
                        WriteBatch batch = FirebaseFirestore.getInstance().batch();
                        if (currentUser_sp != null) {
                            String userid = currentUser_sp.getUid();
                            // batch.update only changes an existing document, so the commit fails
                            // if users/<uid> does not exist, and that failure reaches the listener
                            // below.
                            batch.update(FirebaseFirestore.getInstance().collection("users").document(userid), "token", token);
                            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                    } else {
                                        // The exception is rethrown and caught with no action
                                        // taken, so a failed commit is not reported anywhere.
                                        try {
                                            throw task.getException();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }.execute();
        }
    }

    void update_token_client(){
        // getInstance throws if no app named "secondary" exists; its signed-in user is the one
        // written under clients_users.
        app=FirebaseApp.getInstance("secondary");
        mAuth_client = FirebaseAuth.getInstance(app);
        final FirebaseUser currentUser_client = mAuth_client.getCurrentUser();
        if (isNetworkAvailable(this)){
            // Same polling as in update_token_sp, run as a separate task; both tasks assign the
            // shared token field.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    token = FirebaseInstanceId.getInstance().getToken();
                    int tries = 0;
                    while ((token==null ||token.equals("")) && tries++ < 100){
                        SystemClock.sleep(100);
                        token = FirebaseInstanceId.getInstance().getToken();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    if (token!=null && !token.equals("")){
                        WriteBatch batch = FirebaseFirestore.getInstance().batch();
                        if (currentUser_client != null) {
                            String userid = currentUser_client.getUid();
                            // Written to clients_users in the default Firestore instance, keyed by
                            // the "secondary" app's user id.
                            batch.update(FirebaseFirestore.getInstance().collection("clients_users").document(userid), "token", token);
                            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                    } else {
                                        try {
                                            throw task.getException();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }.execute();
        }
    }
}
