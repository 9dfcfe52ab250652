/*
 * Lets the client pick a region for an order. It loads every document of the Firestore "regions"
 * collection into a radio-style list. On the next button it forwards the first checked region to
 * MapsActivity, together with the service extras this screen was started with. fillData fills the
 * regions list and regionAdapter, and showResult later reads them for the checked flags. When the
 * device is offline, or Firestore reports a network error, the list area (base) is hidden and the
 * l_network panel with its retry button is shown. Slide animations for forward and back navigation
 * are chosen by layout direction.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.LayoutDirection;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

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

import java.util.ArrayList;
import java.util.List;

public class Client_FillOrder2_Select_Region extends AppCompatActivity {

    /**
     * Backing list for regionAdapter. fillData only appends to it, so a reload must first replace
     * it with a new empty list.
     */
    ArrayList<RegionItem> regions;
    /**
     * fillData shows exactly one of base (the region list) and l_network (the offline panel).
     * linear is the anchor view for every Snackbar.
     */
    LinearLayout linear, l_network, base;
    ListView lv, lvMain;
    /**
     * Replaced after each row that fillData adds. showResult reads the checked regions from
     * whichever instance is current.
     */
    Client_MyRadioAdapter_Regions regionAdapter;
    Button save_regions;
    Button retry;
    /**
     * Loading indicator shown while the Firestore query runs; it is toggled only through
     * showProgress.
     */
    TransparentProgressDialog pd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client__fill_order2__select__region);

        l_network = findViewById(R.id.l_network);
        retry = findViewById(R.id.retry);
        // Retry drops the current rows and binds an empty adapter so the list clears at once, then
        // loads again.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regions = new ArrayList<RegionItem>();
                regionAdapter = new Client_MyRadioAdapter_Regions(Client_FillOrder2_Select_Region.this, regions);
                lvMain.setAdapter(regionAdapter);
                fillData();
            }
        });
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        // Starts empty, and the adapter below is bound to this same list, so rows added later by
        // fillData land in it.
        regions = new ArrayList<RegionItem>();

        base = findViewById(R.id.base);
        linear = findViewById(R.id.linear);
        lvMain = (ListView) findViewById(R.id.lvMain);
        save_regions = (Button) findViewById(R.id.next);

        // The ListView is set to single choice, but showResult decides what was selected from the
        // check flag on each RegionItem in the adapter's list.
        lvMain.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        regionAdapter = new Client_MyRadioAdapter_Regions(this,regions);
        lvMain.setAdapter(regionAdapter);


        save_regions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResult();
            }
        });

        // Looks up the same two views again and sets a retry listener identical to the one above,
        // which replaces it.
        l_network = findViewById(R.id.l_network);
        retry = findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regions = new ArrayList<RegionItem>();
                regionAdapter = new Client_MyRadioAdapter_Regions(Client_FillOrder2_Select_Region.this, regions);
                lvMain.setAdapter(regionAdapter);
                fillData();
            }
        });
        // Initial load; its rows arrive later through the Firestore callback.
        fillData();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * True only when there is an active network and it reports connected; no active network gives
     * false. It is static, so it depends only on the context passed in.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    void fillData(){
        // Switches back to the list area first, so a retry that reaches the network does not leave
        // the offline panel showing.
        l_network.setVisibility(View.INVISIBLE);
        base.setVisibility(View.VISIBLE);
        if (! isNetworkAvailable(Client_FillOrder2_Select_Region.this)){
            l_network.setVisibility(View.VISIBLE);
            base.setVisibility(View.INVISIBLE);
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        }
        else {
            showProgress(true);
            // Fetches the whole regions collection with no filter or ordering, so rows appear in
            // the order Firestore returns them.
            FirebaseFirestore.getInstance().collection("regions")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // Dismissed before the outcome is checked, so the dialog closes on
                            // success, on an empty result and on failure alike.
                            showProgress(false);
                            if (task.isSuccessful()){
                                if (task.getResult().isEmpty()){
                                    Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                }
                                else {
                                    for (DocumentSnapshot ds: task.getResult()){
                                        // Every region starts unchecked; its two names and its
                                        // image are read from the document as strings.
                                        regions.add(new RegionItem(
                                                ds.getId(),
                                                ds.get("regionName_ar").toString(),
                                                ds.get("regionName_en").toString(),
                                                ds.get("regionImage").toString(),
                                                false
                                        ));
                                        // The adapter is rebuilt and rebound after each added
                                        // document. With 5 documents it is created 5 times, and
                                        // the last instance holds all 5 rows.
                                        regionAdapter = new Client_MyRadioAdapter_Regions(Client_FillOrder2_Select_Region.this,regions);
                                        lvMain.setAdapter(regionAdapter);
                                    }
                                }
                            }
                            else{
                                try {
                                    // Rethrows the task's failure so the catch blocks can sort it.
                                    // A network failure shows the offline panel with retry, while
                                    // any other error only shows a generic message.
                                    throw task.getException();
                                }
                                catch (FirebaseNetworkException e){
                                    l_network.setVisibility(View.VISIBLE);
                                    base.setVisibility(View.INVISIBLE);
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
     * Scans the adapter's list in order and gathers the checked regions. Each checked item adds
     * one entry to each parallel list, so the id and name lists stay index-aligned.
     */
    public void showResult() {
        ArrayList<RegionItem> region = new ArrayList<>();
        ArrayList<String> regionID = new ArrayList<>();
        ArrayList<String> regionName_ar = new ArrayList<>();
        ArrayList<String> regionName_en = new ArrayList<>();

        List<RegionItem> stList = regionAdapter.getRegions();

        for (int i = 0; i < stList.size(); i++) {
            RegionItem singleRegions = stList.get(i);
            if (singleRegions.check) {

                region.add(new RegionItem(singleRegions.getRegionId(), singleRegions.getRegionName_ar(), singleRegions.getRegionName_en(),
                        singleRegions.getRegionImage(), singleRegions.isCheck()));

                regionID.add(singleRegions.getRegionId());
                regionName_ar.add(singleRegions.getRegionName_ar());
                regionName_en.add(singleRegions.getRegionName_en());
            }
        }

        // With nothing checked, the user stays here and sees a prompt. The copied region list
        // serves only this check.
        if (region.isEmpty()){
            Snackbar.make(linear, getString(R.string.error_select_regions), Snackbar.LENGTH_LONG).show();
        }
        else {
            Configuration config = getResources().getConfiguration();
            Intent goto_gps = new Intent(this, MapsActivity.class); //open maps activity
            // Service extras are copied unchanged from the intent that opened this screen; a
            // missing extra is passed on as null.
            goto_gps.putExtra("serviceId", getIntent().getStringExtra("serviceId"));
            goto_gps.putExtra("serviceName_ar", getIntent().getStringExtra("serviceName_ar"));
            goto_gps.putExtra("serviceName_en", getIntent().getStringExtra("serviceName_en"));
            goto_gps.putExtra("serviceImage", getIntent().getStringExtra("serviceImage"));
            // Only the first checked region is forwarded. For example, with regions A, B and C
            // where B and C are checked, MapsActivity receives B's id and names.
            goto_gps.putExtra("regionID", regionID.get(0));
            goto_gps.putExtra("regionName_ar", regionName_ar.get(0));
            goto_gps.putExtra("regionName_en", regionName_en.get(0));
            startActivity(goto_gps);
            // Forward navigation uses the non-back animation pair in right-to-left layouts and the
            // _back pair otherwise. onBackPressed and the up arrow use the opposite pairing.
            if (config.getLayoutDirection() == LayoutDirection.RTL) {
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            } else {
                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration config = getResources().getConfiguration();
        // The toolbar up arrow behaves like back: the screen finishes and the back animation for
        // the current layout direction plays.
        if (item.getItemId() == android.R.id.home) {
            finish();
            if (config.getLayoutDirection() == LayoutDirection.RTL) {
                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            } else {
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the screen, so the transition set afterwards applies to
        // that finish.
        super.onBackPressed();
        Configuration config = getResources().getConfiguration();

        if (config.getLayoutDirection() == LayoutDirection.RTL) {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        } else {
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    /**
     * The only place pd is shown or dismissed; fillData calls it around the query.
     */
    private void showProgress(boolean show) {
        if (show) {
            pd.show();
        } else {
            pd.dismiss();
        }
    }
}
