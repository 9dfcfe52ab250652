/*
 * Shows one client order and lets the client cancel it or open its offers. The order number and
 * status come from the launching intent. load_data reads the order from the Firestore "orders"
 * collection, fills the views and loads the service image, then fetches the linked sub-service
 * names through "order_subServices" and "subservices". It stores the coordinates in lat/lon before
 * requesting the map, so onMapReady can place the pin. Arabic fields are shown in a right-to-left
 * layout and English fields otherwise, and screen transitions are mirrored to match.
 */
package com.prinobex.syanh.syanhbaytak;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.util.Locale;

/**
 * The activity is its own map callback, so the getMapAsync call in load_data hands the map back to
 * onMapReady on this same instance.
 */
public class Client_Order_Details extends AppCompatActivity implements OnMapReadyCallback{
    TextView serviceName, orderDesc,orderNum , service_Type,time,region,location,OrderTime , orderstatus;
    LinearLayout linear , type_l1 ;
    ImageView icon;
    Button offer , but_show_offers ;
    /**
     * Shown and dismissed only through showProgress, around the Firestore reads and the cancel
     * write.
     */
    TransparentProgressDialog pd;
    /**
     * The named "secondary" Firebase app backs only the auth instance; every Firestore call below
     * uses the default instance.
     */
    FirebaseApp app;
    private FirebaseAuth mAuth;
    Button but_cancel_order ;
    /**
     * Empty until load_data copies the order's coordinates; onMapReady adds a marker only when
     * both are non-empty.
     */
    String lat ="", lon= "";
    /**
     * Stays null until onMapReady runs, which happens only after an order has loaded.
     */
    private GoogleMap mMap;
    SupportMapFragment mapFragment;
    ImageView mapType ;
    /**
     * Taken from the intent and shown as passed; it is not re-read from Firestore.
     */
    String status ;
    AdView adView;
    TextView close_ad ;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client__order__details);
        orderstatus = findViewById(R.id.orderstatus);
        // The fragment is kept so the map can be requested later, once the coordinates are known.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        mapType=findViewById(R.id.type);
        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the map is only available once the order data has loaded
                if (mMap == null) {
                    return;
                }
                // Toggles between two styles: hybrid switches to normal, and any other type,
                // including the initial normal, switches to hybrid. The icon is swapped to show
                // the other choice.
                if(mMap.getMapType()== GoogleMap.MAP_TYPE_HYBRID) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapType.setImageResource(R.drawable.icon_sat);
                }
                else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mapType.setImageResource(R.drawable.icon_hyb);


                }

            }
        });
        // Text views are filled in two stages: the status now from the intent, the rest
        // asynchronously from Firestore.
        status = getIntent().getStringExtra("status");
        orderstatus.setText(status);

        icon = findViewById(R.id.icon);
        time = findViewById(R.id.time);
        serviceName = findViewById(R.id.servicename);
        orderNum = findViewById(R.id.ordernum);
        orderDesc = findViewById(R.id.text_desc_value);
        OrderTime = findViewById(R.id.text_time_value);
        region = findViewById(R.id.text_region_value);
        location = findViewById(R.id.text_location_value);
        service_Type = findViewById(R.id.text_subservice_value);
        offer = findViewById(R.id.send_offer);
        linear = findViewById(R.id.linear);
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        app = FirebaseApp.getInstance("secondary");
        mAuth = FirebaseAuth.getInstance(app);
        type_l1 = findViewById(R.id.ll);
        // Final so the click listeners below can capture it; the same number drives the load, the
        // cancel and the offers screen.
        final String order_num = getIntent().getStringExtra("order_num");
        // Returns at once; the views fill in later from Firestore completion callbacks, while the
        // buttons below are already usable.
        load_data(order_num);
        but_cancel_order = findViewById(R.id.cancel_order);
        but_show_offers = findViewById(R.id.show_offers);
        but_cancel_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling needs a Yes in this dialog; No or tapping outside only closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(Client_Order_Details.this);
                builder.setMessage(R.string.ques_confirm_cancel);
                builder.setTitle("");
                builder.setCancelable(true );
                builder.setPositiveButton(
                        getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The dialog is dismissed before the write starts, so the progress
                                // dialog shown by cancel_order_method is not stacked under it.
                                cancel_order_method(order_num);
                            }
                        });
                builder.setNegativeButton(
                        getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();

            }
        });
        but_show_offers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration confi = getResources().getConfiguration();

                // The offers screen gets only the order number and loads its own data.
                Intent in = new Intent(Client_Order_Details.this , Client_Main_MyOrders_Tab_New_ShowOffers.class);
                in.putExtra("order_num" , order_num);
                startActivity(in);
                // Forward navigation uses the plain animations in RTL and the _back pair in LTR;
                // back navigation below uses the opposite pairing, so slides follow the reading
                // direction.
                if (confi.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    //rtl settings
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

                } else {
                    //ltr settings
                    overridePendingTransition(R.anim.left_to_right_back,R.anim.right_to_left_back);

                }
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is hidden and the Up arrow shown; its tap arrives as android.R.id.home in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration confi = getResources().getConfiguration();

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // finish is called first, and overridePendingTransition right after it replaces
                // the default exit animation.
                finish();
                if (confi.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    //rtl settings
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);

                } else {
                    //ltr settings
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

                }
                return true;
        }
        // Any item other than Home falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // super finishes the activity first; the transition set afterwards then applies to that
        // exit.
        super.onBackPressed();
        Configuration confi = getResources().getConfiguration();
        if (confi.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            //rtl settings
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);

        } else {
            //ltr settings
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

        }
    }
    /**
     * Wraps the shared progress dialog so each callback can hide it with a single call.
     */
    private void showProgress(boolean show) {
        if (show) {
            pd.show();
        } else {
            pd.dismiss();
        }
    }
    /**
     * Checks only that an active network reports itself as connected; this does not prove
     * Firestore is reachable, so request failures are still handled in each error branch.
     */
    public static boolean isNetworkAvailable(Context con) {
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
    /**
     * Runs three nested reads: the order by its orderNum field, then its link rows in
     * order_subServices, then one subservices document per link. Each read starts only inside the
     * success branch of the one before it.
     */
    void load_data(final String order_num){
        mAuth.getCurrentUser().getUid();
        // When offline, only a snackbar is shown; there is no retry, and the views keep their
        // layout defaults.
        if (!isNetworkAvailable(this))
        {
            Snackbar.make(linear,getString(R.string.error_network),Snackbar.LENGTH_LONG).show();
        }
        else {
            showProgress(true);

            // The order is matched on its orderNum field rather than its document id; if several
            // documents match, only the first returned is used.
            FirebaseFirestore.getInstance().collection("orders")
                    .whereEqualTo("orderNum", order_num)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                QuerySnapshot document = task.getResult();
                                // With no match, the progress dialog is hidden and no_data is
                                // shown; no map or sub-service request is made.
                                if (document.isEmpty()) {
                                    showProgress(false);
                                    Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                }

                                else {
                                    DocumentSnapshot doc = document.getDocuments().get(0);

                                   // Loaded with the application context; the error drawable
                                   // replaces a failed image load.
                                   Glide.with(getApplicationContext()).load(doc.get("serviceImage").toString())
                                            .error(R.drawable.icon_error_servce1).into(icon);

                                    String[] strings = getResources().getStringArray(R.array.array_times);

                                    // prefTime_pos holds an integer index, stored so that its
                                    // string form parses, into the array_times resource. For
                                    // example, a stored 2 becomes "2", then 2, then strings[2]. It
                                    // must lie within the array's bounds.
                                    String item = strings[Integer.parseInt(doc.get("prefTime_pos").toString())];
                                    OrderTime.setText(item);
                                    orderNum.setText(order_num);
                                    orderDesc.setText(doc.get("orderDesc").toString());
                                    time.setText(doc.get("orderTime").toString());
                                    // Both values are assigned before getMapAsync, because
                                    // onMapReady reads these fields when it runs.
                                    lat=doc.get("finalLat").toString();
                                    lon=doc.get("finalLng").toString();
                                    mapFragment.getMapAsync(Client_Order_Details.this);
                                    Configuration confi = getResources().getConfiguration();

                                    // The layout direction picks the language: the _ar name fields
                                    // in RTL and the _en fields otherwise. The same test appears
                                    // for the sub-service names below.
                                    if (confi.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                        //rtl code
                                        region.setText(doc.get("regionName_ar").toString());
                                        serviceName.setText(doc.get("serviceName_ar").toString());

                                    } else {
                                        //ltr code
                                        region.setText(doc.get("regionName_en").toString());
                                        serviceName.setText(doc.get("serviceName_en").toString());

                                    }
                                    location.setText(doc.get("finalLocation").toString());
                                    // The second query starts only after the order fields are set,
                                    // and the progress dialog stays up while it runs.
                                    FirebaseFirestore.getInstance().collection("order_subServices")
                                            .whereEqualTo("orderNum", order_num)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        QuerySnapshot document = task.getResult();
                                                        // An order with no sub-services hides the whole
                                                        // type_l1 section and ends the progress here.
                                                        if (document.isEmpty()) {
                                                            showProgress(false);
                                                            type_l1.setVisibility(View.GONE);

                                                        }
                                                        else {
                                                            // One document read per link row. The reads run
                                                            // concurrently and may complete in any order, so the
                                                            // names are appended in completion order, not query
                                                            // order.
                                                            for(DocumentSnapshot doc: document){
                                                                FirebaseFirestore.getInstance().collection("subservices")
                                                                        .document(doc.get("subServiceId").toString())
                                                                        .get()
                                                                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                                // The first sub-service read to complete hides the
                                                                                // progress dialog; later completions call dismiss
                                                                                // again.
                                                                                showProgress(false);


                                                                                if (task.isSuccessful()) {
                                                                                    DocumentSnapshot document = task.getResult();
                                                                                    // A link to a missing subservices document is
                                                                                    // skipped, and no name is added for it.
                                                                                    if (!document.exists()) {
                                                                                        showProgress(false);

                                                                                    }
                                                                                    else {
                                                                                        Configuration confi = getResources().getConfiguration();

                                                                                        if (confi.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                                                            //rtl code
                                                                                            if(service_Type.getText().equals("")){
                                                                                                service_Type.setText(document.get("subServiceName_ar").toString());

                                                                                            }
                                                                                            else {
                                                                                                service_Type.setText(service_Type.getText() + "\n" + document.get("subServiceName_ar").toString());

                                                                                            }

                                                                                        } else {
                                                                                            //ltr code

                                                                                            if(service_Type.getText().equals("")){
                                                                                                service_Type.setText(document.get("subServiceName_en").toString());

                                                                                            }
                                                                                            else {
                                                                                                service_Type.setText(service_Type.getText() + "\n" + document.get("subServiceName_en").toString());

                                                                                            }
                                                                                        }

                                                                                    }

                                                                                } else {
                                                                                    showProgress(false);

                                                                                    // Rethrowing the task's exception lets the catch
                                                                                    // clauses pick the message by type: a Firebase
                                                                                    // network failure shows error_network, and any other
                                                                                    // exception shows register_error.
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
                                                    } else {
                                                        // A failed link query ends the load; the order
                                                        // fields set above stay on screen.
                                                        showProgress(false);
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
                            } else {
                                // A failed order query hides the progress dialog and shows the
                                // message picked by the exception type, as in the inner handlers.
                                showProgress(false);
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
     * Runs after load_data has requested the map, so lat and lon already hold the loaded values.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The marker and camera move happen only when both coordinates are non-empty; each string
        // must parse as a double.
        if(!lat.equals("")&& !lon.equals("")) {

            mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(lat),Double.parseDouble(lon)))
                    .title(getResources().getString(R.string.client_loc)));

            mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(lat),Double.parseDouble(lon))));
        }
        // The zoom to level 16 is applied even when no marker was placed, so it zooms wherever the
        // camera already is.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(16));



    }
    /**
     * Sets the order's status position to "3" in a one-write batch, then on success shows a dialog
     * that leads to Client_Main.
     */
    void cancel_order_method(String orderNum){
        if (!isNetworkAvailable(this))
        {
            Snackbar.make(linear,getString(R.string.error_network),Snackbar.LENGTH_LONG).show();
        }
        else {

            showProgress(true);
            WriteBatch batch = FirebaseFirestore.getInstance().batch();
            // The order document is addressed by id using the order number, unlike load_data,
            // which matches on the orderNum field.
            DocumentReference orderRef = FirebaseFirestore.getInstance().collection("orders").document(orderNum);
            // The status is written as the string "3", not as a number.
            batch.update(orderRef, "orderStatus_pos", "3");

            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // The progress dialog is hidden on every outcome before the result is checked.
                    showProgress(false);
                    if (task.isSuccessful()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Client_Order_Details.this);
                        builder.setMessage(R.string.ok_cancel);
                        builder.setTitle("");
                        // Not cancelable, so the only way out is the button, which opens
                        // Client_Main.
                        builder.setCancelable(false );
                        builder.setPositiveButton(
                                getString(R.string.forgot_pass_message),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // Client_Main is started without calling finish, so this
                                        // activity remains on the back stack.
                                        Intent in = new Intent(Client_Order_Details.this , Client_Main.class);
                                        startActivity(in);
                                        Configuration confi = getResources().getConfiguration();

                                        if (confi.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                            //rtl settings
                                            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

                                        } else {
                                            //ltr settings
                                            overridePendingTransition(R.anim.left_to_right_back,R.anim.right_to_left_back);

                                        }
                                    }
                                });
                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    }

                    else {
                        showProgress(false);
                        // Same type-based message choice as in load_data: error_network for
                        // network failures and register_error for everything else.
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
     * Returns the language saved under "My_Lang" in the private "settings" preferences, falling
     * back to the device locale's language. For example, with nothing saved on an English device
     * it returns "en".
     */
    public String getLocal(){
        Locale current_locale = Locale.getDefault();
        String lang = current_locale.getLanguage();
        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        String String_Local_From_SP = (sp.getString("My_Lang", lang));
        return String_Local_From_SP;
    }
    /**
     * Runs on every start, so each return to this screen requests a fresh ad and shows the ad view
     * again, even if it was closed before.
     */
    @Override
    protected void onStart() {
        super.onStart();

        adView=findViewById(R.id.adView);
        close_ad=findViewById(R.id.close_ad);
        // The close control stays hidden until an ad has loaded, so it never appears over an empty
        // banner.
        close_ad.setVisibility(View.INVISIBLE);
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
        close_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides both views for the rest of this visit; the next onStart shows the ad view
                // again and loads a new ad.
                adView.setVisibility(View.INVISIBLE);
                close_ad.setVisibility(View.INVISIBLE);

            }
        });
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The close control appears only here, after a successful load; a failed load
                // leaves it hidden.
                close_ad.setVisibility(View.VISIBLE);

                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
            }
        });

    }
}
