/*
 * Shows a single service provider's offer to a client and lets the client open the provider's
 * profile or accept the offer. Every displayed value comes from intent extras, except the
 * provider's star rating, which fillData averages from the provider's finished orders in
 * Firestore. Accepting runs a chain of asynchronous steps: a batch write marks the offer and order
 * as accepted and stores a record under sp_orders, then getTokens looks up the provider's push
 * token, and sendFCMPush notifies the provider through Volley. Each path of that chain after a
 * successful commit reaches makeActionAfterSave, which closes this screen and opens
 * Client_accept_offer. The eval button shows an interstitial ad when one is loaded, and in that
 * case the ad's close callback does the navigation to SP.
 */
package com.prinobex.syanh.syanhbaytak;

import Database.Sp_Orders;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Client_ShowOffers extends AppCompatActivity {


    /**
     * l1 and l2 wrap the visit-cost and assurance rows so that either row can be hidden when its
     * extra is empty; ll_act anchors every Snackbar.
     */
    LinearLayout l1,l2,ll_act;
    TextView offer_time;
    TextView spname;
    TextView expected_cost;
    TextView exp_time;
    TextView visitcost;
    TextView assurance_value;
    TextView et_offer_details;
    Button accept_offer,eval;
    /**
     * Bound to the named "secondary" FirebaseApp in onCreate, while the Firestore calls below use
     * the default instance. Every user lookup through it assumes someone is signed in, because
     * getUid is called on the result without a check.
     */
    private FirebaseAuth mAuth;
    TransparentProgressDialog pd;
    RatingBar rate;

    /**
     * Loaded in onCreate and reloaded after each close, so each eval tap after an ad finds a fresh
     * one or falls back to direct navigation.
     */
    InterstitialAd interstitialAd;


    // notification params
    static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    FirebaseApp app;
    String SERVER_KEY = "YOUR_FCM_SERVER_KEY";
    /**
     * These three values feed the push payload, and type also decides whether sendFCMPush adds the
     * order number.
     */
    String title = "Accept Offer",msg="Client accepts your offer",type="acceptoffer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client__show_offers);

        //ads code
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        interstitialAd.loadAd(adRequest);


        // Navigation to the provider profile happens here rather than in the click handler, so the
        // profile opens only after the user dismisses the ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

                Configuration config = getResources().getConfiguration();
                FirebaseUser user = mAuth.getCurrentUser();

                String uid = user.getUid();

                Intent i = new Intent(Client_ShowOffers.this,
                        SP.class);

                // The spId extra must be present, since toString is called on it.
                i.putExtra("spId",getIntent().getStringExtra("spId").toString());

                startActivity(i);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                // Requests the next ad right away so a later eval tap can show one again.
                interstitialAd.loadAd(adRequest);


            }
        });


        // Throws if no app named "secondary" was initialised earlier in the process.
        app = FirebaseApp.getInstance("secondary");
        mAuth = FirebaseAuth.getInstance(app);

        offer_time = findViewById(R.id.offer_time);
        spname = findViewById(R.id.spname);
        expected_cost = findViewById(R.id.expected_cost);
        exp_time = findViewById(R.id.exp_time);
        visitcost = findViewById(R.id.visitcost);
        assurance_value = findViewById(R.id.assurance_value);
        et_offer_details = findViewById(R.id.et_offer_details);

        l1 = findViewById(R.id.l1);
        l2 = findViewById(R.id.l2);

        accept_offer = findViewById(R.id.accept_offer);
        eval = findViewById(R.id.eval);

        rate = findViewById(R.id.rating);

        pd = new TransparentProgressDialog(this,R.drawable.icon_f1);
        ll_act = findViewById(R.id.Linear);

        offer_time.setText(getIntent().getStringExtra("offerTime"));
        spname.setText(getIntent().getStringExtra("spName"));
        expected_cost.setText(getIntent().getStringExtra("expectedCost"));

        String [] expected_time = getResources().getStringArray(R.array.expected_time_to_reach_client);
        String x = "";
        // expectedTime holds an index into the expected_time_to_reach_client array, not display
        // text. For example, "2" selects the array's third entry. A non-numeric or out-of-range
        // value throws here.
        int y = Integer.parseInt(getIntent().getStringExtra("expectedTime"));
        x = expected_time[y];

        exp_time.setText(x);

        // An empty visit_cost hides the whole row instead of showing a blank value. The extra must
        // not be null, because toString is called on it.
        if(getIntent().getStringExtra("visit_cost").toString().equals("")) {
            l1.setVisibility(View.GONE);
        } else {
            visitcost.setText(getIntent().getStringExtra("visit_cost").toString());
        }

        if(getIntent().getStringExtra("assurance_time").toString().equals("")) {
            l2.setVisibility(View.GONE);
        } else {
            // Same index-into-array scheme as expectedTime: the assurance_time extra selects an
            // entry from the assurance_time array.
            String [] assurance_time = getResources().getStringArray(R.array.assurance_time);
            String z = "";
            int h = Integer.parseInt(getIntent().getStringExtra("assurance_time"));
            z = assurance_time[h];

            assurance_value.setText(z);
        }

        et_offer_details.setText(getIntent().getStringExtra("offerDesc"));

        eval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When the ad is shown, onAdClosed does the navigation. Otherwise the same SP
                // screen opens immediately.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {


                    Configuration config = getResources().getConfiguration();
                    FirebaseUser user = mAuth.getCurrentUser();

                    String uid = user.getUid();

                    Intent i = new Intent(Client_ShowOffers.this,
                            SP.class);

                    i.putExtra("spId",getIntent().getStringExtra("spId").toString());

                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                }
            }
        });

        accept_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               accept_offer_action();
            }
        });

        // Starts the asynchronous rating query. The views it writes to were bound above.
        fillData();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration config = getResources().getConfiguration();

        if (item.getItemId() == android.R.id.home) {
            finish();
            // In right-to-left layouts the mirrored animation pair is used, so the screen slides
            // out in the direction that matches reading order.
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            } else {
                overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The transition must be overridden after super finishes the activity for it to replace
        // the default exit animation.
        super.onBackPressed();

        Configuration config = getResources().getConfiguration();

        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        } else {
            overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
        }
    }

    private void showProgress(boolean show) {

        if(show)
            pd.show();
        else
            pd.dismiss();

    }

    /**
     * Returns false when there is no active network at all. A network that is present but not yet
     * connected also returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null)
            connected = networkInfo.isConnected();
        return connected;
    }

    /**
     * Displays 5 stars when the provider has no finished orders; otherwise displays the mean of
     * their client evaluations. Offline, it only shows a Snackbar and leaves the rating bar
     * unchanged.
     */
    void fillData() {

        FirebaseUser user = mAuth.getCurrentUser();

        String uid = user.getUid();

        if (!isNetworkAvailable(Client_ShowOffers.this)) {
            Snackbar.make(ll_act, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        } else {
            showProgress(true);

            // rating is the average client evaluation of the provider's finished orders
            FirebaseFirestore.getInstance().collection("sp_orders")
                    .whereEqualTo("orderStatus","2")
                    .whereEqualTo("spId",getIntent().getStringExtra("spId").toString())
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {

                            // Hides the spinner before branching, so every outcome of the query
                            // clears it.
                            showProgress(false);

                            if (task.isSuccessful()) {

                                int i = 0;
                                float ratesum = 0.0f;

                                // A provider with no finished orders gets the maximum of 5 instead
                                // of a division by zero.
                                if(task.getResult().isEmpty()) {
                                    showProgress(false);
                                    rate.setRating(5.0f);

                                } else {

                                    for (DocumentSnapshot doc : task.getResult()) {

                                        i++;
                                        // Each matching document must have
                                        // client_eval_percent_for_Sp set to a parseable number. A
                                        // missing field throws inside this callback.
                                        String perc = doc.get("client_eval_percent_for_Sp").toString();
                                        ratesum += Float.parseFloat(perc);

                                    }

                                    // Example: three orders rated 4, 5 and 3 give ratesum 12 and i
                                    // 3, so finalRate is 4.0. i is at least 1 here because the
                                    // empty case was handled above.
                                    float finalRate = ratesum / i;

                                    rate.setRating(finalRate);

                                }

                            } else {

                                showProgress(false);

                                // Rethrowing the task's exception lets catch clauses tell network
                                // failures apart from every other error.
                                try {
                                    throw task.getException();
                                } catch (FirebaseNetworkException e) {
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
     * All three writes go into one WriteBatch, so they are applied together or not at all. If any
     * step fails, no notification is sent and the screen stays open.
     */
    void accept_offer_action() {

        if (!isNetworkAvailable(Client_ShowOffers.this)) {
            Snackbar.make(ll_act, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        } else {
            showProgress(true);

            // The signed-in user must exist, because getUid is called without a null check.
            FirebaseUser user = mAuth.getCurrentUser();

            String uid = user.getUid();

            // update offer , order status then save in sp_orders
            WriteBatch batch = FirebaseFirestore.getInstance().batch();

            DocumentReference mainDoc = FirebaseFirestore.getInstance().collection("offers").document(getIntent().getStringExtra("offerId"));
            // A batch update requires the document to exist. A missing offer or order document
            // fails the whole commit.
            batch.update(mainDoc, "offerStatus", "1");

            DocumentReference mainDoc2 = FirebaseFirestore.getInstance().collection("orders").document(getIntent().getStringExtra("orderNum"));
            batch.update(mainDoc2, "orderStatus_pos", "1");

            // Most values are copied straight from the intent extras. orderTime is turned into a
            // Date by getDateFromString, so an unparsable string is stored as null.
            Sp_Orders order = new Sp_Orders(getIntent().getStringExtra("spId"),getIntent().getStringExtra("offerId"),getIntent().getStringExtra("orderNum"),
                    getIntent().getStringExtra("clientId"),"1",getIntent().getStringExtra("offerTime"),getIntent().getStringExtra("expectedCost"),
                    getIntent().getStringExtra("expectedTime"),getIntent().getStringExtra("offerDesc"),getIntent().getStringExtra("visit_cost")
                    ,getIntent().getStringExtra("assurance_time"),getDateFromString(getIntent().getStringExtra("orderTime")),"" ,"" ,"1","","","","","","","1","","","");

            // Keyed by orderNum, so each order has at most one sp_orders record, and set replaces
            // any earlier one.
            DocumentReference mainDoc3 = FirebaseFirestore.getInstance().collection("sp_orders").document(getIntent().getStringExtra("orderNum"));
            batch.set(mainDoc3,order);

            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                    showProgress(false);

                    if (task.isSuccessful()) {
                        showProgress(false);
                        // notify the provider, then go to accept order page
                        getTokens(getIntent().getStringExtra("spId"));

                    } else {
                        showProgress(false);
                        try {
                            throw task.getException();
                        } catch (FirebaseNetworkException e) {
                            Snackbar.make(ll_act, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Snackbar.make(ll_act, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                            Log.e("Register_Error", e.getMessage());

                        }
                    }
                }

            });

        }

    }

    /**
     * Returns null rather than throwing when the string does not match the
     * yyyy-MM-dd'T'HH:mm:ss'Z' pattern.
     */
    public Date getDateFromString(String d) {
        try {
            return format.parse(d);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Prefers the language saved under My_Lang in the private "settings" preferences, falling back
     * to the device locale's language code.
     */
    public String getLocal() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        SharedPreferences sharedPreferences = getSharedPreferences("settings",
                0);
        String localeCode = sharedPreferences
                .getString("My_Lang",lang);
        return localeCode;
    }

    /**
     * Finds the provider's user document by userId and pushes only when a usable token is stored.
     * A failed lookup, a missing token, an empty token or the value "no" all skip the push and go
     * straight to makeActionAfterSave, so the client is never left on this screen.
     */
    void getTokens(String spId) {

        // When offline, the notification is skipped but the accepted state is already saved, so
        // navigation still continues.
        if (!isNetworkAvailable(getApplicationContext())) {
            makeActionAfterSave();
        } else {

            showProgress(true);

            FirebaseFirestore.getInstance().collection("users")
                    .whereEqualTo("userId", spId)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {

                                QuerySnapshot snapshot = task.getResult();
                                if (snapshot.isEmpty()) {
                                    showProgress(false);
                                   makeActionAfterSave();
                                    return;
                                } else {

                                    // Only the first matching user document is read, even if
                                    // several documents share the userId.
                                    if(snapshot.getDocuments().get(0).get("token") != null) {

                                        String token = snapshot.getDocuments().get(0).get("token").toString();
                                        if(token.equals("no") || token.equals("") || token == null) {
                                            showProgress(false);
                                            makeActionAfterSave();
                                        } else {
                                            // The spinner stays visible through the push request,
                                            // and sendFCMPush's listeners hide it.
                                            sendFCMPush(token);
                                        }
                                    } else {
                                        showProgress(false);
                                        makeActionAfterSave();
                                    }

                                }

                            } else {
                                // Both failure kinds are handled alike: the push is skipped and
                                // navigation proceeds.
                                try {
                                    throw task.getException();
                                } catch (FirebaseNetworkException e) {
                                    showProgress(false);
                                    makeActionAfterSave();
                                } catch (Exception e) {
                                    showProgress(false);
                                    makeActionAfterSave();
                                }
                            }
                        }
                    });


        }

    }

    /**
     * Builds a data message for the provider's token and posts it to the FCM send endpoint. Both
     * the success and the error listener end in makeActionAfterSave, so the result of the push
     * never blocks navigation.
     */
    private void sendFCMPush(String token) {



        JSONObject msgJson = null;

        try {

            msgJson = new JSONObject();


            JSONObject msgBody = new JSONObject();
            msgBody.put("body", msg);
            msgBody.put("title", title);
            msgBody.put("sound", "default");
            msgBody.put("icon", R.mipmap.ic_la);
            msgBody.put("priority", "high");
            msgBody.put("content_available", true);


            // The data block carries text, title and type so the receiving app can handle the
            // message itself. With the acceptoffer type it also carries order_num.
            JSONObject msgData = new JSONObject();
            msgData.put("content-available", true);
            msgData.put("text", msg);
            msgData.put("title", title);
            msgData.put("content_available", true);
            msgData.put("type", type);

            if(type.equals("acceptoffer")) {
                msgData.put("order_num", getIntent().getStringExtra("orderNum"));
            }

            msgJson.put("content_available", true);
            // Addresses the message to a single device token rather than a topic.
            msgJson.put("to", token);
            msgJson.put("priority", "high");
            msgJson.put("data", msgData);


        } catch (JSONException e) {
            showProgress(false);
            makeActionAfterSave();
            e.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, "https://fcm.googleapis.com/fcm/send", msgJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        showProgress(false);

                        makeActionAfterSave();

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);

                        makeActionAfterSave();


                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                {
                    // The endpoint authenticates with the server key in the form "key=<value>",
                    // and the body is sent as JSON.
                    params.put("Authorization", "key=" + SERVER_KEY);
                    params.put("Content-Type", "application/json");

                }
                return params;
            }
        };

        // A new Volley queue is created for each push.
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        int socketTimeout = 60000; // 60 seconds
        // With one retry and a backoff multiplier of 1, the first attempt waits 60000 ms and the
        // retry waits 60000 + 60000 × 1 = 120000 ms before the error listener fires.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonRequest.setRetryPolicy(policy);
        requestQueue.add(jsonRequest);
    }


    /**
     * The common end point of the accept flow, reached after the push succeeds, fails or is
     * skipped.
     */
    void makeActionAfterSave() {
        Configuration config = getResources().getConfiguration();

        // Finishing first removes this offer screen from the back stack, so leaving
        // Client_accept_offer does not return to an offer that was already accepted.
        finish();
        Intent i = new Intent(Client_ShowOffers.this,
                Client_accept_offer.class);
        // The provider id is passed on under the lowercase key "spid", unlike the "spId" key this
        // screen reads.
        i.putExtra("spid",getIntent().getStringExtra("spId"));
        startActivity(i);

        // The animation pair is chosen by layout direction, like the back navigation above, but
        // uses the forward pair in right-to-left layouts and the back pair otherwise.
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        } else {
            overridePendingTransition(R.anim.left_to_right_back,R.anim.right_to_left_back);
        }
    }

}
