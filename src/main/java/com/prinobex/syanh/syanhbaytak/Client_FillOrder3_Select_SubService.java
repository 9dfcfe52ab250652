/*
 * Lets the client pick one or more sub-services of the service chosen earlier. It queries the
 * Firestore "subservices" collection for documents whose serviceId equals this screen's serviceId
 * extra, and lists them through ListAdapterServices. On save, it forwards every checked
 * sub-service's id and names, plus all extras it received, to Client_FillOrder4_WriteDesc.
 * fillData fills the shared services list and rebuilds serviceAdapter, which showResult later
 * reads for the checked flags. Offline state or a Firestore network error hides the list area and
 * shows the l_network panel, whose retry button clears the list and loads again. Forward and back
 * slide animations depend on layout direction.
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

public class Client_FillOrder3_Select_SubService extends AppCompatActivity {

    /**
     * Found by the same id as save_services, so both fields refer to one button.
     */
    Button b;
    ListView lv, lvMain;
    LinearLayout linear;
    Button save_services;
    LinearLayout l_network, base;
    /**
     * Replaced after each row that fillData adds. showResult reads the checked items from
     * whichever instance is current.
     */
    ListAdapterServices serviceAdapter;
    /**
     * Backing list for serviceAdapter. fillData only appends to it, so a reload must start from a
     * new empty list, as retry does.
     */
    ArrayList<ItemService> services;
    Button retry;
    /**
     * Loading indicator, toggled through showProgress around the Firestore query.
     */
    TransparentProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client__fill_order3__select__sub_service);

        b = (Button) findViewById(R.id.save_services);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResult();
            }
        });

        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        services = new ArrayList<ItemService>();

        linear = findViewById(R.id.linear);
        lvMain = (ListView) findViewById(R.id.lvMain);
        save_services = (Button) findViewById(R.id.save_services);
        base = findViewById(R.id.base);
        // Setting a listener again on the same button replaces the one set through b. Both call
        // showResult, so the click does the same thing.
        save_services.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResult();
            }
        });
        // Bound to the empty list at first, so the ListView has an adapter before any data
        // arrives.
        serviceAdapter = new ListAdapterServices(this,services);
        lvMain.setAdapter(serviceAdapter);

        l_network = findViewById(R.id.l_network);
        retry = findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh list and adapter clear the rows already shown; otherwise loading again
                // would append to them.
                services = new ArrayList<ItemService>();
                serviceAdapter = new ListAdapterServices(Client_FillOrder3_Select_SubService.this, services);
                lvMain.setAdapter(serviceAdapter);
                fillData();
            }
        });
        // Initial load; its rows arrive later through the Firestore callback.
        fillData();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration config = getResources().getConfiguration();
        // The up arrow finishes the screen and plays the same back animation as onBackPressed for
        // the current layout direction.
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
        // super.onBackPressed finishes the screen, and the transition set after it applies to that
        // finish. Right-to-left layouts get the _back pair here, the pair showResult uses for
        // left-to-right.
        super.onBackPressed();
        Configuration config = getResources().getConfiguration();

        if (config.getLayoutDirection() == LayoutDirection.RTL) {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        } else {
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    /**
     * The only entry point for showing or hiding pd.
     */
    private void showProgress(boolean show) {
        if (show) {
            pd.show();
        } else {
            pd.dismiss();
        }
    }

    /**
     * True only for an active network that reports connected; no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    void fillData(){
        // Switches back to the list area first, so a retry that reaches the network does not leave
        // the offline panel up.
        l_network.setVisibility(View.INVISIBLE);
        base.setVisibility(View.VISIBLE);
        if (!isNetworkAvailable(Client_FillOrder3_Select_SubService.this)){
            l_network.setVisibility(View.VISIBLE);
            base.setVisibility(View.INVISIBLE);
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        }
        else{
            showProgress(true);
            // Only sub-services of the service passed in the serviceId extra are fetched, in the
            // order Firestore returns them.
            FirebaseFirestore.getInstance().collection("subservices")
                    .whereEqualTo("serviceId", getIntent().getStringExtra("serviceId"))
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // Closed before the outcome is checked, so it never stays up whatever
                            // the result.
                            showProgress(false);
                            if (task.isSuccessful()){
                                if (task.getResult().isEmpty()){
                                    Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                }
                                else{
                                    for (DocumentSnapshot ds: task.getResult()){
                                        // Each sub-service starts unchecked; its two names and its
                                        // image are converted to strings.
                                        services.add(new ItemService(
                                                ds.getId(),
                                                ds.get("subServiceName_ar").toString(),
                                                ds.get("subServiceName_en").toString(),
                                                ds.get("subServiceImage").toString(),
                                                false
                                        ));
                                        // Rebuilt and rebound for every added document. After the
                                        // loop, the last adapter shows all rows.
                                        serviceAdapter = new ListAdapterServices(Client_FillOrder3_Select_SubService.this, services);
                                        lvMain.setAdapter(serviceAdapter);
                                    }
                                }
                            }
                            else{
                                try{
                                    // Rethrown to sort the failure. A FirebaseNetworkException
                                    // switches to the offline panel with retry, while any other
                                    // error only shows a generic message and keeps the list area.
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
     * Walks the current adapter's list in order. Each checked item adds one entry to each of the
     * id and name lists, so index i in all three lists refers to the same sub-service.
     */
    public void showResult() {
        ArrayList<ItemService> subservices = new ArrayList<>();
        ArrayList<String> subservicesID = new ArrayList<>();
        ArrayList<String> subservicesName_ar = new ArrayList<>();
        ArrayList<String> subservicesName_en = new ArrayList<>();

        List<ItemService> stList = serviceAdapter.getServices();

        for (int i = 0; i < stList.size(); i++) {
            ItemService singleService = stList.get(i);
            // For example, with four items where items 1 and 3 are checked, the id list becomes
            // [id1, id3], and both name lists follow the same order.
            if (singleService.check) {

                subservices.add(new ItemService(singleService.getServiceId(), singleService.getServiceName_ar(), singleService.getServiceName_en(),
                        singleService.getServiceImage(), singleService.isCheck()));

                subservicesID.add(singleService.getServiceId());
                subservicesName_ar.add(singleService.getServiceName_ar());
                subservicesName_en.add(singleService.getServiceName_en());
            }
        }

        // The copied ItemService list is used only to detect that nothing is checked. In that case
        // the screen stays and shows a prompt.
        if (subservices.isEmpty()){
            Snackbar.make(linear, getString(R.string.error_select_services), Snackbar.LENGTH_LONG).show();
        }
        else {
            Configuration config = getResources().getConfiguration();
            Intent goto_desc = new Intent(this, Client_FillOrder4_WriteDesc.class); //open write description activity
            // All earlier choices are copied through unchanged from this screen's own intent,
            // including the region and the finalLat, finalLng and finalLocation extras. Any extra
            // this screen did not receive is passed on as null.
            goto_desc.putExtra("serviceName_ar", getIntent().getStringExtra("serviceName_ar"));
            goto_desc.putExtra("serviceName_en", getIntent().getStringExtra("serviceName_en"));
            goto_desc.putExtra("regionName_ar", getIntent().getStringExtra("regionName_ar"));
            goto_desc.putExtra("regionName_en", getIntent().getStringExtra("regionName_en"));
            goto_desc.putExtra("serviceId", getIntent().getStringExtra("serviceId"));
            goto_desc.putExtra("regionID", getIntent().getStringExtra("regionID"));
            goto_desc.putExtra("serviceImage", getIntent().getStringExtra("serviceImage"));
            // Sub-service ids and both name lists go as string array lists, unlike the region,
            // which is passed as single strings.
            goto_desc.putStringArrayListExtra("result_subservices_ids", subservicesID);
            goto_desc.putStringArrayListExtra("result_subservices_names_ar", subservicesName_ar);
            goto_desc.putStringArrayListExtra("result_subservices_names_en", subservicesName_en);
            goto_desc.putExtra("finalLat", getIntent().getStringExtra("finalLat"));
            goto_desc.putExtra("finalLng", getIntent().getStringExtra("finalLng"));
            goto_desc.putExtra("finalLocation", getIntent().getStringExtra("finalLocation"));

            startActivity(goto_desc);
            // Forward navigation uses the non-back pair in right-to-left layouts and the _back
            // pair otherwise, the mirror of the choice in onBackPressed.
            if (config.getLayoutDirection() == LayoutDirection.RTL) {
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            } else {
                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            }
        }
    }
}
