/*
 * Lets the user pick services from the Firestore "services" collection and hands the picked ones
 * back to the calling activity. Service ids passed in under "fill_service_ids" decide which rows
 * start checked when fillData builds ItemService entries from the query result. The shared
 * services list feeds the adapter. The save button calls showResult, which gathers the checked
 * entries from the adapter into parallel id and name lists and finishes with RESULT_OK. Network
 * loss, query failure, an empty collection or an empty selection are each reported in a Snackbar
 * on the root layout.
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

public class ServiceProvider_Register_Services_Choose extends AppCompatActivity {

    // Progress Dialog
    TransparentProgressDialog pd;


    LinearLayout linear;
    ListView lvMain, lv;
    ListAdapterServices serviceAdapter;
    /**
     * Filled by fillData in query order and wrapped by serviceAdapter; its entries carry the check
     * state that showResult reads back through the adapter.
     */
    ArrayList<ItemService> services;

    /**
     * Previously selected service ids from the caller; an id matching no document is simply
     * ignored.
     */
    ArrayList<String> s_ids;

    Button save_services;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_provider__register__services__choose);
        pd = new TransparentProgressDialog(ServiceProvider_Register_Services_Choose.this, R.drawable.icon_f1);
        services = new ArrayList<>();
        // Created up front so the Save button never meets a null adapter, even when loading fails
        // or is still running.
        serviceAdapter = new ListAdapterServices(getApplicationContext(), services);
        linear = (LinearLayout) findViewById(R.id.linear);
        lvMain = (ListView) findViewById(R.id.lvMain);
        save_services = (Button) findViewById(R.id.save_services);
        s_ids = new ArrayList<>();
        Intent intent_filled = getIntent();
        // This overwrites the empty list created two lines above.
        s_ids = intent_filled.getStringArrayListExtra("fill_service_ids");

        // Runs after linear and lvMain are found, since both the offline Snackbar and the result
        // callback use them.
        fillData();
        save_services.setOnClickListener(new View.OnClickListener() {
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
        // Up behaves like Back: the activity finishes and the slide direction follows the layout
        // direction.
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
        // Mirrors the Up handling: super finishes the activity, then the right-to-left or
        // left-to-right animation pair is applied.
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
     * A missing active network yields null, which is reported as unavailable rather than throwing.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Issues one get() on "services" while the progress dialog is shown; the callback runs after
     * the query completes.
     */
    void fillData() {
        if (isNetworkAvailable(getApplicationContext())) {

            showProgress(true);

            final FirebaseFirestore db = FirebaseFirestore.getInstance();
            db.collection("services").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {

                    // Hiding the dialog before any branch keeps it from staying up on failure or
                    // empty results.
                    showProgress(false);
                    if (task.isSuccessful()) {
                        if (task.getResult().isEmpty()) {
                            Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                        } else {
                            for (DocumentSnapshot document : task.getResult()) {
                                boolean fillMatchIds = false;
                                // The whole s_ids list is scanned for every document; e.g. with
                                // s_ids ["x"] and documents x and y, only x is added with its
                                // check flag set.
                                for (int i = 0; i < s_ids.size(); i++) {
                                    if (s_ids.get(i).equals(document.getId())) {
                                        fillMatchIds = true;
                                    }
                                }
                                if (fillMatchIds == true) {
                                    services.add(new ItemService(document.getId(), document.get("serviceName_ar").toString(), document.get("serviceName_en").toString(), document.get("serviceImage").toString(), true));
                                } else {
                                    services.add(new ItemService(document.getId(), document.get("serviceName_ar").toString(), document.get("serviceName_en").toString(), document.get("serviceImage").toString(), false));
                                }
                                // Re-created after every added document; the final binding covers
                                // the full list.
                                serviceAdapter = new ListAdapterServices(getApplicationContext(), services);
                                lvMain.setAdapter(serviceAdapter);

                            }

                        }
                    } else {
                        try {
                            // The stored exception is thrown so it can be matched by class, with
                            // FirebaseNetworkException tried before the general case.
                            throw task.getException();
                        } catch (FirebaseNetworkException e) {
                            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                        }
                    }

                }
            }); // end getting services data

        } // end network connection checking
        else {
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

        }
    }


    /**
     * Walks the adapter's list in display order and copies each checked service's id, Arabic name
     * and English name into matching positions of three lists.
     */
    public void showResult() {
        final ArrayList<ItemService> selectedServices = new ArrayList<>();
        final ArrayList<String> selectedServicesIds = new ArrayList<>();
        final ArrayList<String> selectedServicesNames_ar = new ArrayList<>();
        final ArrayList<String> selectedServicesNames_en = new ArrayList<>();


        ArrayList<ItemService> servicesForSelection = serviceAdapter.getServices();
        for (ItemService serviceItem : servicesForSelection) {
            if (serviceItem.isCheck() == true) {
                selectedServices.add(new ItemService(serviceItem.getServiceId(), serviceItem.getServiceName_ar(), serviceItem.getServiceName_en(), serviceItem.getServiceImage(), serviceItem.isCheck()));
                selectedServicesIds.add(serviceItem.getServiceId());
                selectedServicesNames_ar.add(serviceItem.getServiceName_ar());
                selectedServicesNames_en.add(serviceItem.getServiceName_en());


            }
        }
        // An empty selection only shows error_select_services; the result is not set and the
        // screen stays up.
        if (selectedServices.isEmpty()) {
            Snackbar.make(linear, getString(R.string.error_select_services), Snackbar.LENGTH_LONG).show();

        } else {

            // The result rides on the original launch intent, keeping its extras (including
            // fill_service_ids) next to the three result lists.
            Intent resultIntent = getIntent();
            resultIntent.putStringArrayListExtra("result_services_ids", selectedServicesIds);
            resultIntent.putStringArrayListExtra("result_services_names_ar", selectedServicesNames_ar);
            resultIntent.putStringArrayListExtra("result_services_names_en", selectedServicesNames_en);
            setResult(Activity.RESULT_OK, resultIntent);
            // close this activity
            finish();
        }

    }// end  show fun.


    /**
     * Gives the saved "My_Lang" value from the private "settings" preferences, or the default
     * locale's language code when nothing was saved.
     */
    public String getLocal() {

        String currentLocale = Locale.getDefault().getLanguage();
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        String restoredText = prefs.getString("My_Lang", currentLocale);
        return restoredText;
    }


}
