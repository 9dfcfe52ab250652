/*
 * Shows the provider's phone number for an accepted offer. It looks up the user whose userId
 * equals the "spid" extra, displays userPhone, and the call button opens the dialer with that
 * number. Leaving by the next button, the up arrow or back stores 2 in App.frag_client before
 * finishing, with slide animations mirrored for right-to-left layouts.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Locale;

public class Client_accept_offer extends AppCompatActivity {
    TransparentProgressDialog pd;
    LinearLayout linear;
    Button next,call;
    TextView tvPhone;
    /**
     * Stays empty until get_phone succeeds; tapping call before then opens the dialer with a bare
     * "tel:" URI.
     */
    String phone = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_accept_offer);
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        linear = findViewById(R.id.linear);
        call = findViewById(R.id.call);
        tvPhone= findViewById(R.id.phone);
        // Starts the lookup before the listeners are attached. The result arrives asynchronously
        // and only fills phone and tvPhone.
        get_phone();
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:"+phone));
                startActivity(intent);
            }
        });
        next = findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources res = getResources();
                Configuration conf = res.getConfiguration();
                // Sets the shared App.frag_client to 2 before closing; the back and up paths set
                // the same value.
                App.frag_client = 2;
                finish();
                if(conf.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }else {
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
            }
        });

        Toolbar myToolbar2 = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar2);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        if (item.getItemId() == android.R.id.home) {
            App.frag_client = 2;
            finish();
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
        super.onBackPressed();
        // super.onBackPressed has already begun finishing the activity. The value is still set
        // here, before the screen closes.
        App.frag_client = 2;
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        finish();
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

    public static boolean isNetworkAvailable(Context con){
        ConnectivityManager cm = (ConnectivityManager)
                con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // False when no network is active or the active one is not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    void get_phone(){
        // Only the activity context is needed here to reach the connectivity service.
        if (!isNetworkAvailable(this)) {
            Snackbar snackbar = Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_SHORT);
            snackbar.show();
        }else {
            showProgress(true);
            final FirebaseFirestore db = FirebaseFirestore.getInstance();
            db.collection("users").whereEqualTo("userId", getIntent().getStringExtra("spid")).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // Dismissed first, so every branch below leaves the dialog hidden.
                            showProgress(false);
                            if (task.isSuccessful()) {
                                final QuerySnapshot querySnapshot = task.getResult();
                                if (querySnapshot.isEmpty()) {
                                    showProgress(false);
                                    Snackbar snackbar = Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_SHORT);
                                    snackbar.show();
                                } else {
                                    // Only the first matching user is used; userPhone is read as a
                                    // string and shown unchanged.
                                    DocumentSnapshot doc = querySnapshot.getDocuments().get(0);
                                    phone = doc.get("userPhone").toString();
                                    tvPhone.setText(phone);
                                }
                            } else {
                                showProgress(false);

                                // The exception type picks the snackbar: network failures get the
                                // network message and anything else gets the generic error.
                                try {
                                    throw task.getException();
                                } catch (FirebaseNetworkException er) {
                                    // There is no internet on the device
                                    Snackbar snackbar = Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_SHORT);
                                    snackbar.show();
                                } catch (Exception e) {
                                    Snackbar snackbar = Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_SHORT);
                                    snackbar.show();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Returns the saved "My_Lang" value from the "settings" preferences, or the device language
     * code when none is saved.
     */
    public String getLocal(){
        String lang = Locale.getDefault().getLanguage();
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        String language = settings.getString("My_Lang", lang);
        return language;
    }
}
