/*
 * Shows the signed-in user the offer they made on one order, picked by the order_num extra, with
 * their user name and a star rating. onCreate binds the views, creates the progress overlay and
 * reads the FirebaseAuth instance, then calls fillData. fillData's Firestore queries fill the
 * views later, from their completion callbacks. The order-details button passes on this activity's
 * order_num, sendoffer and order_time extras, and the evaluation button opens SP with the current
 * user's uid as spId. The order-details button, the up arrow and back choose slide animations by
 * the configuration's layout direction; up and back use the pair that mirrors the forward one.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Locale;

public class Sp_ShowOffers extends AppCompatActivity {
    /**
     * Offer fields written by fillData's last callback; until then they show whatever the layout
     * holds.
     */
    TextView offer_time,spname,expected_cost,exp_time,visitcost,assurance_value,et_offer_details;
    /**
     * l1 and l2 are the rows hidden when an offer's visit_cost or assurance_time is empty; ll_act
     * anchors every Snackbar this screen shows.
     */
    LinearLayout ll_act,l1,l2;
    RatingBar rate;
    private FirebaseAuth mAuth;
    /**
     * Overlay shown while the query chain runs and dismissed on each exit path through
     * showProgress.
     */
    TransparentProgressDialog pd;
    Button order_details,eval;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp__show_offers);
        offer_time=(TextView)findViewById(R.id.offer_time);
        spname=(TextView)findViewById(R.id.spname);
        expected_cost=(TextView)findViewById(R.id.expected_cost);
        exp_time=(TextView)findViewById(R.id.exp_time);
        visitcost=(TextView)findViewById(R.id.visitcost);
        assurance_value=(TextView)findViewById(R.id.assurance_value);
        et_offer_details=(TextView)findViewById(R.id.et_offer_details);
        l1=(LinearLayout) findViewById(R.id.l1);
        l2=(LinearLayout) findViewById(R.id.l2);
        order_details=(Button)findViewById(R.id.order_details);
        eval=(Button)findViewById(R.id.eval);
        order_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The configuration is read inside the click, so the animation follows the layout
                // direction in force when the button is tapped.
                Configuration config = getResources().getConfiguration();
                Intent inte2 = new Intent(Sp_ShowOffers.this, SP_Order_Details.class);
                // The three extras are passed through unchanged, so a missing extra reaches
                // SP_Order_Details as null.
                inte2.putExtra("order_num",getIntent().getStringExtra("order_num"));
                inte2.putExtra("sendoffer",getIntent().getStringExtra("sendoffer"));
                inte2.putExtra("order_time",getIntent().getStringExtra("order_time"));
                startActivity(inte2);
                // In right-to-left layouts the forward screen change uses the left_to_right pair;
                // left-to-right layouts use the *_back pair, the mirror of what up and back use.
                if (config.getLayoutDirection()== View.LAYOUT_DIRECTION_RTL){
                    overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
                }
                else {
                    overridePendingTransition(R.anim.left_to_right_back,R.anim.right_to_left_back);
                }
            }
        });
        eval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration config = getResources().getConfiguration();
                // getCurrentUser() is dereferenced directly, so this click needs a signed-in user;
                // the uid becomes the spId extra that SP receives.
                String dd=mAuth.getCurrentUser().getUid();
                Intent inte2 = new Intent(Sp_ShowOffers.this, SP.class);
                inte2.putExtra("spId", dd);
                startActivity(inte2);
                // Unlike the other screen changes, this one slides up the same way whatever the
                // layout direction.
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });
        rate=(RatingBar)findViewById(R.id.rating);
        // pd, ll_act and mAuth must be set before fillData on the next lines, because fillData
        // reads the uid from mAuth, shows pd and anchors its Snackbars on ll_act.
        pd=new TransparentProgressDialog(this,R.drawable.icon_f1);
        ll_act =(LinearLayout)findViewById(R.id.Linear);
        mAuth = FirebaseAuth.getInstance();
        fillData();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);//set toolbar to be the action bar
        // The default title is hidden and the up arrow shown; a tap on it arrives in
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration config = getResources().getConfiguration();
        // Only the up arrow is handled here; every other item goes to the superclass, which
        // decides the return value.
        if (item.getItemId() == android.R.id.home) {
            // finish() comes first, and the transition set right after it applies to this activity
            // closing.
            finish();
            if (config.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL){
                overridePendingTransition(R.anim.left_to_right_back,R.anim.right_to_left_back);
            }
            else {
                overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // The superclass closes the activity first, and the transition set after it overrides the
        // default exit animation.
        super.onBackPressed();
        Configuration config = getResources().getConfiguration();
        if (config.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL){
            overridePendingTransition(R.anim.left_to_right_back,R.anim.right_to_left_back);
        }
        else {
            overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
        }
    }

    /**
     * Single switch for the shared overlay, so every callback in fillData shows or hides the same
     * dialog instance.
     */
    private void showProgress(final boolean show)
    {
        if (show)
        {
            pd.show();
        }
        else
        {
            pd.dismiss();
        }
    }

    /**
     * Returns false when there is no active network or it is not yet connected, so fillData shows
     * the network error without querying.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Runs three queries in a chain: the offer, then the provider's user record, then the
     * provider's completed orders. Each step starts only after the previous one succeeds and
     * returns data. An empty offer or user result, or any failure, stops the chain with a Snackbar;
     * a provider with no completed orders gets 5 stars.
     */
    void fillData()
    {
        // The uid is read before the network check, so fillData needs a signed-in user even when
        // offline.
        final String sp=mAuth.getCurrentUser().getUid();
        // Offline, only a Snackbar is shown; nothing retries, and the views keep their layout
        // values.
        if (!isNetworkAvailable(this))
        {
            Snackbar.make(ll_act,  getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        }
        else {
            showProgress(true);
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            // Matches offers by both the order number from the intent and the current uid, so only
            // this user's offer on that order is found.
            db.collection("offers")
                    .whereEqualTo("orderNum", getIntent().getStringExtra("order_num").toString())
                    .whereEqualTo("spId",sp)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task1) {
                            // The step runs only when the query succeeded; failures go to the else
                            // branch near the end, which maps the exception to a message.
                            if (task1.isSuccessful()) {
                                QuerySnapshot doc_offer=task1.getResult();
                                if (doc_offer.isEmpty()){
                                    showProgress(false);
                                    Snackbar.make(ll_act,  getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                }
                                else {
                                    // If several offers match, only the first returned document is
                                    // shown.
                                    final DocumentSnapshot d_offer=doc_offer.getDocuments().get(0);
                                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                                    // The user record is looked up by the offer's spId, which the
                                    // first query already tied to the current uid.
                                    db.collection("users")
                                            .whereEqualTo("userId",d_offer.get("spId").toString())
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task3) {
                                                    if (task3.isSuccessful()) {
                                                        QuerySnapshot doc_sp_name=task3.getResult();
                                                        if (doc_sp_name.isEmpty()){
                                                            showProgress(false);
                                                            Snackbar.make(ll_act,  getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                                        }
                                                        else {
                                                            // The name is taken from the first matching user
                                                            // document and held until the third query finishes,
                                                            // since the views are filled only there.
                                                            final String s_spname_retrieval = doc_sp_name.getDocuments().get(0).get("userName").toString();
                                                            // One-element arrays let the anonymous listener
                                                            // below change the count and sum, because captured
                                                            // locals must be effectively final.
                                                            final int count[]={0};
                                                            final float[] rateing={0};
                                                            FirebaseFirestore db3 = FirebaseFirestore.getInstance();
                                                            db3.collection("sp_orders")
                                                                    .whereEqualTo("orderStatus","2")
                                                                    .whereEqualTo("spId",d_offer.get("spId").toString())
                                                                    .get()
                                                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<QuerySnapshot> task5) {

                                                                            // The overlay is hidden as soon as the third query
                                                                            // returns, whatever its outcome.
                                                                            showProgress(false);
                                                                            if (task5.isSuccessful()){
                                                                                // Both branches fill the same offer fields and
                                                                                // differ only in the rating, so a change to one
                                                                                // field must be made in both.
                                                                                if (task5.getResult().isEmpty()){
                                                                                    showProgress(false);
                                                                                    rate.setRating(5);
                                                                                    offer_time.setText(d_offer.get("offerTime").toString());
                                                                                    spname.setText(s_spname_retrieval);
                                                                                    expected_cost.setText(d_offer.get("expectedCost").toString());
                                                                                    String[]ar_exp_time= getResources().getStringArray(R.array.expected_time_to_reach_client);
                                                                                    // expectedTime must hold a whole number within the
                                                                                    // bounds of the expected_time_to_reach_client array;
                                                                                    // for example "0" shows the array's first entry.
                                                                                    String temp_time=ar_exp_time[Integer.parseInt(d_offer.get("expectedTime").toString())];
                                                                                    exp_time.setText(temp_time);
                                                                                    // An empty visit_cost hides the whole l1 row instead
                                                                                    // of showing a blank value.
                                                                                    if (d_offer.get("visit_cost").toString().equals("")){
                                                                                        l1.setVisibility(View.GONE);
                                                                                    }
                                                                                    else {
                                                                                        visitcost.setText(d_offer.get("visit_cost").toString());
                                                                                    }
                                                                                    if (d_offer.get("assurance_time").toString().equals("")){
                                                                                        l2.setVisibility(View.GONE);
                                                                                    }
                                                                                    else {
                                                                                        // assurance_time indexes the assurance_time array
                                                                                        // the same way, so it must be a whole number within
                                                                                        // that array's bounds.
                                                                                        String[] ar=getResources().getStringArray(R.array.assurance_time);
                                                                                        String temp_assurance_time=ar[Integer.parseInt(d_offer.get("assurance_time").toString())];
                                                                                        assurance_value.setText(temp_assurance_time);
                                                                                    }
                                                                                    et_offer_details.setText(d_offer.get("offer_desc").toString());
                                                                                }
                                                                                else {
                                                                                    for (DocumentSnapshot d5:task5.getResult()){
                                                                                        count[0]++;
                                                                                        // Each client_eval_percent_for_Sp value must parse
                                                                                        // as a float; one value that does not parse throws
                                                                                        // here and stops the rest of the fill.
                                                                                        rateing[0]=rateing[0]+Float.parseFloat(d5.get("client_eval_percent_for_Sp").toString());
                                                                                    }
                                                                                    // The rating is the plain mean, e.g. two orders
                                                                                    // rated 4 and 5 give 9 / 2 = 4.5; count is at least
                                                                                    // 1 here because the result was not empty.
                                                                                    rate.setRating(rateing[0]/count[0]);
                                                                                    offer_time.setText(d_offer.get("offerTime").toString());
                                                                                    spname.setText(s_spname_retrieval);
                                                                                    expected_cost.setText(d_offer.get("expectedCost").toString());
                                                                                    String[]ar_exp_time= getResources().getStringArray(R.array.expected_time_to_reach_client);
                                                                                    String temp_time=ar_exp_time[Integer.parseInt(d_offer.get("expectedTime").toString())];
                                                                                    exp_time.setText(temp_time);
                                                                                    if (d_offer.get("visit_cost").toString().equals("")){
                                                                                        l1.setVisibility(View.GONE);
                                                                                    }
                                                                                    else {
                                                                                        visitcost.setText(d_offer.get("visit_cost").toString());
                                                                                    }
                                                                                    if (d_offer.get("assurance_time").toString().equals("")){
                                                                                        l2.setVisibility(View.GONE);
                                                                                    }
                                                                                    else {
                                                                                        String[] ar=getResources().getStringArray(R.array.assurance_time);
                                                                                        String temp_assurance_time=ar[Integer.parseInt(d_offer.get("assurance_time").toString())];
                                                                                        assurance_value.setText(temp_assurance_time);
                                                                                    }
                                                                                    et_offer_details.setText(d_offer.get("offer_desc").toString());
                                                                                }
                                                                            }
                                                                            else {
                                                                                showProgress(false);
                                                                                try {
                                                                                    // Rethrowing lets the catch clauses sort the failure
                                                                                    // by type: a FirebaseNetworkException gets the
                                                                                    // network message, any other exception the
                                                                                    // register_error text.
                                                                                    throw task5.getException();

                                                                                } catch (FirebaseNetworkException ex) {
                                                                                    Snackbar.make(ll_act,  getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                                                } catch (Exception ex) {
                                                                                    Snackbar.make(ll_act,  getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                                                }
                                                                            }
                                                                        }
                                                                    });

                                                        }

                                                    } else {
                                                        showProgress(false);
                                                        try {
                                                            // Same sorting of failures as for the other two
                                                            // queries, applied to the user lookup.
                                                            throw task3.getException();

                                                        } catch (FirebaseNetworkException ex) {
                                                            Snackbar.make(ll_act,  getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                        } catch (Exception ex) {
                                                            Snackbar.make(ll_act,  getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            });
                                }

                            } else {
                                showProgress(false);
                                try {
                                    // The offer query's failure ends the chain before the later
                                    // queries start, with the same message sorting.
                                    throw task1.getException();

                                } catch (FirebaseNetworkException ex) {
                                    Snackbar.make(ll_act,  getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                } catch (Exception ex) {
                                    Snackbar.make(ll_act,  getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Returns the language code stored under My_Lang in the settings preferences.
     */
    public String getLocal()
    {
        // retrieva currrent language
        String language_= Locale.getDefault().getLanguage();
        //a new shared preferences object
        SharedPreferences pref=getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The device's default language code is the fallback when no choice has been stored.
        String language=pref.getString("My_Lang",language_);
        return language;
    }
}
