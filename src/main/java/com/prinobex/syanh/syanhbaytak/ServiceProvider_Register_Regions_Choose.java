/*
 * Shows a list of regions loaded from the Firestore "regions" collection and returns the ones the
 * user ticks to the activity that started this one. onCreate reads already chosen region ids from
 * the launching intent, binds the views and calls fillData, which turns each fetched document into
 * a RegionItem and pre-checks it when its id was passed in. The list adapter wraps the shared
 * regions list. When the save button is tapped, showResult reads the check flags back from the
 * adapter and sends the ids and both name lists back with RESULT_OK. If nothing is ticked, the
 * screen stays open and shows an error instead.
 */
package com.prinobex.syanh.syanhbaytak;

import android.app.Activity;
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
import java.util.Locale;

public class ServiceProvider_Register_Regions_Choose extends AppCompatActivity   {


    // Progress Dialog
    TransparentProgressDialog pd;

    LinearLayout  linear;
    ListView lvMain, lv;

    ListAdapterRegions regionAdapter;
    /**
     * Backing list for regionAdapter, appended in Firestore result order by fillData.
     */
    ArrayList<RegionItem> regions;

    /**
     * Ids of regions chosen earlier, used only to decide which loaded rows start checked; the
     * empty list made in onCreate is replaced by the intent extra.
     */
    ArrayList<String> s_ids;

    Button save_regions;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_provider__register__regions__choose);
        pd = new TransparentProgressDialog(ServiceProvider_Register_Regions_Choose.this, R.drawable.icon_f1);
        regions = new ArrayList<RegionItem>();
        // The adapter exists before any data arrives, so showResult always has an adapter to read
        // even if the Save button is tapped before or without a successful load.
        regionAdapter = new ListAdapterRegions(getApplicationContext(), regions);
        s_ids = new ArrayList<String>();
        Intent intent_filled = getIntent();
        s_ids =  intent_filled.getStringArrayListExtra("fill_region_ids");
        linear = (LinearLayout)findViewById(R.id.linear);

        lvMain = (ListView) findViewById(R.id.lvMain);
        save_regions = (Button)findViewById(R.id.save_regions);
        // Called only after linear and lvMain are bound, because the offline branch shows a
        // Snackbar on linear at once and the query callback sets the adapter on lvMain.
        fillData();
        save_regions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResult();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration configuration = getResources().getConfiguration();
        int id = item.getItemId();
        // The toolbar Up arrow closes the screen like Back; right-to-left layouts get the mirrored
        // "_back" animations.
        if (id == android.R.id.home) {
            finish();
            if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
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
        // The transition is chosen after the super call has started finishing, with the same
        // direction rule as the Up arrow.
        super.onBackPressed();
        Configuration configuration = getResources().getConfiguration();
        if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);

        } else {

            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }


    private void showProgress(boolean b) {
        if (b) {
            pd.show();
        } else {
            pd.dismiss();
        }
    }


    /**
     * Returns false when there is no active network at all (null info); this checks only the
     * device's connection state.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Fetches every document in "regions" once; the progress dialog spans the request, and any
     * outcome ends in a filled list or a Snackbar.
     */
    void fillData() {
        if (isNetworkAvailable(getApplicationContext())) {

            showProgress(true);

            final FirebaseFirestore db = FirebaseFirestore.getInstance();
            db.collection("regions").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {

                    // Dismissed before branching so success, empty and failure results all clear
                    // the dialog.
                    showProgress(false);
                    if (task.isSuccessful()) {
                        if (task.getResult().isEmpty()) {
                            Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();

                        } else {
                            for (DocumentSnapshot document : task.getResult()) {
                                boolean fillMatchIds = false;
                                // A region is pre-checked if its id appears anywhere in s_ids,
                                // e.g. s_ids ["a","c"] with documents a, b, c gives checked,
                                // unchecked, checked.
                                for (int i =0 ; i < s_ids.size() ; i++)
                                {
                                    if  ( s_ids.get(i).equals( document.getId() ) )
                                    {
                                        fillMatchIds = true;
                                    }
                                }
                                if (fillMatchIds == true)
                                {
                                    regions.add(new RegionItem(document.getId() , document.get("regionName_ar").toString(), document.get("regionName_en").toString() , document.get("regionImage").toString() , true  ));
                                }
                                else
                                {
                                    regions.add(new RegionItem(document.getId() , document.get("regionName_ar").toString(), document.get("regionName_en").toString() , document.get("regionImage").toString()  , false  ));

                                }
                                // The adapter is rebuilt and re-bound after each document, so the
                                // list shown after the last pass holds every region.
                                regionAdapter = new ListAdapterRegions(getApplicationContext(), regions);
                                lvMain.setAdapter(regionAdapter);


                            }

                        }
                    } else {
                        try {
                            // Rethrowing the task's exception lets the catch clauses pick the
                            // message by type: network failures get error_network, anything else
                            // register_error.
                            throw task.getException();
                        } catch (FirebaseNetworkException e) {
                            Snackbar.make(linear,  getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                        } catch (Exception e) {
                            Snackbar.make(linear,  getString(R.string.register_error), Snackbar.LENGTH_LONG).show();

                        }
                    }

                }
            }); // end getting regions data

        } // end network connection checking
        else
        {
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

        }



    }


    /**
     * Collects the checked items in adapter order into three parallel lists, so index i of the
     * ids, Arabic names and English names describes the same region.
     */
    public  void showResult(){
        final ArrayList<RegionItem> selectedRegions = new ArrayList<>();
        final ArrayList<String> selectedRegionsIds= new ArrayList<>();
        final ArrayList<String> selectedRegionsNames_ar = new ArrayList<>();
        final ArrayList<String> selectedRegionsNames_en = new ArrayList<>();



        ArrayList<RegionItem> regionsForSelection =  regionAdapter.getRegions();
        for(RegionItem regionItem : regionsForSelection){
            if(regionItem.isCheck() == true) {
                selectedRegions.add(new RegionItem(regionItem.getRegionId(),regionItem.getRegionName_ar(),regionItem.getRegionName_en(),regionItem.getRegionImage(),regionItem.isCheck()));
                selectedRegionsIds.add(regionItem.getRegionId());
                selectedRegionsNames_ar.add(regionItem.getRegionName_ar());
                selectedRegionsNames_en.add(regionItem.getRegionName_en());


            }
        }
        // With no region ticked, no result is set and the activity stays open.
        if (selectedRegions.isEmpty())
        {
            Snackbar.make(linear, getString(R.string.error_select_regions), Snackbar.LENGTH_LONG).show();

        }
        else
        {

            // The launching intent is reused as the result, so any extras it already held, such as
            // fill_region_ids, go back alongside the result lists.
            Intent resultIntent = getIntent();
            resultIntent.putStringArrayListExtra("result_ids",selectedRegionsIds);
            resultIntent.putStringArrayListExtra("result_names_ar",selectedRegionsNames_ar);
            resultIntent.putStringArrayListExtra("result_names_en",selectedRegionsNames_en);
            setResult(Activity.RESULT_OK, resultIntent);
            // close this activity
            finish();
        }

    }// end  show fun.








    /**
     * Returns the language saved under "My_Lang" in the "settings" preferences, falling back to
     * the device's current language code when none is stored.
     */
    public String getLocal() {

        String  currentLocale =  Locale.getDefault().getLanguage();
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        String restoredText = prefs.getString("My_Lang", currentLocale );
        return restoredText ;
    }


}
