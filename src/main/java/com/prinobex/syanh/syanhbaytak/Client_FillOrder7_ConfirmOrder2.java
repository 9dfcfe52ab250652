/*
 * Summarises the choices that the earlier order steps pass in the launching Intent's extras, and
 * turns them into a new order when the client confirms. `onCreate` fills the summary views from
 * the Arabic or English extras according to layout direction. The confirm button calls
 * `saveOrder`, which checks connectivity and builds an `OrderTable` from the same extras plus the
 * uid of the "secondary" auth session. It batches the order with one `Order_SubServices` document
 * per sub-service id. The commit's result decides between opening the success screen and showing a
 * snackbar, with the progress dialog up while it runs.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import Database.OrderTable;
import Database.Order_SubServices;

/**
 * Last order step. It shows what the client chose in the earlier steps and, on confirm, writes the
 * order and its sub-services in one batch, then opens Client_FillOrder8_Success with the order
 * number.
 */
public class Client_FillOrder7_ConfirmOrder2 extends AppCompatActivity {

    /**
     * Progress overlay, shown only while the batch commit runs.
     */
    TransparentProgressDialog pd;
    LinearLayout linear;
    Button confirm;
    TextView tv_service, tv_region, tv_subservices, tv_desc, tv_time, tv_location;
    FirebaseApp app;
    private FirebaseAuth mAuth;
    /**
     * The quoted 'T' and 'Z' are literal characters, not a zone. `format` and `parse` both use the
     * default time zone, so a round trip keeps the local clock time to the second.
     */
    static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client__fill_order7__confirm_order2);

        linear = (LinearLayout) findViewById(R.id.linear);
        confirm = (Button) findViewById(R.id.confirm);
        tv_service = findViewById(R.id.text_service_value);
        tv_region = findViewById(R.id.text_region_value);
        tv_subservices = findViewById(R.id.text_subservice_value);
        tv_desc = findViewById(R.id.text_desc_value);
        tv_time = findViewById(R.id.text_time_value);
        tv_location = findViewById(R.id.text_location_value);
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);

        // The order's client id is the uid of the session held by the FirebaseApp named
        // "secondary". The Firestore calls below use the default app.
        app = FirebaseApp.getInstance("secondary");
        mAuth = FirebaseAuth.getInstance(app);

        // Only the display depends on direction. `saveOrder` reads both the `_ar` and `_en` names
        // for the stored order, whichever one is shown here.
        ArrayList<String> names;
        Configuration config = getResources().getConfiguration();
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            tv_service.setText(getIntent().getStringExtra("serviceName_ar"));
            tv_region.setText(getIntent().getStringExtra("regionName_ar"));
            names = getIntent().getStringArrayListExtra("result_subservices_names_ar");
        } else {
            tv_service.setText(getIntent().getStringExtra("serviceName_en"));
            tv_region.setText(getIntent().getStringExtra("regionName_en"));
            names = getIntent().getStringArrayListExtra("result_subservices_names_en");
        }
        // Joins the names with ", ": [A, B, C] gives "A, B, C", and an empty list leaves "".
        String temp = "";
        for (int i = 0; i < names.size(); i++) {
            if (i == 0) {
                temp = names.get(i);
            } else {
                temp = temp + ", " + names.get(i);
            }
        }
        tv_subservices.setText(temp);
        tv_desc.setText(getIntent().getStringExtra("desc"));
        String[] strings = getResources().getStringArray(R.array.array_times);
        // The "time" extra is an index into `R.array.array_times`, held as a string: "1" shows the
        // second entry. `saveOrder` stores the raw string, not the label.
        tv_time.setText(strings[Integer.parseInt(getIntent().getStringExtra("time"))]);
        tv_location.setText(getIntent().getStringExtra("finalLocation"));

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrder();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Writes orders/{orderNum} with status "0" and one order_subServices document per chosen
     * sub-service, all in one batch.
     */
    private void saveOrder() {
        if (!isNetworkAvailable(getApplicationContext())) {
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        } else {
            // The current time in milliseconds is both the document id and the order number passed
            // to the success screen.
            final String orderNum = String.valueOf(System.currentTimeMillis());

            // Formatting and parsing back truncates the current time to whole seconds.
            // `getDateFromString` yields null if parsing fails.
            Date d = Calendar.getInstance().getTime();
            String date = format.format(d);
            Date orderTime = getDateFromString(date);

            showProgress(true);
            // A batch writes the order and its sub-service rows together or not at all.
            WriteBatch batch = FirebaseFirestore.getInstance().batch();
            // A signed-in client is assumed, since `getCurrentUser()` is dereferenced here.
            OrderTable orderTable = new OrderTable(orderNum, mAuth.getCurrentUser().getUid(),
                    getIntent().getStringExtra("serviceId"),
                    getIntent().getStringExtra("serviceName_ar"),
                    getIntent().getStringExtra("serviceName_en"),
                    getIntent().getStringExtra("serviceImage"),
                    getIntent().getStringExtra("regionID"),
                    getIntent().getStringExtra("regionName_ar"),
                    getIntent().getStringExtra("regionName_en"),
                    orderTime,
                    getIntent().getStringExtra("desc"),
                    getIntent().getStringExtra("time"),
                    "0",
                    getIntent().getStringExtra("finalLat"),
                    getIntent().getStringExtra("finalLng"),
                    getIntent().getStringExtra("finalLocation"));
            batch.set(FirebaseFirestore.getInstance().collection("orders").document(orderNum), orderTable);

            // `document()` with no id makes Firestore generate a random id for each link row, so a
            // sub-service id listed twice gives two rows.
            for (String id : getIntent().getStringArrayListExtra("result_subservices_ids")) {
                batch.set(FirebaseFirestore.getInstance().collection("order_subServices").document(),
                        new Order_SubServices(orderNum, id));
            }

            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // Dismissed first, so the overlay closes on success and on failure alike.
                    showProgress(false);
                    if (task.isSuccessful()) {
                        Configuration config = getResources().getConfiguration();
                        Intent i = new Intent(Client_FillOrder7_ConfirmOrder2.this, Client_FillOrder8_Success.class);
                        // The success screen gets the same millisecond number used as the document
                        // id. This activity is not finished here, so it stays underneath.
                        i.putExtra("order_num", orderNum);
                        startActivity(i);

                        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                        else
                            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                    } else {
                        // Rethrowing lets the catch clauses sort the failure by type: a
                        // `FirebaseNetworkException` shows `error_network`, anything else
                        // `register_error`.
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
     * Parses with the shared static format and returns null on a `ParseException`.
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
     * Returns false when no network is active, because getActiveNetworkInfo then yields null.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this step, and in RTL the `_back` animation pair is used, the same rule as in
        // `onBackPressed`.
        Configuration config = getResources().getConfiguration();
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                } else {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Configuration config = getResources().getConfiguration();
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        } else {
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    /**
     * Used only around the batch commit in `saveOrder`.
     */
    private void showProgress(boolean show) {
        if (show) {
            pd.show();
        } else {
            pd.dismiss();
        }
    }
}
