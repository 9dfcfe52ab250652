/*
 * Shows a grid of services from Firestore and saves the current messaging token for the signed-in
 * client. onCreateView binds the views and then starts fillData and update_token_client, which
 * both run asynchronously. fillData first checks connectivity, then queries the admin collection,
 * caches its contact fields in preferences, and only then queries the services collection to fill
 * the grid. update_token_client polls for a token on a background thread and writes it to the
 * client's clients_users document. The services list, the progress dialog and the network panel
 * are shared across these callbacks, and the retry button resets the list before reloading.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

public class Client_Main_RequestOrder extends Fragment {


    GridView gridView;
    TransparentProgressDialog pd;
    /**
     * Backing list for the grid; fillData only appends to it, so a reload must start from a fresh
     * list or every service would appear twice.
     */
    ArrayList<ItemService> services;
    /**
     * Set in update_token_client from the FirebaseApp named "secondary", so the user signed in to
     * that app, not the default one, decides which clients_users document gets the token.
     */
    private FirebaseAuth mAuth_client;
    FirebaseApp app;
    CoordinatorLayout linear;
    /**
     * Written in doInBackground and read in onPostExecute of the same task.
     */
    String token;


    /**
     * Retry panel: fillData hides it at the start and shows it when the device is offline or a
     * query fails with FirebaseNetworkException.
     */
    LinearLayout l_network;
    Button retry;

    public Client_Main_RequestOrder() {
        // Required empty public constructor
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
       View view=inflater.inflate(R.layout.fragment_client__main__request_order, container, false);

        gridView=(GridView)view.findViewById(R.id.griview);
        // One dialog per created view; showProgress toggles it across both chained queries.
        pd=new TransparentProgressDialog(getContext(),R.drawable.icon_f1);
        services=new ArrayList<ItemService>();
        linear=(CoordinatorLayout)view.findViewById(R.id.linear);
        l_network=(LinearLayout)view.findViewById(R.id.l_network);
        retry=(Button)view.findViewById(R.id.retry);

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the list and the adapter empties the grid before fillData appends the
                // reloaded services.
                services=new ArrayList<ItemService>();
                GridAdapter mAdapter = new GridAdapter(getContext(), services);
                gridView.setAdapter(mAdapter);
                fillData();
            }
        });

        // Returns at once; results arrive later in the Firestore callbacks, after the view is
        // already returned.
        fillData();
        update_token_client();
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    private void showProgress(final boolean show) {
        if (show) {
            pd.show();

        }
        else {
            pd.dismiss();

        }
    }
    /**
     * Reports offline when there is no active network or it is not connected; a false result skips
     * the queries completely.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    void fillData(){
        // Hiding first means a successful retry removes a panel left from an earlier failure.
        l_network.setVisibility(View.INVISIBLE);
        if(!isNetworkAvailable(getContext())){
            l_network.setVisibility(View.VISIBLE);
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

        }else {
            // The dialog stays up through both queries and is dismissed on an empty admin result,
            // on an admin failure, or when the services query completes.
            showProgress(true);
            FirebaseFirestore.getInstance().collection("admin")
                    .whereEqualTo("type","primary_admin")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // The fragment may have left its activity while the query ran.
                            if (getActivity() == null) return;

                            if (task.isSuccessful()) {

                                QuerySnapshot querySnapshot = task.getResult();
                                // With no primary_admin document the services query is never
                                // started, so the grid stays empty.
                                if(querySnapshot.isEmpty()){
                                    showProgress(false);
                                    Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();

                                }else {
                                    // Only the first matching document is read, and each of the
                                    // six fields has to be present because toString is called on
                                    // its value.
                                    String email_for_client=querySnapshot.getDocuments().get(0).get("email_for_client").toString();
                                    String email_for_sp=querySnapshot.getDocuments().get(0).get("email_for_sp").toString();
                                    String phone_for_client=querySnapshot.getDocuments().get(0).get("phone_for_client").toString();
                                    String phone_for_sp=querySnapshot.getDocuments().get(0).get("phone_for_sp").toString();
                                    String phone_gen=querySnapshot.getDocuments().get(0).get("phone_gen").toString();
                                    String email_gen=querySnapshot.getDocuments().get(0).get("email_gen").toString();
                                    SharedPreferences prefs =getActivity().getSharedPreferences("admin",Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("email_for_client", email_for_client);
                                    editor.putString("email_for_sp",email_for_sp);
                                    editor.putString("phone_for_client",phone_for_client);
                                    editor.putString("phone_for_sp",phone_for_sp);
                                    editor.putString("phone_gen",phone_gen);
                                    editor.putString("email_gen",email_gen);
                                    // apply writes the preferences in the background without
                                    // blocking the UI thread.
                                    editor.apply();
                                    final FirebaseFirestore  db = FirebaseFirestore.getInstance();
                                    // Nested inside the admin callback so the services load starts
                                    // only after the contact fields are cached.
                                    db.collection("services")
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                    if (getActivity() == null) return;
                                                    // Dismissing before checking the outcome closes the
                                                    // dialog on success, on an empty result and on
                                                    // failure alike.
                                                    showProgress(false);
                                                    if (task.isSuccessful()) {


                                                        QuerySnapshot querySnapshot = task.getResult();
                                                        if(querySnapshot.isEmpty()){
                                                            Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();

                                                        }else {
                                                            // Each document becomes an ItemService built from
                                                            // its id, Arabic name, English name and image, with
                                                            // the flag false; all three fields must be present.
                                                            for (DocumentSnapshot documentSnapshot : querySnapshot) {

                                                                services.add(new ItemService(documentSnapshot.getId(), documentSnapshot.get("serviceName_ar").toString(),
                                                                        documentSnapshot.get("serviceName_en").toString(), documentSnapshot.get("serviceImage").toString(),false));

                                                                // A new adapter is set after each item is added, so
                                                                // with three documents three adapters are created
                                                                // and the last one shows all three.
                                                                GridAdapter mAdapter = new GridAdapter(getContext(), services);
                                                                gridView.setAdapter(mAdapter);


                                                            }

                                                        }


                                                    } else {

                                                        // Rethrowing lets the catch clauses sort the failure
                                                        // by type: network errors show the retry panel, and
                                                        // anything else shows the generic error message.
                                                        try {
                                                            throw task.getException();
                                                        } catch (FirebaseNetworkException e) {
                                                            l_network.setVisibility(View.VISIBLE);
                                                            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                                                        } catch (Exception e) {
                                                            Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                        }

                                                    }
                                                }
                                            });

                                }
                            }else{
                                showProgress(false);
                                try {
                                    throw task.getException();
                                } catch (FirebaseNetworkException e) {
                                    l_network.setVisibility(View.VISIBLE);
                                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                                } catch (Exception e) {
                                    Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    });


        }

    }

    /**
     * Takes the signed-in user before the background work starts; when the device is offline
     * nothing is attempted and there is no later retry.
     */
    void update_token_client(){
        app=FirebaseApp.getInstance("secondary");
        mAuth_client= FirebaseAuth.getInstance(app);
        final FirebaseUser currentUser_client = mAuth_client.getCurrentUser();
        if(isNetworkAvailable(getContext())){
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {

                    token = FirebaseInstanceId.getInstance().getToken();
                    // Polls every 100 ms for up to ten seconds, which is why this runs off the main
                    // thread. Without a token by then, onPostExecute gets none.
                    int tries = 0;
                    while ((token==null || token.equals("")) && tries++ < 100) {
                        SystemClock.sleep(100);
                        token = FirebaseInstanceId.getInstance().getToken();
                    }


                    return null;

                }

                @Override
                protected void onPostExecute(Void aVoid) {

                    // An empty or null token after polling means no write.
                    if(token != null && !token.equals("")) {
                        // The batch holds a single update, and Firestore's update fails when the
                        // clients_users document does not exist.
                        WriteBatch batch = FirebaseFirestore.getInstance().batch();
                        // Without a signed-in client user the token is dropped.
                        if (currentUser_client != null) {
                            String id_user_client = currentUser_client.getUid();


                            batch.update(FirebaseFirestore.getInstance().collection("clients_users").document(id_user_client), "token", token);
                            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Failures are caught and discarded, so the screen gives no
                                    // sign of a failed token write.
                                    if (!task.isSuccessful()) {
                                        try {
                                            throw task.getException();
                                        } catch (Exception e) {
                                            // token update failures are ignored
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
