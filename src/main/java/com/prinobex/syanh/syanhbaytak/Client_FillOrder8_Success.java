/*
 * Final screen of the order flow. It shows the order number received as the "order_num" extra and,
 * when the user leaves, returns to Client_Main, showing an interstitial ad first if one has
 * loaded. The ad is requested in onCreate. If it is ready when Next, Up or Back is used, it is
 * shown and its onAdClosed callback does the navigation; if it is not ready, navigation happens at
 * once. Both paths use CLEAR_TOP with SINGLE_TOP, which brings an existing Client_Main back to the
 * top and removes the screens above it, and both finish this screen.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Locale;

public class Client_FillOrder8_Success  extends AppCompatActivity {

    TransparentProgressDialog pd;
    LinearLayout linear;
    Button next;
    TextView tvnum;

    /**
     * Requested once in onCreate and requested again after each close.
     */
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client__fill_order8__success);

        next = (Button) findViewById(R.id.next);
        tvnum = (TextView) findViewById(R.id.order_num);


        interstitialAd=new InterstitialAd(this);
        // The ad unit must be set before loadAd is called on this object.
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest=new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        // onAdClosed only fires after a show, so attaching the listener after loadAd still catches
        // every close.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {

                Configuration config = getResources().getConfiguration();
                Intent i = new Intent(Client_FillOrder8_Success.this, Client_Main.class);
                // CLEAR_TOP removes the activities above an existing Client_Main in the task.
                // SINGLE_TOP lets that instance take the intent instead of being recreated.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();

                // In RTL this path uses the plain animation pair. The direct paths below use the
                // "_back" pair in RTL, so the two ways out slide in opposite directions.
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                else
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);

                // Starts a fresh request on the same object once the shown ad is closed.
                AdRequest adRequest=new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }



        });

        // Null when the extra is absent. TextView.setText then shows empty text.
        String s = getIntent().getStringExtra("order_num");

        tvnum.setText(s);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration config = getResources().getConfiguration();
                // isLoaded is false while the request is still pending or has failed. A slow or
                // failed ad therefore never blocks leaving the screen.
                if(interstitialAd.isLoaded())
                    interstitialAd.show();
                else {
                    Intent i = new Intent(Client_FillOrder8_Success.this, Client_Main.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    finish();

                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                    else
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

                }
            }
        });



        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration config = getResources().getConfiguration();
        switch (item.getItemId()) {
            case android.R.id.home:


                // Same ad-or-navigate choice as the Next button, so Up and Next behave alike.
                if(interstitialAd.isLoaded())
                    interstitialAd.show();
                else {
                    Intent i = new Intent(Client_FillOrder8_Success.this, Client_Main.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    finish();

                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                    else
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the same ad-or-navigate choice as Next.
        super.onBackPressed();

        Configuration config = getResources().getConfiguration();

        if(interstitialAd.isLoaded())
            interstitialAd.show();
        else {


            Intent i = new Intent(Client_FillOrder8_Success.this, Client_Main.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();

            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            else
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }


    /**
     * Shows the dialog when show is true and dismisses it otherwise.
     */
    private void showProgress(boolean show) {

        if (show) {
            pd.show();
        } else
        {

            pd.dismiss();
        }
    }


    /**
     * Returns true only when an active network exists and reports connected. A null active network
     * gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }





    /**
     * Returns the saved "My_Lang" value from the private "settings" preferences, or the device's
     * default language code when none is saved.
     */
    public String getLocal(){
        String cu= Locale.getDefault().getLanguage();
        SharedPreferences sharedpreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sharedpreferences.getString("My_Lang",cu);
    }



}
