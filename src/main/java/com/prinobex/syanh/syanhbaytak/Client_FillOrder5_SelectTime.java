/*
 * Lets the user pick one time slot from a string-array resource shown as a single-choice list. It
 * then forwards the order data collected so far to the confirmation screen, including the relayed
 * description and the slot index under "time". The chosen index is kept in pos. Row taps set it,
 * and after the activity is recreated it is recovered from the list's checked position. Next stays
 * blocked while pos is -1. Up and Back close the screen with a slide that depends on layout
 * direction.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

public class Client_FillOrder5_SelectTime extends AppCompatActivity {

    TransparentProgressDialog pd;
    LinearLayout linear;
    Button next ;
    ListView listView;

    /**
     * Index of the tapped row. -1 means nothing is chosen yet and blocks Next. A tap changes it,
     * and a screen created again (after a rotation) takes it back from the list's check mark.
     */
    int pos=-1;

    /**
     * Runs after onCreate, so listView is already bound. The ListView restores its own checked row
     * inside super, which is why pos is read only after that call. With no checked row,
     * getCheckedItemPosition returns ListView.INVALID_POSITION, which is -1, so pos keeps meaning
     * "nothing chosen".
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pos = listView.getCheckedItemPosition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client__fill_order5__select_time);


        next = (Button)findViewById(R.id.next);
        linear = (LinearLayout) findViewById(R.id.linear);
        listView = (ListView)findViewById(R.id.lvMain);

        // Rows are the strings of R.array.array_times, shown with the platform single-choice row
        // layout that draws a check mark per row.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Client_FillOrder5_SelectTime.this, android.R.layout.simple_list_item_single_choice, getResources().getStringArray(R.array.array_times));
        listView.setAdapter(adapter);
        // Single-choice mode makes the list track one checked row. That tracked row is what
        // onRestoreInstanceState reads back.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);




        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the zero-based index into array_times. For example, tapping the
                // third row sets pos to 2.
                pos = position;
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // -1 is both the initial value and the value recovered when no row is checked.
                if (pos==-1) {
                    Snackbar.make(linear, getString(R.string.error_select_time), Snackbar.LENGTH_LONG).show();
                } else {


                    Configuration config = getResources().getConfiguration();
                    // The confirmation screen gets every relayed extra plus the slot index. The
                    // description step is not repeated.
                    Intent i = new Intent(Client_FillOrder5_SelectTime.this, Client_FillOrder7_ConfirmOrder2.class);
                    i.putExtra("serviceId", getIntent().getStringExtra("serviceId"));
                    i.putExtra("regionID", getIntent().getStringExtra("regionID"));
                    i.putExtra("serviceName_ar", getIntent().getStringExtra("serviceName_ar"));
                    i.putExtra("serviceName_en", getIntent().getStringExtra("serviceName_en"));

                    i.putExtra("regionName_ar", getIntent().getStringExtra("regionName_ar"));
                    i.putExtra("serviceImage", getIntent().getStringExtra("serviceImage"));

                    i.putExtra("regionName_en", getIntent().getStringExtra("regionName_en"));

                    i.putStringArrayListExtra("result_subservices_ids",getIntent().getStringArrayListExtra("result_subservices_ids"));
                    i.putStringArrayListExtra("result_subservices_names_ar",getIntent().getStringArrayListExtra("result_subservices_names_ar"));
                    i.putStringArrayListExtra("result_subservices_names_en",getIntent().getStringArrayListExtra("result_subservices_names_en"));

                    // The description typed on the previous screen, passed through unchanged.
                    i.putExtra("desc", getIntent().getStringExtra("desc"));

                    // Sent as the row index in text form, not the row label. For example, the
                    // third row gives "2". Reordering array_times therefore changes which slot a
                    // given index names.
                    i.putExtra("time", pos+"");

                    i.putExtra("finalLat", getIntent().getStringExtra("finalLat"));
                    i.putExtra("finalLng", getIntent().getStringExtra("finalLng"));
                    i.putExtra("finalLocation", getIntent().getStringExtra("finalLocation"));
                    startActivity(i);

                    // Same direction-aware choice as the other forward steps. RTL uses the plain
                    // pair, other layouts the "_back" pair.
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    else
                        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);

                }

            }
        });



        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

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


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration config=getResources().getConfiguration();
        switch (item.getItemId()) {
            case android.R.id.home:

                // Finishes first, then overrides the closing animation. RTL uses the "_back" pair,
                // the reverse of the forward move.
                finish();
                if (config.getLayoutDirection()== View.LAYOUT_DIRECTION_RTL){
                    overridePendingTransition(R.anim.left_to_right_back,R.anim.right_to_left_back);}else {overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {
        // The default back handling finishes the screen. The animation set after it applies to
        // that closing.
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


    /**
     * Returns the "My_Lang" value saved in the private "settings" preferences. When nothing is
     * saved it falls back to the device's default language code, for example "en".
     */
    public String getLocal(){
        String cu=Locale.getDefault().getLanguage();
        SharedPreferences sharedpreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sharedpreferences.getString("My_Lang",cu);
    }



}
