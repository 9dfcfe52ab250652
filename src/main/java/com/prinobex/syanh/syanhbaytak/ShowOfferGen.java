/*
 * Shows one service provider's offer for an order, using the order number and provider id passed
 * in the launching intent. fillData runs three Firestore reads in a chain, each started only from
 * the success callback of the one before. The first finds the offer, the second finds the
 * provider's user record for the name, and the third finds the provider's sp_orders with
 * orderStatus "2" to set the star rating. Only the last callback fills the views. Empty optional
 * offer fields hide their rows. The up arrow and the back key both close the screen with a slide
 * whose direction follows the layout direction.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.LayoutDirection;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Locale;

public class ShowOfferGen extends AppCompatActivity {

    /**
     * Text targets written only from the final callback of fillData; until then they show whatever
     * the layout sets.
     */
    TextView offer_time, spname, expected_cost, exp_time, visitcost, assurance_value, et_offer_details;
    /**
     * ll_act anchors every Snackbar. l1 and l2 are the visit-cost and assurance rows, removed with
     * GONE when the offer leaves those fields empty.
     */
    LinearLayout ll_act, l1, l2;
    /**
     * Copied from intent extras in onCreate. vorderNum and vspId filter the offers query, and
     * vspId is also passed on by the eval button.
     */
    String vorderNum, vofferId, vspId;
    Button eval;

    RatingBar rate;
    TransparentProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_offer_gen);
        offer_time = (TextView) findViewById(R.id.offer_time);
        spname = (TextView) findViewById(R.id.spname);
        expected_cost = (TextView) findViewById(R.id.expected_cost);
        exp_time = (TextView) findViewById(R.id.exp_time);
        visitcost = (TextView) findViewById(R.id.visitcost);
        assurance_value = (TextView) findViewById(R.id.assurance_value);
        et_offer_details = (TextView) findViewById(R.id.et_offer_details);
        l1 = (LinearLayout) findViewById(R.id.l1);
        l2 = (LinearLayout) findViewById(R.id.l2);

        vorderNum = getIntent().getStringExtra("orderNum");
        vofferId = getIntent().getStringExtra("offerId");
        vspId = getIntent().getStringExtra("spId");
        eval=(Button)findViewById(R.id.eval);
        // Starts SP with the same provider id under the "spId" extra, using a slide-up transition.
        eval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Configuration config = getResources().getConfiguration();
                Intent i = new Intent(ShowOfferGen.this, SP.class);
                i.putExtra("spId", vspId);

               startActivity(i);
                // Called right after startActivity so the given animations replace the default one
                // for this transition.
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

            }
        });
        rate=(RatingBar)findViewById(R.id.rating);
        // Must exist before fillData runs, because fillData calls showProgress(true)
        // synchronously.
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        // Bound before fillData because the offline path shows its Snackbar on this view at once.
        ll_act = (LinearLayout) findViewById(R.id.Linear);
        // Returns after only starting the async reads, so the toolbar setup below runs before any
        // data arrives.
        fillData();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar just above makes getSupportActionBar non-null here; the title is
        // hidden and the up arrow is enabled.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration config = getResources().getConfiguration();

        if (item.getItemId() == android.R.id.home) {

            finish();
            // Right-to-left layouts use the _back animation pair so the slide direction is
            // mirrored.
            if (config.getLayoutDirection() == LayoutDirection.RTL) {

                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            } else {

                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }


            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        // The superclass finishes the activity first, and the override that follows then applies
        // to that exit.
        super.onBackPressed();
        Configuration config = getResources().getConfiguration();

        if (config.getLayoutDirection() == LayoutDirection.RTL) {

            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        } else {

            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }

    }

    /**
     * Every query outcome in fillData calls this with false, so the dialog shown at the start is
     * always dismissed.
     */
    private void showProgress(boolean show) {
        if (show) {
            pd.show();

        } else {
            pd.dismiss();

        }
    }

    /**
     * Returns false when there is no active network or it is not connected. It does not check
     * whether the connection actually reaches Firestore.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Offline, it shows only a Snackbar: no dialog, no query and no retry. Online, it shows the
     * progress dialog and nests the three reads. Each failure branch dismisses the dialog and
     * reports the error.
     */
    void fillData() {
        if (!isNetworkAvailable(ShowOfferGen.this)) {
            Snackbar.make(ll_act, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();
        } else {
            showProgress(true);
            final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            // Matches offers whose orderNum and spId both equal the intent values. If several
            // match, only the first returned document is used.
            firestore.collection("offers").whereEqualTo("orderNum",vorderNum).whereEqualTo("spId",vspId).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                QuerySnapshot u = task.getResult();
                                // No matching offer: the dialog is closed, a no_data message is
                                // shown, and the later reads never start.
                                if (u.isEmpty()) {
                                    showProgress(false);
                                    Snackbar.make(ll_act, getString(R.string.no_data), Snackbar.LENGTH_SHORT).show();
                                } else {
                                    // Final so the nested callbacks can read it. Its fields supply
                                    // every value shown on screen except the provider name and
                                    // rating.
                                    final DocumentSnapshot d_offer = u.getDocuments().get(0);
                                    // Looks up the provider by the offer's own spId, which equals
                                    // vspId because of the first query's filter.
                                    firestore.collection("users").whereEqualTo("userId", d_offer.get("spId").toString()).get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        QuerySnapshot d = task.getResult();
                                                        if (d.isEmpty()) {
                                                            showProgress(false);
                                                            Snackbar.make(ll_act, getString(R.string.no_data), Snackbar.LENGTH_SHORT).show();
                                                        } else {
                                                            // Final for the same reason as d_offer; read from
                                                            // the first matching user document.
                                                            final String s_spname_retrieval = d.getDocuments().get(0).get("userName").toString();
                                                            // Gathers this provider's sp_orders documents with
                                                            // orderStatus "2"; their client_eval_percent_for_Sp
                                                            // values become the displayed rating.
                                                            firestore.collection("sp_orders").whereEqualTo("orderStatus","2").whereEqualTo("spId", d_offer.get("spId").toString()).get()
                                                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                            // Dismissed before any branching, so every outcome
                                                                            // of the third read closes the dialog.
                                                                            showProgress(false);

                                                                            if (task.isSuccessful()) {
                                                                                final QuerySnapshot u=task.getResult();
                                                                                // No matching orders: the stars default to 5, and
                                                                                // the offer fields are filled exactly as in the else
                                                                                // branch.
                                                                                if(u.isEmpty())
                                                                                {
                                                                                    showProgress(false);
                                                                                    rate.setRating(5);
                                                                                    offer_time.setText(d_offer.get("offerTime").toString());
                                                                                    spname.setText(s_spname_retrieval);
                                                                                    expected_cost.setText(d_offer.get("expectedCost").toString());
                                                                                    String[] values = getResources().getStringArray(R.array.expected_time_to_reach_client);
                                                                                    // expectedTime holds an integer index into the
                                                                                    // expected_time_to_reach_client array. For example,
                                                                                    // "2" selects the third entry. It must parse and
                                                                                    // fall within the array bounds.
                                                                                    final String s1 = values[Integer.parseInt(d_offer.get("expectedTime").toString())];
                                                                                    exp_time.setText(s1);
                                                                                    // An empty visit_cost hides the whole l1 row rather
                                                                                    // than showing a blank value. visitcost is then left
                                                                                    // with its layout text.
                                                                                    if (d_offer.get("visit_cost").toString().equals("")) {
                                                                                        l1.setVisibility(View.GONE);
                                                                                    } else {
                                                                                        visitcost.setText(d_offer.get("visit_cost").toString());
                                                                                    }

                                                                                    if (d_offer.get("assurance_time").toString().equals("")) {
                                                                                        l2.setVisibility(View.GONE);
                                                                                    } else {
                                                                                        // assurance_time works like expectedTime, as an
                                                                                        // index into the assurance_time array. For example,
                                                                                        // "0" shows the first entry.
                                                                                        String[] values2 = getResources().getStringArray(R.array.assurance_time);
                                                                                        final String s2 = values2[Integer.parseInt(d_offer.get("assurance_time").toString())];
                                                                                        assurance_value.setText(s2);

                                                                                    }
                                                                                    et_offer_details.setText(d_offer.get("offer_desc").toString());
                                                                                }
                                                                                else {

                                                                                    // The rating is the mean of
                                                                                    // client_eval_percent_for_Sp over the matched
                                                                                    // orders. For example, values 4 and 3 give a sum of
                                                                                    // 7, a count of 2, and 3.5 stars. The count is at
                                                                                    // least 1 because this branch runs only when the
                                                                                    // result is non-empty.
                                                                                    float rate_value = 0;
                                                                                    int count = 0;
                                                                                    for (DocumentSnapshot d: task.getResult()) {
                                                                                        count++;
                                                                                        rate_value = rate_value + Float.parseFloat(d.get("client_eval_percent_for_Sp").toString());
                                                                                    }
                                                                                    rate.setRating(rate_value / count);

                                                                                    // From here on, the fields are filled the same way
                                                                                    // as in the empty-result branch; only the rating
                                                                                    // differs.
                                                                                    offer_time.setText(d_offer.get("offerTime").toString());
                                                                                    spname.setText(s_spname_retrieval);
                                                                                    expected_cost.setText(d_offer.get("expectedCost").toString());
                                                                                    String[] values = getResources().getStringArray(R.array.expected_time_to_reach_client);
                                                                                    final String s1 = values[Integer.parseInt(d_offer.get("expectedTime").toString())];
                                                                                    exp_time.setText(s1);
                                                                                    if (d_offer.get("visit_cost").toString().equals("")) {
                                                                                        l1.setVisibility(View.GONE);
                                                                                    } else {
                                                                                        visitcost.setText(d_offer.get("visit_cost").toString());
                                                                                    }

                                                                                    if (d_offer.get("assurance_time").toString().equals("")) {
                                                                                        l2.setVisibility(View.GONE);
                                                                                    } else {
                                                                                        String[] values2 = getResources().getStringArray(R.array.assurance_time);
                                                                                        final String s2 = values2[Integer.parseInt(d_offer.get("assurance_time").toString())];
                                                                                        assurance_value.setText(s2);

                                                                                    }
                                                                                    et_offer_details.setText(d_offer.get("offer_desc").toString());

                                                                                }
                                                                            } else {
                                                                                showProgress(false);
                                                                                // Rethrowing the task's exception lets the catch
                                                                                // clauses sort by type: FirebaseNetworkException
                                                                                // shows error_network, and any other exception shows
                                                                                // register_error.
                                                                                try {
                                                                                    throw task.getException();
                                                                                } catch (FirebaseNetworkException e) {
                                                                                    Snackbar.make(ll_act, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();

                                                                                } catch (Exception e) {
                                                                                    Snackbar.make(ll_act, getString(R.string.register_error), Snackbar.LENGTH_SHORT).show();

                                                                                }
                                                                            }
                                                                        }
                                                                    });

                                                        }
                                                    } else {
                                                        showProgress(false);
                                                        // Same error mapping as the third read: a network
                                                        // exception gets error_network, and anything else
                                                        // gets register_error.
                                                        try {
                                                            throw task.getException();
                                                        } catch (FirebaseNetworkException e) {
                                                            Snackbar.make(ll_act, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();

                                                        } catch (Exception e) {
                                                            Snackbar.make(ll_act, getString(R.string.register_error), Snackbar.LENGTH_SHORT).show();

                                                        }
                                                    }
                                                }
                                            });
                                }
                            } else {
                                showProgress(false);
                                // A failure of the first read uses the same two messages, and none
                                // of the later reads start.
                                try {
                                    throw task.getException();
                                } catch (FirebaseNetworkException e) {
                                    Snackbar.make(ll_act, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();

                                } catch (Exception e) {
                                    Snackbar.make(ll_act, getString(R.string.register_error), Snackbar.LENGTH_SHORT).show();

                                }
                            }
                        }
                    });
        }
    }

    /**
     * Returns the language saved under "My_Lang" in the private "settings" preferences. If nothing
     * is saved, it falls back to the device default language code, such as "en".
     */
    public String getLocal() {
        String lang_val = Locale.getDefault().getLanguage();
        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sp.getString("My_Lang", lang_val);
    }


}
