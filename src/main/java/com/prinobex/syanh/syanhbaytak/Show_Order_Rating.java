/*
 * Shows a client's evaluation of one finished order. The time, service name, order number and
 * image come straight from intent extras and are shown without a network call. fillData then reads
 * the sp_orders document whose id is the order number and fills the evaluation text and stars.
 * onStart loads a banner ad every time the screen becomes visible. A close label appears only
 * after an ad loads, and tapping it hides both the label and the banner.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.LayoutDirection;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Locale;

public class Show_Order_Rating extends AppCompatActivity {

    /**
     * close_ad is bound in onStart with the ad view; the other views are bound in onCreate.
     */
    TextView servicename, ordernum, time,et_rating_text, close_ad;
    ImageView icon;
    LinearLayout ll_act;
    TransparentProgressDialog pd;
    /**
     * Order number from the intent, also used as the sp_orders document id in fillData.
     */
    String orderNumvalue;
    RatingBar rating;

    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show__order__rating);
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        ll_act = (LinearLayout) findViewById(R.id.Linear);
        time = (TextView) findViewById(R.id.time);
        servicename = (TextView) findViewById(R.id.servicename);
        ordernum = (TextView) findViewById(R.id.ordernum);
        et_rating_text=(TextView)findViewById(R.id.et_rating_text);

        rating=(RatingBar)findViewById(R.id.rating);
        icon = (ImageView) findViewById(R.id.icon);
        // These extras are displayed directly, so the header fills even when offline or when the
        // read fails.
        orderNumvalue = getIntent().getStringExtra("orderNum");
        String timevalue= getIntent().getStringExtra("Time");
        time.setText(timevalue);
        String ServiceName= getIntent().getStringExtra("ServiceName");
        servicename.setText(ServiceName);
        ordernum.setText(getIntent().getStringExtra("orderNum"));
        String Image= getIntent().getStringExtra("Image");

        // Glide loads the Image string into icon asynchronously and shows icon_error_servce1 if
        // the load fails.
        Glide
                .with(this)
                .load(Image)
                .error(R.drawable.icon_error_servce1)
                .into(icon);

        // Runs after pd, ll_act, et_rating_text and rating are bound, since fillData and its
        // callback use all four.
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
        super.onBackPressed();
        Configuration config = getResources().getConfiguration();

        if (config.getLayoutDirection() == LayoutDirection.RTL) {

            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        } else {

            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }

    }

    private void showProgress(boolean show) {
        if (show) {
            pd.show();

        } else {
            pd.dismiss();

        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Offline, it shows only a Snackbar and leaves the evaluation views at their layout defaults.
     * Online, it makes one document read under the progress dialog.
     */
    void fillData() {
        if (!isNetworkAvailable(Show_Order_Rating.this)) {
            Snackbar.make(ll_act, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();
        } else {
             showProgress(true);
             FirebaseFirestore firestore = FirebaseFirestore.getInstance();
             // Reads by document id, not by query, so there is at most one result.
             firestore.collection("sp_orders").document(orderNumvalue).get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            // Dismissed first, so the dialog closes on every outcome of the read.
                            showProgress(false);
                            if (task.isSuccessful()) {
                                DocumentSnapshot u = task.getResult();

                                // A missing document fills nothing and shows no message.
                                if (!u.exists()) {
                                    showProgress(false);
                                } else {


                                    et_rating_text.setText(u.get("client_eval_text_for_Sp").toString());
                                    // The stored evaluation is turned into a string and parsed as
                                    // a float. For example, "4.5" gives four and a half stars.
                                    rating.setRating(Float.parseFloat(u.get("client_eval_percent_for_Sp").toString()));


                                }
                            } else {
                                showProgress(false);
                                // A network exception shows error_network, and any other exception
                                // shows register_error.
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
     * Saved "My_Lang" preference from "settings", or the device default language code when none is
     * stored.
     */
    public String getLocal() {
        String lang_val = Locale.getDefault().getLanguage();
        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sp.getString("My_Lang", lang_val);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //ADS

        adView = (AdView) findViewById(R.id.adView);
        close_ad = (TextView) findViewById(R.id.close_ad);

        // The label stays hidden until onAdLoaded, so it can never close an empty banner slot.
        close_ad.setVisibility(View.INVISIBLE);
        adView.setVisibility(View.VISIBLE);


        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
        close_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The banner stays hidden until the next onStart makes it visible and loads
                // another ad.
                adView.setVisibility(View.INVISIBLE);
                close_ad.setVisibility(View.INVISIBLE);


            }
        });


        // Only onAdLoaded changes the UI. On a failed load the banner stays visible and the close
        // label stays hidden.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                close_ad.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {}

            @Override
            public void onAdOpened() {}

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }
}
