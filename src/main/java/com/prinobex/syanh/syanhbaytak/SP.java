/*
 * Shows a service provider's rating summary and the list of their rated, completed orders, all
 * read from Firestore. onCreate reads the "spId" intent extra, binds the views and calls fillData;
 * the retry button replaces the list and adapter and calls fillData again. fillData checks
 * connectivity and then queries "sp_orders" for this provider with orderStatus "2", newest first.
 * With no orders it fetches the provider's name and shows a default summary; otherwise it computes
 * the count and average at once and, for each order, chains a "users" lookup and an "orders"
 * lookup before adding a row. The progress dialog is shown once per load and is dismissed from
 * whichever callback finishes a branch, while the shared ratings list collects rows from all of
 * the callbacks.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Screen listing the client evaluations of the provider whose id arrives in the "spId" extra, with
 * a star average and a count above the list.
 */
public class SP extends AppCompatActivity {
    ListView lvMain;
    /**
     * Rows shown in lvMain; the Firestore callbacks append to whichever list this field holds when
     * they run, so retry gets a fresh list by reassigning it.
     */
    ArrayList<RatingItem> ratings;
    /**
     * Rebuilt and re-attached after every added row, so the ListView always shows the whole
     * current list.
     */
    single_item_sp_adapter ratingAdapter;
    /**
     * Provider id that both the "sp_orders" query and the "users" query match on; it is read once
     * in onCreate.
     */
    String spId;
    TextView spname;
    RatingBar rate;
    TextView ratingnum;
    /**
     * Loading overlay; showProgress toggles it and every completion branch of fillData dismisses
     * it.
     */
    TransparentProgressDialog pd;
    /**
     * nodata marks a provider with no finished orders, l_network marks a connectivity failure, and
     * ll_act is the anchor view for every Snackbar.
     */
    LinearLayout nodata, l_network,ll_act;
    Button retry;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp);

        pd = new TransparentProgressDialog(SP.this, R.drawable.icon_f1);
        ll_act=findViewById(R.id.linear);

        ratingnum=findViewById(R.id.ratingnum);
        spId=getIntent().getStringExtra("spId");

        rate=findViewById(R.id.rating);
        spname=findViewById(R.id.spname);

        ratings = new ArrayList<>();
        // The adapter is not attached here, so lvMain first gets an adapter when retry is pressed
        // or when the first order row arrives.
        ratingAdapter = new single_item_sp_adapter(getApplicationContext(),ratings);
        lvMain = findViewById(R.id.lvMain);

        nodata=findViewById(R.id.l_data);
        l_network = findViewById(R.id.l_network);
        retry = findViewById(R.id.retry);

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Starts from an empty list so rows from the previous attempt are not shown twice once
            // the reload appends again.
            ratings = new ArrayList<>();
            ratingAdapter = new single_item_sp_adapter(getApplicationContext(), ratings);
            lvMain.setAdapter(ratingAdapter);
            fillData();
        }
        });

        // First load; the result arrives asynchronously after onCreate returns.
        fillData();


        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get the ActionBar here to configure the way it behaves.
        final ActionBar ab =  getSupportActionBar();
        // The up arrow is delivered to onOptionsItemSelected as android.R.id.home, which closes
        // the screen.
        ab.setDisplayHomeAsUpEnabled(true); // show  button
        ab.setDisplayShowTitleEnabled(false);
    }

    // التعامل مع زر الرجوع في صفحة الأكشن بار
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration config = getResources().getConfiguration();
        int id = item.getItemId();
        // Up closes the activity with the same slide-down transition as the back button;
        // overridePendingTransition is called after finish so that it applies to this exit.
        if(id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back also closes the screen, with the slide-down exit animation applied after the default
     * handling.
     */
    public void onBackPressed() {
        super.onBackPressed();
        Configuration config = getResources().getConfiguration();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    /**
     * true shows the overlay and false dismisses it; several branches call it with false more than
     * once in a row.
     */
    private void showProgress(boolean flag) {
        if (flag) {
            pd.show();
        }else{
            pd.dismiss();
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected, and false when
     * there is no active network at all.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



    void fillData(){
        // Hides both status panels so that a retry starts with no state left over from the last
        // attempt.
        nodata.setVisibility(View.INVISIBLE);
        l_network.setVisibility(View.INVISIBLE);
        // When offline, no query is made and the progress overlay is never shown; only the network
        // panel (with its retry button) and a Snackbar appear.
        if (!isNetworkAvailable(SP.this)) {
            l_network.setVisibility(View.VISIBLE);
            Snackbar.make(ll_act, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        }else {
            showProgress(true);
            // Two equality filters plus a descending sort on orderTime; the listener runs on the
            // main thread, so the callbacks can touch the views directly.
            FirebaseFirestore.getInstance().collection("sp_orders").whereEqualTo("orderStatus", "2").whereEqualTo("spId",spId).orderBy("orderTime", Query.Direction.DESCENDING).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        QuerySnapshot value = task.getResult();
                        // No matching orders: only the provider's name is still needed, so one
                        // "users" lookup is made.
                        if (value.isEmpty()) {
                            FirebaseFirestore.getInstance().collection("users").whereEqualTo("userId", spId)
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                            // Dismissed at the top so that every outcome of this
                                            // lookup clears the overlay.
                                            showProgress(false);
                                            if (task.isSuccessful()) {
                                                QuerySnapshot value = task.getResult();
                                                if (value.isEmpty()) {
                                                    showProgress(false);
                                                    Snackbar.make(ll_act, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                                } else {
                                                    showProgress(false);
                                                    // The name comes from the first user document whose
                                                    // userId equals spId.
                                                    String s_spname_retrieval = value.getDocuments().get(0).get("userName").toString();
                                                    spname.setText(s_spname_retrieval);
                                                    // A provider without rated orders is shown as five
                                                    // stars with a count of "0", plus the no-data panel.
                                                    rate.setRating(5);
                                                    ratingnum.setText("0");
                                                    nodata.setVisibility(View.VISIBLE);

                                                }
                                            } else {
                                                showProgress(false);
                                                // Rethrowing the task's exception lets the catch
                                                // clauses sort it by type: a network failure shows
                                                // the network panel and retry button, and anything
                                                // else shows a generic error Snackbar.
                                                try {
                                                    throw task.getException();
                                                } catch (FirebaseNetworkException e) {
                                                    l_network.setVisibility(View.VISIBLE);
                                                    Snackbar.make(ll_act, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                } catch (Exception e) {
                                                    Snackbar.make(ll_act, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    });
                        }
                        else {

                            // Running sum of the evaluation values and the number of orders seen,
                            // both used right after the loop.
                            float rating = 0;
                            int x=0;
                            // Each order is handled in two parts: its rating is summed at once,
                            // and its row data is fetched through two chained asynchronous
                            // lookups.
                            for (final DocumentSnapshot document : value.getDocuments()) {
                                x=x+1;

                                // The stored value is converted to text and parsed; for example,
                                // three orders rated "4", "5" and "3" give a sum of 12.
                                rating = rating + Float.parseFloat( document.get("client_eval_percent_for_Sp").toString());
                                // The same provider lookup runs once per order; the order document
                                // is captured as final so the nested callbacks can still read it.
                                FirebaseFirestore.getInstance().collection("users").whereEqualTo("userId", spId)
                                        .get()
                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                if (task.isSuccessful()) {
                                                    QuerySnapshot value = task.getResult();
                                                    if (value.isEmpty()) {
                                                        showProgress(false);
                                                        Snackbar.make(ll_act, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                                    } else {
                                                        String s_spname_retrieval = value.getDocuments().get(0).get("userName").toString();
                                                        // Finds the order record with the same orderNum,
                                                        // which supplies the localized service name and the
                                                        // image for the row.
                                                        FirebaseFirestore.getInstance().collection("orders").whereEqualTo("orderNum",document.get("orderNum").toString())
                                                                .get()
                                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                        // Every completed order lookup dismisses the
                                                                        // overlay, so the first one to finish hides it while
                                                                        // the others may still be loading.
                                                                        showProgress(false);
                                                                        if (task.isSuccessful()) {
                                                                            QuerySnapshot value = task.getResult();
                                                                            if (value.isEmpty()) {
                                                                                showProgress(false);
                                                                                Snackbar.make(ll_act, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                                                            } else {
                                                                                Configuration config = getResources().getConfiguration();
                                                                                // The service name field is chosen by layout
                                                                                // direction: right-to-left layouts use
                                                                                // serviceName_ar and all others use serviceName_en.
                                                                                if (config.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL) {

                                                                                    spname.setText(s_spname_retrieval);

                                                                                    // Row fields in order: finish time, service name,
                                                                                    // client cost, evaluation text, evaluation value and
                                                                                    // service image.
                                                                                    ratings.add(new RatingItem(document.get("sp_service_finish_date_time").toString(),
                                                                                            value.getDocuments().get(0).get("serviceName_ar").toString(),
                                                                                            document.get("client_cost").toString(),
                                                                                            document.get("client_eval_text_for_Sp").toString(),
                                                                                            document.get("client_eval_percent_for_Sp").toString(),value.getDocuments().get(0).get("serviceImage").toString()
                                                                                    ));
                                                                                    // A new adapter per row rebinds the whole list; rows
                                                                                    // appear in the order the lookups complete, which
                                                                                    // need not match the query's newest-first order.
                                                                                    ratingAdapter = new single_item_sp_adapter(getApplicationContext(), ratings);
                                                                                    lvMain.setAdapter(ratingAdapter);
                                                                                } else {


                                                                                    spname.setText(s_spname_retrieval);
                                                                                    ratings.add(new RatingItem(document.get("sp_service_finish_date_time").toString(),
                                                                                            value.getDocuments().get(0).get("serviceName_en").toString(),
                                                                                            document.get("client_cost").toString(),
                                                                                            document.get("client_eval_text_for_Sp").toString(),
                                                                                            document.get("client_eval_percent_for_Sp").toString(),
                                                                                            value.getDocuments().get(0).get("serviceImage").toString()
                                                                                    ));
                                                                                    ratingAdapter = new single_item_sp_adapter(getApplicationContext(), ratings);
                                                                                    lvMain.setAdapter(ratingAdapter);


                                                                                }

                                                                            }
                                                                        } else {
                                                                            showProgress(false);
                                                                            try {
                                                                                // Same dispatch as the other failure branches: a
                                                                                // network error shows the network panel and any
                                                                                // other error shows the generic Snackbar.
                                                                                throw task.getException();
                                                                            } catch (FirebaseNetworkException e) {
                                                                                l_network.setVisibility(View.VISIBLE);
                                                                                Snackbar.make(ll_act, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                                            } catch (Exception e) {
                                                                                Snackbar.make(ll_act, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                } else {
                                                    showProgress(false);
                                                    try {
                                                        // A failed provider lookup for an order reports the
                                                        // error the same way and adds no row for that order.
                                                        throw task.getException();
                                                    } catch (FirebaseNetworkException e) {
                                                        l_network.setVisibility(View.VISIBLE);
                                                        Snackbar.make(ll_act, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                    } catch (Exception e) {
                                                        Snackbar.make(ll_act, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                        });
                            }
                            // This runs right after the loop, before any lookup finishes, so the
                            // summary does not wait for the rows; for example, 3 orders summing to
                            // 12 show "3".
                            ratingnum.setText(x+"");
                            // The average of the evaluation values, for example 12 / 3 = 4.0
                            // stars; x is at least 1 here because this branch runs only when the
                            // result set is non-empty.
                            rate.setRating( rating/x );
                        }
                    } else {
                        // The main orders query failed, so no lookups were started and the overlay
                        // is dismissed here.
                        showProgress(false);
                        try {
                            throw task.getException();
                        } catch (FirebaseNetworkException e) {
                            l_network.setVisibility(View.VISIBLE);
                            Snackbar.make(ll_act, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Snackbar.make(ll_act, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the "My_Lang" value saved in the private "settings" preferences, falling back to the
     * device's default language code when none is saved.
     */
    public String getLocal(){
        String locallang = Locale.getDefault().getLanguage();
        return getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("My_Lang",locallang);
    }
}
