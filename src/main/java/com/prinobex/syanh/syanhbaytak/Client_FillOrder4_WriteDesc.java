/*
 * Handles the description step of the order form. The Next button rejects an empty field with a
 * Snackbar. Otherwise it copies every extra this screen received (service, region, chosen
 * subservices, location) into a new Intent, adds the typed text under "desc", and opens the
 * time-selection screen. Up and Back close the screen with a slide animation chosen by layout
 * direction, so right-to-left locales slide the other way.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

public class Client_FillOrder4_WriteDesc extends AppCompatActivity {

    /**
     * Progress dialog that showProgress shows or hides.
     */
    TransparentProgressDialog pd;
    /**
     * Root layout, used only as the anchor view for Snackbar messages.
     */
    LinearLayout linear;
    Button next ;
    EditText e_desc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client__fill_order4__write_desc);


        linear = (LinearLayout) findViewById(R.id.linear);

        next = (Button)findViewById(R.id.next);
        e_desc = (EditText)findViewById(R.id.desc);


        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // TextUtils.isEmpty only treats a zero-length string as empty, so a description
                // made only of spaces passes and is forwarded as typed.
                if (TextUtils.isEmpty(e_desc.getText().toString())) {
                    Snackbar.make(linear, getString(R.string.error_write_desc), Snackbar.LENGTH_LONG).show();
                } else {


                    // Read here so the transition after startActivity can choose its animation
                    // pair from the current layout direction.
                    Configuration config = getResources().getConfiguration();
                    Intent i = new Intent(Client_FillOrder4_WriteDesc.this, Client_FillOrder5_SelectTime.class);
                    // Each extra is relayed unchanged. A key the previous screen did not supply
                    // comes back null from getStringExtra and is passed on as null, so the next
                    // screen sees the same gaps.
                    i.putExtra("serviceId", getIntent().getStringExtra("serviceId"));
                    i.putExtra("regionID", getIntent().getStringExtra("regionID"));
                    i.putExtra("serviceName_ar", getIntent().getStringExtra("serviceName_ar"));
                    i.putExtra("serviceName_en", getIntent().getStringExtra("serviceName_en"));
                    i.putExtra("regionName_ar", getIntent().getStringExtra("regionName_ar"));
                    i.putExtra("regionName_en", getIntent().getStringExtra("regionName_en"));
                    i.putExtra("serviceImage", getIntent().getStringExtra("serviceImage"));

                    // Subservice data travels as three string lists under their own keys. An
                    // absent list is relayed as null.
                    i.putStringArrayListExtra("result_subservices_ids",getIntent().getStringArrayListExtra("result_subservices_ids"));
                    i.putStringArrayListExtra("result_subservices_names_ar",getIntent().getStringArrayListExtra("result_subservices_names_ar"));
                    i.putStringArrayListExtra("result_subservices_names_en",getIntent().getStringArrayListExtra("result_subservices_names_en"));

                    // The only value this step adds to the order data. The time screen reads it
                    // back under the same "desc" key.
                    i.putExtra("desc", e_desc.getText().toString());
                    i.putExtra("finalLat", getIntent().getStringExtra("finalLat"));
                    i.putExtra("finalLng", getIntent().getStringExtra("finalLng"));
                    i.putExtra("finalLocation", getIntent().getStringExtra("finalLocation"));
                    startActivity(i);

                    // overridePendingTransition has to come after startActivity to affect that
                    // transition. In RTL the forward move uses the left_to_right/right_to_left
                    // pair, otherwise the "_back" pair, so the motion mirrors with the text
                    // direction.
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    else
                        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);

                }

            }
        });


        // The toolbar becomes the action bar with its title hidden. Its Up arrow arrives in
        // onOptionsItemSelected as android.R.id.home.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Returns true only when there is an active network and it reports connected. A null active
     * network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration config=getResources().getConfiguration();
        switch (item.getItemId()) {
            case android.R.id.home:

                // The screen is finished first, then the closing animation is overridden. In RTL
                // this uses the "_back" pair, the reverse of the pair chosen when moving forward.
                finish();
                if (config.getLayoutDirection()== View.LAYOUT_DIRECTION_RTL){
                    overridePendingTransition(R.anim.left_to_right_back,R.anim.right_to_left_back);}else {overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
                }
                return true;

            default:
                // Any other menu item gets the default handling.
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {
        // The default back handling finishes the screen, and the animation override after it
        // applies to that closing.
        super.onBackPressed();
        Configuration config=getResources().getConfiguration();
        if (config.getLayoutDirection()== View.LAYOUT_DIRECTION_RTL){
            overridePendingTransition(R.anim.left_to_right_back,R.anim.right_to_left_back);}else {overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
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



}
