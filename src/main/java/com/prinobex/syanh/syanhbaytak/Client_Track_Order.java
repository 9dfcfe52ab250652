/*
 * Lets a client close out an order. It loads the order whose orderNum matches the "orderNum" extra
 * and shows its service name, number and image. It then checks the cost, review text and star
 * rating before a single batch write marks the order finished. After a successful commit it looks
 * up the provider from the "spidfinal" extra and posts a push to that provider's stored token when
 * there is one; every outcome of that lookup ends in the same confirmation dialog, which closes
 * the screen. serviceName_en and serviceName_ar are filled by show_details and read later by
 * sendFCMPush, so the push carries empty names if the details load has not succeeded.
 */
package com.prinobex.syanh.syanhbaytak;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.firestore.DocumentReference;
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

/**
 * Activity holding the finish-order form. Its views are bound once in onCreate and then reused by
 * the asynchronous Firestore and Volley callbacks.
 */
public class Client_Track_Order extends AppCompatActivity
{
    /**
     * One progress dialog is shared by every request. It is shown before each Firestore or network
     * call and dismissed in that call's callback.
     */
    TransparentProgressDialog pd;
    LinearLayout linear;
    EditText cost,rating_text;
    TextInputLayout rating_text_til;
    Button finish_service;
    public RatingBar ratingBar;
    /**
     * Shared parser used by getDateFromString. The 'T' and 'Z' are quoted literals, so no zone
     * offset is read and the default time zone applies when parsing.
     */
    static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Sent in getHeaders as the Authorization value, after the prefix "key=".
     */
    String SERVER_KEY = "YOUR_FCM_SERVER_KEY";
    /**
     * title and msg are copied into the push data payload. type is sent as well and decides in
     * sendFCMPush whether order fields are added.
     */
    String title = "Finish Service";
    String msg = "Client finishs order";
    String type = "finishservice";
    /**
     * Set from the order document in show_details and stays empty until that query succeeds.
     */
    String serviceName_en = "";
    String serviceName_ar = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client__track__order);

        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        linear = findViewById(R.id.linear);
        cost = findViewById(R.id.cost);
        rating_text = findViewById(R.id.rating_text);
        rating_text_til = findViewById(R.id.rating_text_til);
        finish_service = findViewById(R.id.finish_service);
        ratingBar = findViewById(R.id.rating);

        // The button only validates; the save happens in check_fields, and only when every check
        // passes.
        finish_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check_fields();
            }
        });

        // Title is hidden and the up arrow is enabled; a tap on it reaches onOptionsItemSelected
        // as android.R.id.home.
        Toolbar myToolbar2 = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar2);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not just creation, so coming back to this screen queries Firestore
        // again and refreshes the header.
        show_details();
    }

    /**
     * Returns false when there is no active network (getActiveNetworkInfo gives null) or when it
     * exists but is not connected.
     */
    public static boolean isNetworkAvailable(Context con){
        ConnectivityManager cm = (ConnectivityManager)
                con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();

        if (item.getItemId() == android.R.id.home) {
            finish();
            // In right-to-left layouts the "_back" animation pair is used, so the slide direction
            // mirrors the reading direction.
            if(conf.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            }else {
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first; the transition chosen below then
        // applies to that exit.
        super.onBackPressed();
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        if(conf.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        }else {
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    private void showProgress(final boolean show) {
        if (show) {
            pd.show();
        } else {
            pd.dismiss();
        }
    }

    /**
     * Runs all three checks without stopping at the first failure, so every error appears at once.
     * focusView ends on the last failing check: for example, an empty cost with zero stars moves
     * focus to the rating bar.
     */
    private void check_fields() {
        // Reset errors.
        cost.setError(null);
        rating_text.setError(null);
        rating_text_til.setError(null);

        String cost_ = cost.getText().toString();
        String rating_text_ = rating_text.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Only null or zero-length text fails here; a cost of spaces passes.
        if (TextUtils.isEmpty(cost_)) {
            cost.setError(getString(R.string.error_field_required_cost_finish));
            focusView = cost;
            cancel = true;
        }
        if (TextUtils.isEmpty(rating_text_)) {
            // The error is set on the TextInputLayout, so it shows under the review field's
            // outline rather than as an EditText popup.
            rating_text_til.setError(getString(R.string.error_field_rating_text));
            focusView = rating_text;
            cancel = true;
        }
        // A rating of 0 means no star was chosen. A RatingBar has no error text, so a snackbar
        // reports it instead.
        if (ratingBar.getRating() == 0.0) {
            Snackbar snackbar = Snackbar.make(linear, getString(R.string.error_field_rating_percent), Snackbar.LENGTH_SHORT);
            snackbar.show();
            focusView = ratingBar;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt save and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            finish_Service_method();
        }
    }

    void show_details(){
        Intent intent = getIntent();
        // Matched against the orderNum field here, while finish_Service_method uses the same value
        // as the document id in both collections.
        final String orderNum = intent.getStringExtra("orderNum");
        if (!isNetworkAvailable(getApplicationContext())) {
            Snackbar snackbar = Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_SHORT);
            snackbar.show();
        }else {
            showProgress(true);
            final FirebaseFirestore db = FirebaseFirestore.getInstance();
            db.collection("orders").whereEqualTo("orderNum",orderNum).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // Dismissed before any branch runs, so the dialog is hidden whatever
                            // the result.
                            showProgress(false);
                            if (task.isSuccessful()) {
                                final QuerySnapshot querySnapshot = task.getResult();
                                if (querySnapshot.isEmpty()) {
                                    showProgress(false);
                                    Snackbar snackbar = Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_SHORT);
                                    snackbar.show();
                                }
                                else {
                                    // When several documents share the order number, only the
                                    // first returned is used.
                                    final DocumentSnapshot doc = querySnapshot.getDocuments().get(0);
                                    // Cached for sendFCMPush, which sends both language versions
                                    // to the provider.
                                    serviceName_en = doc.get("serviceName_en").toString();
                                    serviceName_ar = doc.get("serviceName_ar").toString();
                                    Resources res = getResources();
                                    Configuration conf = res.getConfiguration();
                                    // The Arabic name is shown under a right-to-left layout, the
                                    // English one otherwise.
                                    if(conf.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
                                        ((TextView)findViewById(R.id.servicename)).setText(doc.get("serviceName_ar").toString());
                                    }else {
                                        ((TextView)findViewById(R.id.servicename)).setText(doc.get("serviceName_en").toString());
                                    }
                                    ((TextView)findViewById(R.id.ordernum)).setText(doc.get("orderNum").toString());
                                    ImageView mImageView = (ImageView)findViewById(R.id.icon);

                                    // Loads through the application context, so the request is not
                                    // bound to this activity's lifecycle. The error drawable shows
                                    // if the load fails.
                                    Glide.with(getApplicationContext())
                                            .load(doc.get("serviceImage")) // image url
                                            .error(R.drawable.icon_error_servce1) // any image in case of error
                                            .into(mImageView);
                                }
                            }
                            else {
                                showProgress(false);

                                // Rethrowing the task's exception lets the catch clauses pick the
                                // message: FirebaseNetworkException gives the network text, and
                                // anything else gives the generic error.
                                try {
                                    throw task.getException();
                                } catch(FirebaseNetworkException er) {
                                    // There is no internet on the device
                                    Snackbar snackbar = Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_SHORT);
                                    snackbar.show();
                                }catch (Exception e){
                                    Snackbar snackbar = Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_SHORT);
                                    snackbar.show();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Reached only from check_fields after all inputs pass. It reads the form again rather than
     * taking values as parameters.
     */
    void finish_Service_method(){
        Intent intent = getIntent();
        final String orderNum = intent.getStringExtra("orderNum");
        final String cost_ = cost.getText().toString();
        final String rating_text_ = rating_text.getText().toString();

        if (!isNetworkAvailable(getApplicationContext())) {
            Snackbar snackbar = Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_SHORT);
            snackbar.show();
        }else {
            showProgress(true);
            //change order status of client
            //change order status of sp
            //client eval text & percent
            WriteBatch batch = FirebaseFirestore.getInstance().batch();
            DocumentReference orderRef = FirebaseFirestore.getInstance().collection("orders").document(orderNum);
            // Status values are stored as strings, here "2".
            batch.update(orderRef, "orderStatus_pos", "2");

            DocumentReference sp_order_ref = FirebaseFirestore.getInstance().collection("sp_orders").document(orderNum);
            Date currentTime = Calendar.getInstance().getTime();
            System.out.println("Current time => " + currentTime);
            // Formatting now and parsing it back with the same pattern drops the milliseconds:
            // 14:05:09.742 becomes 14:05:09.000. Both steps use the default zone, so the instant
            // is otherwise unchanged.
            Date d2 = getDateFromString(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(currentTime));

            // sp_time and sp_date come from the same d2, for example "14:05:09" and its yyyy-MM-dd
            // day. The time uses the US locale and a 24-hour clock.
            SimpleDateFormat dateFormat_time = new SimpleDateFormat("HH:mm:ss", Locale.US);
            SimpleDateFormat dateFormat_date = new SimpleDateFormat("yyyy-MM-dd");

            // Field/value pairs passed as varargs. The rating is stored as text from the float,
            // such as "4.5" or "3.0". sp_call and sp_answer are reset to "0".
            batch.update(sp_order_ref,
                    "client_order_status", "2",
                    "orderStatus", "2",
                    "client_cost", cost_,
                    "client_eval_text_for_Sp", rating_text_,
                    "client_eval_percent_for_Sp", "" + ratingBar.getRating(),
                    "sp_service_finish_date_time", d2,
                    "sp_call","0",
                    "sp_answer","0",
                    "sp_time",dateFormat_time.format(d2),
                    "sp_date",dateFormat_date.format(d2)
                    );

            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    showProgress(false);
                    if (task.isSuccessful()) {
                        // Notification starts only after the commit succeeds; the provider's id is
                        // taken from the "spidfinal" extra.
                        getTokens(getIntent().getStringExtra("spidfinal").toString());
                    }
                    else {
                        showProgress(false);

                        try {
                            throw task.getException();
                        } catch(FirebaseNetworkException er) {
                            // There is no internet on the device
                            Snackbar snackbar = Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }catch (Exception e){
                            Snackbar snackbar = Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    }
                }
            });
        }

    }

    /**
     * Returns null when the text does not match the pattern; the ParseException is swallowed.
     */
    public Date getDateFromString(String a){
        try {
            return format.parse(a);
        } catch (ParseException e) {
        }
        return null;
    }

    /**
     * Returns the language saved under "My_Lang" in the "settings" preferences, falling back to
     * the device's language code.
     */
    public String getLocal(){
        String lang = Locale.getDefault().getLanguage();
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        String language = settings.getString("My_Lang", lang);
        return language;
    }

    /**
     * Every branch ends in makeActionAfterSave, either directly or through sendFCMPush's
     * callbacks. So a missing token, an empty result or a failed lookup still shows the finish
     * dialog, since the order write has already committed.
     */
    void getTokens(String userId){
        if (!isNetworkAvailable(getApplicationContext())) {
            makeActionAfterSave();
        }else {
            showProgress(true);
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            db.collection("users").whereEqualTo("userId", userId).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                QuerySnapshot querySnapshot = task.getResult();
                                if (querySnapshot.isEmpty()) {
                                    showProgress(false);
                                    makeActionAfterSave();
                                } else {
                                    DocumentSnapshot doc = querySnapshot.getDocuments().get(0);
                                    if(doc.get("token") != null){
                                        String token = doc.get("token").toString();
                                        // A token of "no" or an empty string is treated as no
                                        // registered device, the same as a missing field.
                                        if(token.equals("no") || token.equals("")
                                                || token == null){
                                            showProgress(false);
                                            makeActionAfterSave();
                                        }else {
                                            //send push to sp with orderNum
                                            sendFCMPush(token);
                                        }
                                    }else {
                                        showProgress(false);
                                        makeActionAfterSave();
                                    }
                                }
                            } else {

                                // Both exception types are handled the same way: hide the progress
                                // dialog and confirm the finish anyway.
                                try {
                                    throw task.getException();
                                } catch (FirebaseNetworkException er) {
                                    // There is no internet on the device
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
     * Builds a JSON body holding the target token, high priority and a data object, then posts it
     * with Volley. The response and the error callbacks both end in makeActionAfterSave, so a
     * failed push never stops the finish flow.
     */
    private void sendFCMPush(String to) {

        JSONObject main_obj = null;
        try {
            main_obj = new JSONObject();
            JSONObject notification_obj = new JSONObject();
            notification_obj.put("body",msg);
            notification_obj.put("title",title);
            notification_obj.put("sound", "default");
            notification_obj.put("icon", R.mipmap.ic_la);
            notification_obj.put("priority", "high");
            notification_obj.put("content_available", true);

            // Data payload fields the receiving app reads: text, title, type and, for this type,
            // the order details.
            JSONObject dataobj = new JSONObject();
            dataobj.put("content_available", true);
            dataobj.put("text",msg);
            dataobj.put("title",title);
            dataobj.put("type",type);

            // Only the "finishservice" type adds the order number and both service names.
            if(type.equals("finishservice")){
                dataobj.put("order_num",getIntent().getStringExtra("orderNum"));
                dataobj.put("serviceName_en",serviceName_en);
                dataobj.put("serviceName_ar",serviceName_ar);
            }

            main_obj.put("content_available", true);
            main_obj.put("to", to);
            main_obj.put("priority", "high");
            main_obj.put("data", dataobj);

        } catch (JSONException e) {
            showProgress(false);
            makeActionAfterSave();
            e.printStackTrace();
        }


    // POST to the FCM send endpoint; the body is main_obj as built above.
    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://fcm.googleapis.com/fcm/send", main_obj,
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
        /**
         * Passing some request headers
         * */
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Headers are added to each attempt: the key-based Authorization value and a JSON
            // content type.
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "key=" + SERVER_KEY);
            headers.put("Content-Type", "application/json");
            return headers;
        }
    };

    // Creates a new request queue on each call instead of holding one for the activity.
    RequestQueue requestQueue = Volley.newRequestQueue(this);
        int socketTimeout = 60000;
        // Timeout is 60 s with one retry. With a backoff multiplier of 1.0, Volley doubles the
        // timeout to 120 s for the second attempt.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        request.setRetryPolicy(policy);
        requestQueue.add(request);
}

    /**
     * Shows a confirmation that can't be cancelled, so only its button dismisses it. The button
     * stores 3 in the shared App.frag_client, then finishes the activity.
     */
    void makeActionAfterSave(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(Client_Track_Order.this);
        builder.setMessage(R.string.service_finished);
        builder.setTitle("");
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.forgot_pass_message),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Resources res = getResources();
                        Configuration conf = res.getConfiguration();
                        App.frag_client = 3;
                        dialog.dismiss();
                        finish();
                        // Here right-to-left uses the plain animation pair, the opposite of the
                        // pairing in onBackPressed and onOptionsItemSelected.
                        if(conf.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
                            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                        }else {
                            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                        }
                    }
                });

        builder.show();
    }
}
