/*
 * Takes a service provider through one order in five steps: the call was made, the client
 * answered, a visit date and time were set, the work is complete, and the final cost was entered.
 * It reads the order from Firestore and writes the provider's answers back. Each time the activity
 * starts, initView rebuilds a five-entry timeline from the order's document in orders and its
 * document in sp_orders, and shows only the panel for the first unfinished step. Each step's
 * button checks the network, updates sp_orders and calls initView again, so the screen moves on.
 * Cancelling writes status "3" to both collections in one batch, tries to push a message to the
 * client's device, and ends with a confirmation dialog.
 */
package com.prinobex.syanh.syanhbaytak;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads find documents by querying the orderNum field, but writes go to the document whose id is
 * the order number. The flow therefore only lines up for an sp_orders document whose id equals its
 * orderNum field. Wherever a query returns several matches, only the first is ever used.
 */
public class ServiceProvider_Track_Order extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private ServiceProvider_TimeLineAdapter mTimeLineAdapter;
    /**
     * Holds the timeline entries, five per refresh. initView swaps in a fresh list before each
     * rebuild, so entries from an earlier refresh are not carried over.
     */
    private List<TimeLineModel> mDataList = new ArrayList<>();
    /**
     * One progress dialog is shared by every network call in the screen. It is shown before a
     * request and dismissed in that request's completion callback.
     */
    TransparentProgressDialog pd;
    LinearLayout linear;
    Button yes_call, yes_answer, cancel_no_call, cancel_order_call, cancel_order_answer, cancel_no_answer,
            send_time,
            cancel_order_time,
            cancel_no_complete,
            cancel_order_complete,
            yes_complete,
            send_cost;
    TextView date_time, time_time;
    EditText ed_cost;
    /**
     * These fields are static so the static nested TimePicker and DatePickerFragment can write the
     * chosen values into them. Each onCreate points them at the newest activity's views, and the
     * send_time handler reads them back from there.
     */
    static TextView displayCurrentTime;
    static TextView displayCurrentDate;
    /**
     * Sent after "key=" in the Authorization header that sendFCMPush attaches to the push request.
     */
    String SERVER_KEY = "YOUR_FCM_SERVER_KEY";
    /**
     * The push payload's title, text and type come from these three fields. Because type holds
     * spcancelorder, sendFCMPush also adds the order number to the payload.
     */
    String title = "Cancel Order";
    String msg = "Service provider cancel order";
    String type = "spcancelorder";

    /**
     * Returns true only when an active network exists and reports itself connected, so a network
     * that is present but still connecting counts as unavailable. Every Firestore call in this
     * screen is guarded by this check and shows the network snackbar instead of calling.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A device with no active network gives null here, which is treated the same as
        // disconnected rather than throwing.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Uses ContextCompat on API 21 and above and the older Resources lookup below that. Both paths
     * return the drawable for the given resource id.
     */
    public static final Drawable getDrawable(@NonNull Context context, @DrawableRes int id) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(context, id);
        } else {
            return context.getResources().getDrawable(id);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_provider__track__order);
        // The order number from the launching intent. Every query and document update in the click
        // handlers below keys on this value.
        final String order_num = getIntent().getStringExtra("orderNum");
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        // The root layout, used as the anchor view for every snackbar in this screen.
        linear = findViewById(R.id.linear);

        // Step one: confirming the call writes "0" to sp_call. setDataListItems treats any
        // non-empty sp_call as done, so the refresh after the write moves the screen on to the
        // answer step.
        yes_call = findViewById(R.id.yes_call);
        yes_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isNetworkAvailable(getApplicationContext()))
                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG)
                            .show();
                else {
                    // Shown before the write and dismissed in the completion callback, whether the
                    // write succeeded or failed.
                    showProgress(true);
                    FirebaseFirestore.getInstance().collection("sp_orders")
                            .document(order_num)
                            .update("sp_call", "0")
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    showProgress(false);
                                    if (task.isSuccessful()) {
                                        // Fetches the order again and rebuilds the timeline, so
                                        // the next step's panel replaces this one.
                                        initView();
                                    } else {
                                        showProgress(false);
                                        try {
                                            // Rethrowing the task's exception lets the catch
                                            // clauses sort it by type. A FirebaseNetworkException
                                            // gets the network message; any other failure gets the
                                            // generic error message. The same pattern appears
                                            // after each Firestore call below.
                                            throw task.getException();
                                        } catch (FirebaseNetworkException e) {
                                            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                }
                            });
                }
            }
        });
        // Answering no to the call question only closes the screen and writes nothing, so the same
        // step appears again on the next visit.
        cancel_no_call = findViewById(R.id.cancel_no_call);
        cancel_no_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Configuration configuration = getResources().getConfiguration();
                finish();
                // overridePendingTransition must come straight after finish to replace the exit
                // animation. Right-to-left layouts use the mirrored back animations; other layouts
                // use the plain pair.
                if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                else
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });
        // Every step's cancel button goes through cancel_order_method, which checks the client's
        // status again before offering cancellation reasons.
        cancel_order_call = findViewById(R.id.cancel_order_call);
        cancel_order_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel_order_method();
            }
        });
        yes_answer = findViewById(R.id.yes_answer);
        cancel_no_answer = findViewById(R.id.cancel_no_answer);
        cancel_order_answer = findViewById(R.id.cancel_order_answer);
        // Step two: writes "0" to sp_answer. Once initView reloads, the non-empty value moves the
        // screen on to the visit time step.
        yes_answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isNetworkAvailable(getApplicationContext()))
                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG)
                            .show();
                else {
                    showProgress(true);
                    FirebaseFirestore.getInstance().collection("sp_orders")
                            .document(order_num)
                            .update("sp_answer", "0")
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    showProgress(false);
                                    if (task.isSuccessful()) {
                                        initView();
                                    } else {
                                        showProgress(false);
                                        try {
                                            throw task.getException();
                                        } catch (FirebaseNetworkException e) {
                                            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                }
                            });
                }
            }
        });
        // Like the no button of the call step, this closes the screen without any write.
        cancel_no_answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Configuration configuration = getResources().getConfiguration();
                finish();
                if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                else
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });
        cancel_order_answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel_order_method();
            }
        });
        // The two views filled in by the static picker fragments. The send_time check below reads
        // their text, not any picker state.
        displayCurrentTime = findViewById(R.id.selected_time);
        displayCurrentDate = findViewById(R.id.selected_date);
        send_time = findViewById(R.id.send_time);
        cancel_order_time = findViewById(R.id.cancel_order_time);
        cancel_order_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel_order_method();
            }
        });
        // Step three: requires that both the time and the date were picked, then writes sp_time
        // and sp_date together in a single update.
        send_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View focusView = null;
                boolean cancel = false;
                // Both the time and the date are required.
                if (TextUtils.isEmpty(displayCurrentTime.getText().toString())) {
                    displayCurrentTime.setError(getString(R.string.error_field_required_visit_time));
                    focusView = displayCurrentTime;
                    cancel = true;
                }
                // This check runs after the time check. When both views are empty, both show an
                // error and the date view ends up with the focus.
                if (TextUtils.isEmpty(displayCurrentDate.getText().toString())) {
                    displayCurrentDate.setError(getString(R.string.error_field_required_visit_date));
                    focusView = displayCurrentDate;
                    cancel = true;
                }
                if (cancel) {
                    // There was an error;
                    focusView.requestFocus();
                } else {
                    // The network is checked only after validation passes, so an incomplete form
                    // never reaches Firestore.
                    if (!isNetworkAvailable(getApplicationContext()))
                        Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG)
                                .show();
                    else {
                        showProgress(true);
                        // Stores the displayed strings exactly as shown, such as "3:05 PM" and a
                        // day/month/year text. setDataListItems later shows them joined as date,
                        // two spaces, then time.
                        FirebaseFirestore.getInstance().collection("sp_orders")
                                .document(order_num)
                                .update("sp_time", displayCurrentTime.getText().toString(), "sp_date", displayCurrentDate.getText().toString())
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        showProgress(false);
                                        if (task.isSuccessful()) {
                                            initView();
                                        } else {
                                            showProgress(false);
                                            try {
                                                throw task.getException();
                                            } catch (FirebaseNetworkException e) {
                                                Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                                Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
        });

        // Step four: the provider says whether the work is complete. Both answer buttons first
        // read client_order_status from the matching sp_orders document.
        yes_complete = findViewById(R.id.yes_complete);
        cancel_no_complete = findViewById(R.id.no_order_complete);
        cancel_order_complete = findViewById(R.id.cancel_order_complete);
        // Answering no: if the client's status is "2", a dialog says the service has to be
        // finished and the screen stays open. Any other status closes the screen and writes
        // nothing.
        cancel_no_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isNetworkAvailable(getApplicationContext()))
                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG)
                            .show();
                else {
                    showProgress(true);
                    FirebaseFirestore.getInstance().collection("sp_orders")
                            .whereEqualTo("orderNum", order_num)
                            .get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    // Dismissed as soon as the query returns, before its result is
                                    // examined; the failure branch below dismisses it again.
                                    showProgress(false);
                                    if (task.isSuccessful()) {
                                        QuerySnapshot s = task.getResult();
                                        // No sp_orders document carries this order number, so only
                                        // a no-data message is shown.
                                        if (s.isEmpty()) {
                                            showProgress(false);
                                            Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG)
                                                    .show();
                                        } else {
                                            DocumentSnapshot ds = s.getDocuments().get(0);
                                            // The document must carry client_order_status, because
                                            // toString is called directly on the value that get
                                            // returns.
                                            String st = ds.get("client_order_status").toString();
                                            if (st.equals("2")) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(ServiceProvider_Track_Order.this);
                                                builder.setMessage(R.string.require_service_finish);
                                                builder.setTitle("");
                                                builder.setCancelable(false);
                                                // The positive button has no listener, so tapping it
                                                // only dismisses the dialog; setCancelable(false)
                                                // makes it the only way out.
                                                builder.setPositiveButton(getString(R.string.forgot_pass_message), null);
                                                builder.show();
                                            } else {
                                                Configuration configuration = getResources().getConfiguration();
                                                finish();
                                                if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                                                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                                else
                                                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                            }
                                        }
                                    } else {
                                        showProgress(false);
                                        try {
                                            throw task.getException();
                                        } catch (FirebaseNetworkException e) {
                                            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                }
                            });
                }
            }
        });
        cancel_order_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel_order_method();
            }
        });
        yes_complete = findViewById(R.id.yes_complete);
        // Answering yes: while the client's status is still "1", a dialog says the service is not
        // finished. Otherwise initView reloads, and because the status is no longer "1", the cost
        // panel is the one shown.
        yes_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isNetworkAvailable(getApplicationContext()))
                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG)
                            .show();
                else {
                    showProgress(true);
                    FirebaseFirestore.getInstance().collection("sp_orders")
                            .whereEqualTo("orderNum", order_num)
                            .get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {

                                    showProgress(false);
                                    if (task.isSuccessful()) {
                                        QuerySnapshot s = task.getResult();
                                        if (s.isEmpty()) {
                                            showProgress(false);
                                            Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG)
                                                    .show();
                                        } else {
                                            DocumentSnapshot ds = s.getDocuments().get(0);
                                            String st = ds.get("client_order_status").toString();
                                            String cost = ds.get("client_cost").toString();
                                            if (st.equals("1")) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(ServiceProvider_Track_Order.this);
                                                builder.setMessage(R.string.service_not_finished);
                                                builder.setTitle("");
                                                builder.setCancelable(false);
                                                builder.setPositiveButton(getString(R.string.forgot_pass_message), null);
                                                builder.show();
                                            } else {
                                                initView();
                                            }
                                        }
                                    } else {
                                        showProgress(false);
                                        try {
                                            throw task.getException();
                                        } catch (FirebaseNetworkException e) {
                                            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                }
                            });
                }
            }
        });
        // Step five: the final cost the provider types, held in the view with id desc.
        ed_cost = findViewById(R.id.desc);
        send_cost = findViewById(R.id.send_cost);
        // Fetches the client's recorded cost first. The provider's entry is accepted only when it
        // equals that cost as a number, and only then is it saved.
        send_cost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isNetworkAvailable(getApplicationContext()))
                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG)
                            .show();
                else {
                    showProgress(true);
                    FirebaseFirestore.getInstance().collection("sp_orders")
                            .whereEqualTo("orderNum", order_num)
                            .get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    showProgress(false);
                                    if (task.isSuccessful()) {
                                        QuerySnapshot s = task.getResult();
                                        if (s.isEmpty()) {
                                            showProgress(false);
                                            Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG)
                                                    .show();
                                        } else {
                                            // client_cost is read as text here and parsed as a
                                            // float further down for the comparison.
                                            DocumentSnapshot ds = s.getDocuments().get(0);
                                            String cost = ds.get("client_cost").toString();
                                            // The cost field is validated only after the read, so
                                            // an empty field still costs one query before its
                                            // error shows.
                                            View focusView = null;
                                            boolean cancel = false;
                                            // The final cost is required.
                                            if (TextUtils.isEmpty(ed_cost.getText().toString())) {
                                                ed_cost.setError(getString(R.string.error_field_required_cost_finish));
                                                focusView = ed_cost;
                                                cancel = true;
                                            }
                                            if (cancel) {
                                                // There was an error;
                                                focusView.requestFocus();
                                            } else {
                                                // The entered cost must match the client's cost; an entry
                                                // that is no number (such as a lone ".") does not.
                                                float entered;
                                                try {
                                                    // The comparison is numeric, not textual: "12",
                                                    // "12.0" and "12.00" all parse to 12.0 and match a
                                                    // client cost stored as "12".
                                                    entered = Float.parseFloat(ed_cost.getText().toString());
                                                } catch (NumberFormatException e) {
                                                    entered = Float.NaN;
                                                }
                                                // NaN never equals any float, not even itself, so
                                                // the NaN fallback guarantees an unparsable entry
                                                // takes the mismatch dialog branch.
                                                if (entered != Float.parseFloat(cost)) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(ServiceProvider_Track_Order.this);
                                                    builder.setMessage(R.string.cost_not_correct);
                                                    builder.setTitle("");
                                                    builder.setCancelable(false);
                                                    builder.setPositiveButton(getString(R.string.forgot_pass_message), null);
                                                    builder.show();
                                                } else {
                                                    if (!isNetworkAvailable(getApplicationContext()))
                                                        Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG)
                                                                .show();
                                                    else {
                                                        showProgress(true);
                                                        // Marks the provider side finished with
                                                        // sp_order_status "2" and stores the entered text as
                                                        // sp_cost exactly as typed, for example "12.00"
                                                        // rather than the parsed 12.0.
                                                        FirebaseFirestore.getInstance().collection("sp_orders")
                                                                .document(order_num)
                                                                .update("sp_order_status", "2", "sp_cost", ed_cost.getText().toString())
                                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        showProgress(false);
                                                                        if (task.isSuccessful()) {
                                                                            Configuration configuration = getResources().getConfiguration();
                                                                            // Sets the shared App.frag_sp value to 3 before
                                                                            // leaving. makeActionAfterSave sets the same value
                                                                            // after a cancellation.
                                                                            App.frag_sp = 3;
                                                                            finish();
                                                                            // These animation pairs are the reverse of the ones
                                                                            // used by back navigation and the no buttons;
                                                                            // makeActionAfterSave uses the same reversed
                                                                            // pairing.
                                                                            if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                                                                                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                                                            else
                                                                                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                                                        } else {
                                                                            showProgress(false);
                                                                            try {
                                                                                throw task.getException();
                                                                            } catch (FirebaseNetworkException e) {
                                                                                Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                                            } catch (Exception e) {
                                                                                Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG)
                                                                                        .show();
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        showProgress(false);
                                        try {
                                            throw task.getException();
                                        } catch (FirebaseNetworkException e) {
                                            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                }
                            });
                }
            }
        });

        // Opens the time picker. The picked time lands in displayCurrentTime through the static
        // field, not through a callback into this activity.
        ImageView pickTimeBtn = findViewById(R.id.select_time);
        pickTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the framework DialogFragment and getFragmentManager, matching the base type
                // that the nested picker classes extend.
                DialogFragment newFragment = new TimePicker();
                newFragment.show(ServiceProvider_Track_Order.this.getFragmentManager(), "Select time");
            }
        });
        ImageView pickDateBtn = findViewById(R.id.select_date);
        pickDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(ServiceProvider_Track_Order.this.getFragmentManager(), "Select date");
            }
        });
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        // Entries are stacked vertically from top to bottom. The adapter is set later, each time
        // setDataListItems finishes a refresh.
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(getLinearLayoutManager());
        // Tells RecyclerView that adapter content changes do not change its own size, so it can
        // skip re-measuring itself.
        mRecyclerView.setHasFixedSize(true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar hides the title text and shows the up arrow; onOptionsItemSelected handles
        // that arrow as android.R.id.home.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The configuration is read before finish so the exit animation can match the layout
        // direction.
        final Configuration configuration = getResources().getConfiguration();
        switch (item.getItemId()) {
            // The up arrow acts like back: it finishes with the direction-matched animation and
            // reports the item as handled by returning true.
            case android.R.id.home:
                finish();
                if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                else
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                return true;
            default:
                // Any other menu item is left to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    /***
     * back button clicked
     */
    @Override
    public void onBackPressed() {
        // super finishes the activity, so the transition override that follows applies to this
        // exit.
        super.onBackPressed();
        Configuration configuration = getResources().getConfiguration();
        if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        else
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * A single switch over the shared pd dialog. Failure paths often call it with false twice,
     * once at the top of the callback and once in the failure branch.
     */
    private void showProgress(boolean shown) {
        if (shown)
            pd.show();
        else
            pd.dismiss();
    }

    private LinearLayoutManager getLinearLayoutManager() {
        // Vertical and not reversed, so the first timeline entry sits at the top.
        return new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    }

    private void initView() {
        // A fresh empty list before setDataListItems adds five entries. Without it, each refresh
        // would append another five entries to the old ones.
        mDataList = new ArrayList<>();
        setDataListItems();
    }

    /**
     * Reads the sp_orders document for the intent's order number and refuses to cancel when
     * client_order_status is "2". Otherwise it lists reasons from R.array.cancel_order_sp; picking
     * one commits the cancellation and then notifies the client through getTokens.
     */
    void cancel_order_method() {
        // Read again from the intent, since the order_num local in onCreate is not in scope here.
        final String order_num = getIntent().getStringExtra("orderNum");
        if (!isNetworkAvailable(getApplicationContext()))
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG)
                    .show();
        else {
            showProgress(true);
            FirebaseFirestore.getInstance().collection("sp_orders")
                    .whereEqualTo("orderNum", order_num)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            showProgress(false);
                            if (task.isSuccessful()) {
                                QuerySnapshot s = task.getResult();
                                if (s.isEmpty()) {
                                    showProgress(false);
                                    Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG)
                                            .show();
                                } else {
                                    DocumentSnapshot ds = s.getDocuments().get(0);
                                    String st = ds.get("client_order_status").toString();
                                    // A client status of "2" blocks cancellation with a message
                                    // asking the provider to finish the service instead.
                                    if (st.equals("2")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ServiceProvider_Track_Order.this);
                                        builder.setMessage(R.string.require_service_finish_not_cancel);
                                        builder.setTitle("");
                                        builder.setCancelable(false);
                                        builder.setPositiveButton(getString(R.string.forgot_pass_message), null);
                                        builder.show();
                                    } else {
                                        // The dialog is themed with AlertDialogTheme through a
                                        // ContextThemeWrapper, and the inflated title_dialog
                                        // layout becomes its custom title.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ServiceProvider_Track_Order.this, R.style.AlertDialogTheme));
                                        LayoutInflater inflater = getLayoutInflater();
                                        View dialogView = inflater.inflate(R.layout.title_dialog, null);
                                        final TextView title = new TextView(ServiceProvider_Track_Order.this);
                                        final String t = getString(R.string.select_cancel_order_sp);
                                        title.setText(t);
                                        builder.setCustomTitle(dialogView);
                                        // The reason texts. The position of the chosen reason, not
                                        // its text, is what gets saved.
                                        final String[] data = getResources().getStringArray(R.array.cancel_order_sp);
                                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(ServiceProvider_Track_Order.this, android.R.layout.select_dialog_singlechoice, data);
                                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        // Tapping a reason acts at once, with no separate confirm
                                        // step. The negative button is the only way to back out,
                                        // and it just dismisses the dialog.
                                        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String strName = arrayAdapter.getItem(which);
                                                if (!isNetworkAvailable(getApplicationContext()))
                                                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG)
                                                            .show();
                                                else {
                                                    showProgress(true);
                                                    // A WriteBatch applies both updates together or not
                                                    // at all, so sp_orders and orders never disagree
                                                    // about whether the order was cancelled.
                                                    WriteBatch batch = FirebaseFirestore.getInstance().batch();
                                                    DocumentReference docRef = FirebaseFirestore.getInstance().collection("sp_orders").document(order_num);
                                                    // Sets the provider, client and overall status
                                                    // fields to "3", records "sp" as the party that
                                                    // cancelled, and stores the reason position as text,
                                                    // for example "0" for the first list entry.
                                                    batch.update(docRef, "sp_order_status", "3", "client_order_status", "3","orderStatus", "3", "cancel_user", "sp", "cancel_reason", which + "");
                                                    DocumentReference docRef2 = FirebaseFirestore.getInstance().collection("orders").document(order_num);
                                                    // The orders document is addressed with the same
                                                    // order number as its id.
                                                    batch.update(docRef2, "orderStatus_pos", "3");
                                                    // Commit the batch
                                                    batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            showProgress(false);
                                                            if (task.isSuccessful()) {
                                                                // The client's user id comes from the clientidfinal
                                                                // intent extra. Every path through getTokens ends in
                                                                // the confirmation dialog, whether or not a push is
                                                                // sent.
                                                                getTokens(getIntent().getStringExtra("clientidfinal"));
                                                            } else {
                                                                showProgress(false);
                                                                try {
                                                                    throw task.getException();
                                                                } catch (FirebaseNetworkException e) {
                                                                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                                } catch (Exception e) {
                                                                    Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                        // Shown only on the path where the status check allows
                                        // cancellation.
                                        builder.show();
                                    }
                                }
                            } else {
                                showProgress(false);
                                try {
                                    throw task.getException();
                                } catch (FirebaseNetworkException e) {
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
     * Loads the order in two queries: the orders document supplies the display fields, then the
     * sp_orders document supplies the fields that decide the current step. The second query starts
     * only after the first succeeds with a match.
     */
    private void setDataListItems() {
        final String order_num = getIntent().getStringExtra("orderNum");
        // Panels l1 to l5 hold the controls for call, answer, time, complete and cost. Each
        // successful refresh makes exactly one of them visible.
        final LinearLayout l1 = findViewById(R.id.ques1_call);
        final LinearLayout l2 = findViewById(R.id.ques2_answer);
        final LinearLayout l3 = findViewById(R.id.ques3_time);
        final LinearLayout l4 = findViewById(R.id.ques4_complete);
        final LinearLayout l5 = findViewById(R.id.ques5_cost);
        if (!isNetworkAvailable(getApplicationContext()))
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG)
                    .show();
        else {
            // The dialog stays up across both queries. It is dismissed once the second query
            // completes, when the first finds nothing, or when the first fails.
            showProgress(true);
            FirebaseFirestore.getInstance().collection("orders")
                    .whereEqualTo("orderNum", order_num)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task1) {
                            if (task1.isSuccessful()) {
                                QuerySnapshot s = task1.getResult();
                                if (s.isEmpty()) {
                                    showProgress(false);
                                    Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG)
                                            .show();
                                } else {
                                    // Kept final so the inner callback can read the service name,
                                    // the order number and the image from it.
                                    final DocumentSnapshot order_document = s.getDocuments().get(0);
                                    FirebaseFirestore.getInstance().collection("sp_orders")
                                            .whereEqualTo("orderNum", order_num)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                    showProgress(false);
                                                    if (task.isSuccessful()) {
                                                        QuerySnapshot s = task.getResult();
                                                        if (s.isEmpty()) {
                                                            showProgress(false);
                                                            Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG)
                                                                    .show();
                                                        } else {
                                                            final Configuration configuration = getResources().getConfiguration();
                                                            // Right-to-left layouts show serviceName_ar and all
                                                            // other layouts serviceName_en.
                                                            if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                                                                ((TextView) findViewById(R.id.servicename)).setText(order_document.get("serviceName_ar").toString());
                                                            else
                                                                ((TextView) findViewById(R.id.servicename)).setText(order_document.get("serviceName_en").toString());
                                                            ((TextView) findViewById(R.id.ordernum)).setText(order_document.get("orderNum").toString());
                                                            ImageView iv = findViewById(R.id.icon);
                                                            // Glide loads serviceImage into the icon, shows the
                                                            // error drawable if the load fails, and binds the
                                                            // request to the application context.
                                                            Glide
                                                                    .with(getApplicationContext())
                                                                    .load(order_document.get("serviceImage"))
                                                                    .error(R.drawable.icon_error_servce1)
                                                                    .into(iv);

                                                            DocumentSnapshot ds = s.getDocuments().get(0);
                                                            // Steps are tested in order and the first empty
                                                            // field wins. An empty sp_call means step one, then
                                                            // an empty sp_answer step two, then an empty sp_date
                                                            // step three. After that, client_order_status "1"
                                                            // means step four and any other value step five.
                                                            // Each tested field must be present, because equals
                                                            // is called on the value directly.
                                                            if (ds.get("sp_call").equals("")) {
                                                                l1.setVisibility(View.VISIBLE);
                                                                l2.setVisibility(View.GONE);
                                                                l3.setVisibility(View.GONE);
                                                                l4.setVisibility(View.GONE);
                                                                l5.setVisibility(View.GONE);
                                                                // Each entry holds display text, a caption and a
                                                                // status. The current step is ACTIVE and later ones
                                                                // are INACTIVE; earlier ones are COMPLETED, with
                                                                // "yes" or the saved value as their text.
                                                                mDataList.add(new TimeLineModel(getString(R.string.ques_call_text), "", OrderStatus.ACTIVE));
                                                                mDataList.add(new TimeLineModel(getString(R.string.ques_answer_text), "", OrderStatus.INACTIVE));
                                                                mDataList.add(new TimeLineModel(getString(R.string.ques_time_text), "", OrderStatus.INACTIVE));
                                                                mDataList.add(new TimeLineModel(getString(R.string.ques_compete_text), "", OrderStatus.INACTIVE));
                                                                mDataList.add(new TimeLineModel(getString(R.string.ques_cost_text), "", OrderStatus.INACTIVE));
                                                            } else if (ds.get("sp_answer").equals("")) {
                                                                // sp_call is set but sp_answer is still empty, so
                                                                // this is step two. The call entry is shown as
                                                                // completed with "yes".
                                                                l1.setVisibility(View.GONE);
                                                                l2.setVisibility(View.VISIBLE);
                                                                l3.setVisibility(View.GONE);
                                                                l4.setVisibility(View.GONE);
                                                                l5.setVisibility(View.GONE);
                                                                mDataList.add(new TimeLineModel(getString(R.string.yes), getString(R.string.ques_call_text), OrderStatus.COMPLETED));
                                                                mDataList.add(new TimeLineModel(getString(R.string.ques_answer_text), "", OrderStatus.ACTIVE));
                                                                mDataList.add(new TimeLineModel(getString(R.string.ques_time_text), "", OrderStatus.INACTIVE));
                                                                mDataList.add(new TimeLineModel(getString(R.string.ques_compete_text), "", OrderStatus.INACTIVE));
                                                                mDataList.add(new TimeLineModel(getString(R.string.ques_cost_text), "", OrderStatus.INACTIVE));
                                                            } else if (ds.get("sp_date").equals("")) {
                                                                // Only sp_date is tested, not sp_time, because
                                                                // send_time always writes both in the same update.
                                                                l1.setVisibility(View.GONE);
                                                                l2.setVisibility(View.GONE);
                                                                l3.setVisibility(View.VISIBLE);
                                                                l4.setVisibility(View.GONE);
                                                                l5.setVisibility(View.GONE);
                                                                mDataList.add(new TimeLineModel(getString(R.string.yes), getString(R.string.ques_call_text), OrderStatus.COMPLETED));
                                                                mDataList.add(new TimeLineModel(getString(R.string.yes), getString(R.string.ques_answer_text), OrderStatus.COMPLETED));
                                                                mDataList.add(new TimeLineModel(getString(R.string.ques_time_text), "", OrderStatus.ACTIVE));
                                                                mDataList.add(new TimeLineModel(getString(R.string.ques_compete_text), "", OrderStatus.INACTIVE));
                                                                mDataList.add(new TimeLineModel(getString(R.string.ques_cost_text), "", OrderStatus.INACTIVE));
                                                            } else if (ds.get("client_order_status").equals("1")) {
                                                                // Date and time are both set and client_order_status
                                                                // is "1", so this is step four. The time entry shows
                                                                // the saved date and time joined by two spaces.
                                                                l1.setVisibility(View.GONE);
                                                                l2.setVisibility(View.GONE);
                                                                l3.setVisibility(View.GONE);
                                                                l4.setVisibility(View.VISIBLE);
                                                                l5.setVisibility(View.GONE);
                                                                mDataList.add(new TimeLineModel(getString(R.string.yes), getString(R.string.ques_call_text), OrderStatus.COMPLETED));
                                                                mDataList.add(new TimeLineModel(getString(R.string.yes), getString(R.string.ques_answer_text), OrderStatus.COMPLETED));
                                                                mDataList.add(new TimeLineModel(ds.get("sp_date") + "  " + ds.get("sp_time"), getString(R.string.ques_time_text), OrderStatus.COMPLETED));
                                                                mDataList.add(new TimeLineModel(getString(R.string.ques_compete_text), "", OrderStatus.ACTIVE));
                                                                mDataList.add(new TimeLineModel(getString(R.string.ques_cost_text), "", OrderStatus.INACTIVE));
                                                            } else {
                                                                // Any other client status leads to step five, with
                                                                // sp_cost as the active entry. sp_cost must exist
                                                                // here because toString is called on its value.
                                                                l1.setVisibility(View.GONE);
                                                                l2.setVisibility(View.GONE);
                                                                l3.setVisibility(View.GONE);
                                                                l4.setVisibility(View.GONE);
                                                                l5.setVisibility(View.VISIBLE);
                                                                mDataList.add(new TimeLineModel(getString(R.string.yes), getString(R.string.ques_call_text), OrderStatus.COMPLETED));
                                                                mDataList.add(new TimeLineModel(getString(R.string.yes), getString(R.string.ques_answer_text), OrderStatus.COMPLETED));
                                                                mDataList.add(new TimeLineModel(ds.get("sp_date") + "  " + ds.get("sp_time"), getString(R.string.ques_time_text), OrderStatus.COMPLETED));
                                                                mDataList.add(new TimeLineModel(getString(R.string.yes), getString(R.string.ques_compete_text), OrderStatus.COMPLETED));
                                                                mDataList.add(new TimeLineModel(ds.get("sp_cost").toString(), getString(R.string.ques_cost_text), OrderStatus.ACTIVE));
                                                            }
                                                            // A new adapter is built on every refresh instead of
                                                            // the old one being updated, so the list always
                                                            // reflects the latest reads.
                                                            mTimeLineAdapter = new ServiceProvider_TimeLineAdapter(mDataList);
                                                            mRecyclerView.setAdapter(mTimeLineAdapter);
                                                        }
                                                    } else {
                                                        showProgress(false);
                                                        try {
                                                            throw task.getException();
                                                        } catch (FirebaseNetworkException e) {
                                                            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                        } catch (Exception e) {
                                                            Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG)
                                                                    .show();
                                                        }
                                                    }
                                                }
                                            });
                                }
                            } else {
                                // The orders query failed, so the second query never starts and
                                // the failure is reported the same way as elsewhere.
                                showProgress(false);
                                try {
                                    throw task1.getException();
                                } catch (FirebaseNetworkException e) {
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
     * Returns the language saved under My_Lang in the private settings preferences. When nothing
     * is saved, it falls back to the device's default language code.
     */
    public String getLocal() {
        String language = Locale.getDefault().getLanguage();
        SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        return pref.getString("My_Lang", language);
    }

    /**
     * A time picker dialog that opens at the current hour and minute and writes its result as
     * 12-hour text into the activity's static displayCurrentTime.
     */
    public static class TimePicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Converts 24-hour input to 12-hour text with two-digit minutes and an unpadded hour. For
         * example, 13:05 gives "1:05 PM", 12:30 gives "12:30 PM", 0:07 gives "12:07 AM" and 9:00
         * gives "9:00 AM".
         */
        public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
            if (hourOfDay > 12) {
                // Formatting with Locale.ENGLISH keeps the minute digits ASCII even when the
                // device locale uses other digits.
                displayCurrentTime.setText(String.valueOf(hourOfDay - 12) + ":" + String.format(Locale.ENGLISH, "%02d", minute) + " PM");
            } else if (hourOfDay == 12) {
                displayCurrentTime.setText("12:" + String.format(Locale.ENGLISH, "%02d", minute) + " PM");
            } else if (hourOfDay < 12) {
                // Midnight arrives as hour 0 and is shown as 12 AM.
                if (hourOfDay != 0)
                    displayCurrentTime.setText(String.valueOf(hourOfDay) + ":" + String.format(Locale.ENGLISH, "%02d", minute) + " AM");
                else
                    displayCurrentTime.setText("12:" + String.format(Locale.ENGLISH, "%02d", minute) + " AM");
            }
        }
    }

    /**
     * A date picker dialog that opens on today's date and writes day/month/year text into the
     * activity's static displayCurrentDate.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dp = new DatePickerDialog(getActivity(), this, year, month, day);
            return dp;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months run from 0 to 11, hence month + 1. Day 7 of month index 0 becomes
            // "7/1/" followed by the year, and neither the day nor the month is zero-padded.
            displayCurrentDate.setText(String.valueOf(day) + "/" + String.valueOf(month + 1) + "/" + String.valueOf(year));
        }
    }

    /**
     * The T and the trailing Z are quoted, so both are matched as plain characters. The Z is not
     * read as a zone, so the time is read in the formatter's default time zone.
     */
    static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Returns null instead of throwing when the text does not match the pattern.
     */
    public Date getDateFromString(String datetoSaved) {
        try {
            return format.parse(datetoSaved);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes on every start, including the first one after onCreate and each return to this
        // screen, so status changes made elsewhere show up.
        initView();
    }

    /**
     * Looks up the client's push token in clients_users by userId. A missing, "no" or empty token,
     * an empty result, a failed query or no network all skip the push and go straight to the
     * confirmation dialog.
     */
    void getTokens(String clientId) {
        if (!isNetworkAvailable(getApplicationContext()))
            makeActionAfterSave();
        else {
            showProgress(true);
            FirebaseFirestore.getInstance()
                    .collection("clients_users")
                    .whereEqualTo("userId", clientId)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {

                            if (task.isSuccessful()) {
                                QuerySnapshot s = task.getResult();
                                if (s.isEmpty()) {
                                    showProgress(false);
                                    makeActionAfterSave();
                                } else {
                                    DocumentSnapshot ds = s.getDocuments().get(0);
                                    if (ds.get("token") != null) {
                                        String senderDeviceToken = ds.get("token").toString();
                                        if (senderDeviceToken.equals("no") || senderDeviceToken.equals("") || senderDeviceToken == null) {
                                            showProgress(false);
                                            makeActionAfterSave();
                                        } else {
                                            // The progress dialog stays up here; the response and
                                            // error listeners in sendFCMPush dismiss it.
                                            sendFCMPush(senderDeviceToken);
                                        }
                                    } else {
                                        showProgress(false);
                                        makeActionAfterSave();
                                    }
                                }
                            } else {
                                // Both exception branches do the same thing: the cancellation is
                                // already committed by this point, so the flow moves on to the
                                // confirmation either way.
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
     * Posts a high-priority message to a single device token through the FCM send endpoint,
     * carrying the cancel text, title, type and order number under data. Whether the request
     * succeeds or fails, the confirmation dialog follows.
     */
    private void sendFCMPush(String token) {

        JSONObject obj = null;
        JSONObject objData = null;
        JSONObject dataobjData = null;
        try {
            obj = new JSONObject();
            objData = new JSONObject();

            objData.put("body", msg);
            objData.put("title", title);
            objData.put("sound", "default");
            objData.put("icon", R.mipmap.ic_la);
            objData.put("priority", "high");
            objData.put("content_available", true);

            // The data block holds the cancel message, the title and the type. For the
            // spcancelorder type, it also holds the order number from the intent.
            dataobjData = new JSONObject();
            dataobjData.put("content_available", true);
            dataobjData.put("text", msg);
            dataobjData.put("title", title);
            dataobjData.put("type", type);
            if (type.equals("spcancelorder")) {
                dataobjData.put("order_num", getIntent().getStringExtra("orderNum"));
            }

            // The top-level object addresses the single token with high priority and nests the
            // data block.
            obj.put("content_available", true);
            obj.put("to", token);
            obj.put("priority", "high");
            obj.put("data", dataobjData);
        } catch (JSONException e) {
            showProgress(false);
            makeActionAfterSave();
            e.printStackTrace();
        }
        // Both listeners dismiss the progress dialog and go to the confirmation, so a push failure
        // never blocks the provider from leaving the screen.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, "https://fcm.googleapis.com/fcm/send", obj, new Response.Listener<JSONObject>() {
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
                // Volley sends these headers with the request: the server key in the key= form of
                // Authorization, and a JSON content type.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "key=" + SERVER_KEY);
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        // A new request queue is created for each push.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        int socketTimeout = 60000;
        // A 60000 ms timeout, one retry and a backoff multiplier of 1. Volley adds timeout times
        // multiplier on each retry, so the single retry waits up to 120000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsObjRequest.setRetryPolicy(policy);
        // The request runs asynchronously, so this method returns before either listener runs.
        requestQueue.add(jsObjRequest);
    }

    /**
     * The last step of a cancellation: a non-cancelable dialog whose only button sets App.frag_sp
     * to 3 and closes the screen with the reversed animation pair.
     */
    void makeActionAfterSave() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ServiceProvider_Track_Order.this);
        builder.setMessage(R.string.ok_cancel);
        builder.setTitle("");
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.forgot_pass_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before finish, so it is gone before the activity closes.
                dialog.dismiss();
                App.frag_sp = 3;
                Configuration configuration = getResources().getConfiguration();
                finish();
                if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                else
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            }
        });
        builder.show();
    }
}
