/*
 * Lets a signed-in service provider send an offer on a client's order, whose number and time
 * arrive as intent extras. A button tap runs check_fields, which validates the form and then calls
 * saveOffer. saveOffer looks up the order and the provider's user record in Firestore, then writes
 * a new offer document in a batch. getTokens then finds the client's push token, and sendFCMPush
 * posts a notification through Firebase Cloud Messaging. makeActionAfterSave ends the flow by
 * returning to ServiceProvider_Main. The service names read in saveOffer are kept in fields for
 * the push payload, and the shared progress dialog is shown and dismissed across these
 * asynchronous callbacks.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceProvider_Send_Offer extends AppCompatActivity{
    EditText et_offer_desc,et_expected_cost,et_visit_cost;
    Spinner sp_expected_time,sp_assurance_time;
    private FirebaseAuth mAuth;
    LinearLayout linear;
    Button bt_send_offer;
    TextInputLayout et_cost_til,et_visit_cost_til;
    String serviceName_en,serviceName_ar;
    /**
     * Shared by saveOffer and getDateFromString; the quoted 'Z' is a literal character, not a zone
     * offset, so times are formatted and parsed in the device's default time zone.
     */
    static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    TextView tv_order_num,tv_order_time;
    TransparentProgressDialog pd;
    /**
     * Sent in the FCM request's Authorization header as "key=" followed by this value.
     */
    String SERVER_KEY="YOUR_FCM_SERVER_KEY";
    String title="New Offer";
    String msg="New Offer";
    /**
     * sendFCMPush adds the order number, order time and service names to the payload only while
     * this equals "newoffer".
     */
    String type="newoffer";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_provider__send__offer);

        tv_order_num=findViewById(R.id.ordernum);
        tv_order_time=findViewById(R.id.id_tv_order_time);
        et_expected_cost=findViewById(R.id.et_cost);
        sp_expected_time=findViewById(R.id.sp_expected_time);
        et_offer_desc=findViewById(R.id.et_offer_details);
        et_visit_cost=findViewById(R.id.et_visit_cost);
        sp_assurance_time=findViewById(R.id.sp_assurance_time);
        bt_send_offer=findViewById(R.id.send_offer);
        mAuth=FirebaseAuth.getInstance();
        et_cost_til=findViewById(R.id.et_cost_til);
        et_visit_cost_til=findViewById(R.id.et_visit_cost_til);
        // The order number shown here is also the value saveOffer queries the orders collection
        // with and stores on the offer.
        tv_order_num.setText(getIntent().getStringExtra("order_num"));
        tv_order_time.setText(getIntent().getStringExtra("order_time"));
        // One dialog instance is shared by every showProgress call, including those made from
        // Firestore and Volley callbacks.
        pd=new TransparentProgressDialog(ServiceProvider_Send_Offer.this, R.drawable.icon_f1);
        linear=findViewById(R.id.linear);
        bt_send_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                check_fields();
            }
        });
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration conf = getResources().getConfiguration();
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            // In right-to-left layouts the mirrored "back" animations are used, so the exit slides
            // the same way as in left-to-right layouts.
            if (conf.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            } else {
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Returns true only when there is an active network that reports itself connected; with no
     * active network, getActiveNetworkInfo yields null and the result is false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }
    /**
     * Each asynchronous step in saveOffer and getTokens calls this with true before its request
     * and with false on the path that ends it.
     */
    private void showProgress(boolean show) {
        if (show) {
            pd.show();
        }
        else {
            pd.dismiss();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Configuration conf = getResources().getConfiguration();
        if (conf.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        } else {
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    private void check_fields() {
        // Clears errors from an earlier attempt, so only problems found in this pass stay visible.
        et_cost_til.setError(null);
        et_visit_cost_til.setError(null);
        et_expected_cost.setError(null);
        et_visit_cost.setError(null);
        et_offer_desc.setError(null);
        // Read the values to validate.
        String description=et_offer_desc.getText().toString();
        String cost=et_expected_cost.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // Description, expected-time spinner and cost are required; the visit cost and assurance
        // spinner are optional and are not checked here.
        if (TextUtils.isEmpty(description)) {
            et_offer_desc.setError(getString(R.string.error_field_require_offer_desc));
            et_offer_desc.setHintTextColor(Color.RED);
            focusView = et_offer_desc;
            cancel = true;

        }
        // Position 0 is treated as "nothing chosen", so the first spinner row is never accepted as
        // an expected time.
        if (sp_expected_time.getSelectedItemPosition()==0) {

            TextView selectedTextView = (TextView) sp_expected_time.getSelectedView();
            selectedTextView.setError(""); // any name of the error will do
            selectedTextView.setTextColor(Color.RED);
            focusView = sp_expected_time;
            cancel = true;

        }
        // Checks run in a fixed order and each failure overwrites focusView, so focus goes to the
        // last failing field; if both description and cost are empty, the cost field gets focus.
        if (TextUtils.isEmpty(cost)){

            et_cost_til.setError(getString(R.string.error_field_required_cost));
            focusView = et_expected_cost;
            cancel = true;

        }
        // saveOffer runs only when all three required checks pass.
        if (cancel) {
            focusView.requestFocus();
        } else {
            saveOffer();
        }



    }



    private void saveOffer() {
        // Connectivity is checked only here, before the Firestore chain starts; later steps report
        // their own failures through the task exceptions.
        if (!isNetworkAvailable(getApplicationContext())) {
            Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

        } else {

            String cost=et_expected_cost.getText().toString();
            String description=et_offer_desc.getText().toString();
            // Stores the spinner index, not its text; for example, the fourth row (position 3) is
            // saved as "3".
            String time=""+sp_expected_time.getSelectedItemPosition();
            // The provider id is the Firebase uid of the signed-in user; it is used to look up the
            // user record and is stored on the offer.
            String sp_id=mAuth.getCurrentUser().getUid();

            Date d = Calendar.getInstance().getTime();
            System.out.println("Current time => " + d);
            // Formatting and then parsing back drops the milliseconds, so 10:15:30.789 is saved as
            // 10:15:30.000; getDateFromString yields null if the parse fails.
            String date = format.format(d);
            Date currentDate=getDateFromString(date);

            showProgress(true);
            // Finds the order by its orderNum field. The result gives the client id and the
            // service names that the offer and the push notification need.
            FirebaseFirestore.getInstance().collection("orders").whereEqualTo("orderNum",getIntent().getStringExtra("order_num"))
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                final QuerySnapshot order_data=task.getResult();
                                if (order_data.isEmpty()) {
                                    showProgress(false);
                                    Snackbar.make(linear,getString(R.string.no_data), Snackbar.LENGTH_LONG).show();

                                }else{
                                    // If several orders share the number, only the first returned
                                    // document is used. Its service names are stored in fields
                                    // because sendFCMPush reads them later.
                                    final String client_id_retrieval= order_data.getDocuments().get(0).get("clientId").toString();
                                    serviceName_en= order_data.getDocuments().get(0).get("serviceName_en").toString();
                                    serviceName_ar= order_data.getDocuments().get(0).get("serviceName_ar").toString();
                                    // The provider is looked up in the users collection by userId;
                                    // an empty result stops the flow before anything is written.
                                    FirebaseFirestore.getInstance().collection("users").whereEqualTo("userId",sp_id)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {

                                                    if (task.isSuccessful()) {
                                                        QuerySnapshot user_data=task.getResult();

                                                        if (user_data.isEmpty()) {
                                                            showProgress(false);
                                                            Snackbar.make(linear,getString(R.string.no_data), Snackbar.LENGTH_LONG).show();

                                                        }else{
                                                            final String name=user_data.getDocuments().get(0).get("userName").toString();
                                                            WriteBatch batch = FirebaseFirestore.getInstance().batch();

                                                            String visit_cost_temp=et_visit_cost.getText().toString();
                                                            String assurance_time_temp=""+sp_assurance_time.getSelectedItemPosition();

                                                            // A blank visit cost is stored as an empty string.
                                                            String visit_cost=TextUtils.isEmpty(visit_cost_temp)?"":visit_cost_temp;
                                                            // Assurance position 0 means "none chosen" and is
                                                            // stored as ""; any other position is stored as its
                                                            // index, so position 2 becomes "2".
                                                            String assurance_time=(sp_assurance_time.getSelectedItemPosition()==0)?"":assurance_time_temp;
                                                            OffersTable offesTable =new OffersTable(
                                                                    getIntent().getStringExtra("order_num")+""
                                                                    ,sp_id,client_id_retrieval,
                                                                    currentDate,cost,time,description,visit_cost,assurance_time,"0","no");
                                                            batch.set(FirebaseFirestore.getInstance().collection("offers").document(),offesTable);

                                                            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {


                                                                    // Dismissed before getTokens, which shows the dialog
                                                                    // again for its own query.
                                                                    showProgress(false);

                                                                    if (task.isSuccessful()) {

                                                                        // Runs only after the offer is committed; from here
                                                                        // on, a failed notification does not undo the saved
                                                                        // offer.
                                                                        getTokens(client_id_retrieval);
                                                                    } else {
                                                                        try {
                                                                            // Rethrowing the task's exception lets the catch
                                                                            // clauses choose the message: a network failure
                                                                            // shows the network error, and anything else shows
                                                                            // the generic error and is logged.
                                                                            throw task.getException();
                                                                        } catch (FirebaseNetworkException e) {
                                                                            Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                                                                        } catch (Exception e) {

                                                                            Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG).show();

                                                                            Log.e("Register_Error",e.getMessage());

                                                                        }
                                                                    }
                                                                }
                                                            });

                                                        }

                                                    }else{
                                                        // A failed provider lookup dismisses the dialog
                                                        // here; a network failure gets the network message,
                                                        // and anything else gets the other message and a log
                                                        // entry.
                                                        showProgress(false);
                                                        try {

                                                            throw task.getException();

                                                        } catch(FirebaseNetworkException e) {
                                                            Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                                                        }catch (Exception e) {


                                                            Snackbar.make(linear,getString(R.string.error_login_phone), Snackbar.LENGTH_LONG).show();
                                                            Log.e("Login_Error",e.getMessage());

                                                        }

                                                    }
                                                }
                                            });


                                }
                            } else {
                                // A failed order query ends the flow the same way: the dialog is
                                // dismissed and the message depends on the exception type.
                                showProgress(false);
                                try {
                                    throw task.getException();
                                } catch(FirebaseNetworkException e) {
                                    Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                }catch (Exception e) {

                                    Snackbar.make(linear,getString(R.string.error_login_phone), Snackbar.LENGTH_LONG).show();
                                    Log.e("Login_Error",e.getMessage());

                                }
                            }

                        }
                    });


        }

    }



    /**
     * Returns null instead of throwing when the text does not match the shared format.
     */
    public Date getDateFromString(String datetoSaved) {
        try {
            Date date = format.parse(datetoSaved);
            return date;
        } catch (ParseException e) {

        }
        return null;
    }
    /**
     * Uses the language saved under "My_Lang" in the "settings" preferences, falling back to the
     * device locale's language when none is saved.
     */
    public String getLocal() {
        String checklanguage = Locale.getDefault().getLanguage();
        SharedPreferences prefs = getSharedPreferences("settings",Context.MODE_PRIVATE);
        String language = prefs.getString("My_Lang",checklanguage);
        return language;
    }
    /**
     * Called only after the offer is saved. If the device is offline here, a snackbar appears and
     * the screen stays open with the offer already stored.
     */
    void getTokens(final String id){
        if (!isNetworkAvailable(getApplicationContext())) {
            Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        } else {
            showProgress(true);
            // Looks up the client's push token by userId and uses the first matching document.
            FirebaseFirestore.getInstance().collection("clients_users").whereEqualTo("userId",id)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                QuerySnapshot tokens_data=task.getResult();
                                // With no token record, the push is skipped and the flow goes
                                // straight to makeActionAfterSave.
                                if (tokens_data.isEmpty()) {
                                    showProgress(false);
                                    makeActionAfterSave();
                                }
                                else{
                                    String token="";
                                    if (tokens_data.getDocuments().get(0).get("token")!=null){
                                        token=tokens_data.getDocuments().get(0).get("token").toString();
                                        // A stored value of "no" or an empty string means there is
                                        // no usable token, so no push is sent.
                                        if (token.equals("no")||token.equals("")||token==null){
                                            showProgress(false);
                                            makeActionAfterSave();
                                        }else{

                                            // The dialog stays visible here; sendFCMPush's
                                            // response or error listener dismisses it.
                                            sendFCMPush(token);

                                        }
                                    }
                                    else{
                                        showProgress(false);
                                        makeActionAfterSave();
                                    }

                                }

                            } else {
                                // A failed token query, whether from the network or not, is not
                                // reported: the flow still navigates away because the offer is
                                // already saved.
                                try {

                                    throw task.getException();



                                } catch(FirebaseNetworkException e) {
                                    showProgress(false);
                                    makeActionAfterSave();
                                }
                                catch (Exception e) {
                                    showProgress(false);
                                    makeActionAfterSave();


                                }
                            }
                        }
                    });
        }
    }
    private void sendFCMPush(String clientToken) {

        JSONObject dataJson = null;
        try {
            dataJson = new JSONObject();
            JSONObject notificationJSONObject = new JSONObject();
            notificationJSONObject.put("body", msg);
            notificationJSONObject.put("title", title);
            notificationJSONObject.put("sound", "default");
            notificationJSONObject.put("icon", R.mipmap.ic_la);
            notificationJSONObject.put("priority", "high");
            notificationJSONObject.put("content_available", true);

            // Data payload delivered to the client app
            JSONObject notifcationBodyJSONObject = new JSONObject();
            notifcationBodyJSONObject.put("content-available", true);
            notifcationBodyJSONObject.put("text", msg);
            notifcationBodyJSONObject.put("title", title);
            notifcationBodyJSONObject.put("content_available", true);
            notifcationBodyJSONObject.put("type", type);
            // Only new-offer messages carry the order and service details the client needs to open
            // that order.
            if (type.equals("newoffer")) {
                notifcationBodyJSONObject.put("order_num", getIntent().getStringExtra("order_num"));
                notifcationBodyJSONObject.put("order_time", getIntent().getStringExtra("order_time"));
                notifcationBodyJSONObject.put("serviceName_en", serviceName_en);
                notifcationBodyJSONObject.put("serviceName_ar", serviceName_ar);
            }

            // Top-level FCM message: "to" targets one device token, and the data object above is
            // its payload.
            dataJson.put("content_available", true);
            dataJson.put("to", clientToken); //client token
            dataJson.put("priority", "high");
            dataJson.put("data", notifcationBodyJSONObject);
        } catch (JSONException e) {
            showProgress(false);
            e.printStackTrace();
        }
        // POST to the FCM HTTP send endpoint. Success and failure both dismiss the dialog and
        // leave the screen, so a failed push never blocks the user.
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, "https://fcm.googleapis.com/fcm/send",
                dataJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        makeActionAfterSave();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);
                        makeActionAfterSave();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "key=" + SERVER_KEY);
                params.put("Content-Type", "application/json");
                return params;
            }
        };


        // A new request queue is created on each call.
        RequestQueue queue = Volley.newRequestQueue(this);
        // A 60000 ms timeout with one retry; Volley raises the timeout by timeout times the
        // multiplier (1.0), so the retry waits up to 120000 ms before the error listener runs.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1,
                1.0f));
        queue.add(postRequest);
    }
    /**
     * Returns to the provider's main screen. CLEAR_TOP with SINGLE_TOP reuses an existing
     * ServiceProvider_Main in the task, removing the activities above it instead of stacking a new
     * copy.
     */
    void makeActionAfterSave(){


        Configuration conf = getResources().getConfiguration();

        Intent intent = new Intent(
                ServiceProvider_Send_Offer.this,
                ServiceProvider_Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        ServiceProvider_Send_Offer.this.finish();
        // The animations here are the reverse of those used by the back and home handlers:
        // right-to-left layouts get the plain pair and left-to-right layouts the "back" pair.
        if (conf.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

        } else {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        }
    }
}
