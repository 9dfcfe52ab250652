/*
 * Shows one order, looked up by the "order_num" intent extra, and lets the user move on to either
 * viewing or sending offers for it, depending on the "sendoffer" extra. onCreate binds the views
 * and starts load_data. load_data chains Firestore reads: the order document fills the text fields
 * and the lat/lon fields, then its linked sub-service records are fetched and their names appended
 * one per line. The map is requested only after lat/lon are set, so onMapReady can read them to
 * place a marker. The progress dialog is shared across these callbacks, and onStart loads a banner
 * ad with its own close button.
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
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Locale;

/**
 * Implements OnMapReadyCallback so that mapFragment.getMapAsync(this) in load_data delivers the
 * map to onMapReady.
 */
public class SP_Order_Details extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Set in onCreate to entry 0 or 1 of the order_status_sp_offer array, chosen by the
     * "sendoffer" extra.
     */
    TextView orderstatus;

    TextView time, serviceName, orderNum;
    ImageView icon;
    Button offer;
    private FirebaseAuth mAuth;
    TextView orderDesc, OrderTime, region, location, clientPhone, service_Type, close_ad;
    LinearLayout linear, type_l1;
    /**
     * One dialog shared by every step of load_data; whichever callback finishes or fails dismisses
     * it through showProgress(false).
     */
    TransparentProgressDialog pd;
    /**
     * Stays null until onMapReady runs, which happens only after an order loads; the map-type
     * button checks for this.
     */
    private GoogleMap mMap;
    SupportMapFragment mapFragment;
    ImageView mapType;
    /**
     * Coordinates copied as strings from the order's finalLat/finalLng fields; onMapReady treats
     * an empty value as "no position" and skips the marker.
     */
    String lat = "", lon = "";
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp__order__details);
        orderstatus = findViewById(R.id.orderstatus);
        // getMapAsync is deliberately not called here; load_data calls it once the coordinates are
        // known.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapType = findViewById(R.id.type);
        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map is only available once the order has been loaded
                if (mMap == null) {
                    return;
                }
                // Flips between hybrid and normal on each tap and swaps the button image so it
                // changes with the current type.
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapType.setImageResource(R.drawable.icon_sat);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mapType.setImageResource(R.drawable.icon_hyb);
                }
            }
        });
        icon = (ImageView) findViewById(R.id.icon);
        time = (TextView) findViewById(R.id.time);
        serviceName = (TextView) findViewById(R.id.servicename);
        orderNum = (TextView) findViewById(R.id.ordernum);
        orderDesc = (TextView) findViewById(R.id.text_desc_value);
        OrderTime = (TextView) findViewById(R.id.text_time_value);
        region = (TextView) findViewById(R.id.text_region_value);
        location = (TextView) findViewById(R.id.text_location_value);
        service_Type = (TextView) findViewById(R.id.text_subservice_value);
        clientPhone = (TextView) findViewById(R.id.text_pone_value);
        offer = findViewById(R.id.send_offer);
        linear = (LinearLayout) findViewById(R.id.linear);
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        mAuth = FirebaseAuth.getInstance();
        type_l1 = findViewById(R.id.ll);
        // Passed unchanged to the Firestore whereEqualTo filter, so it must match an order's
        // stored orderNum exactly.
        final String order_num = getIntent().getStringExtra("order_num");
        load_data(order_num);
        // The caller must supply this extra, because equals is called on it directly; only the
        // exact string "yes" selects the "show offers" mode, and any other value selects "send
        // offer".
        final String sendoffer = getIntent().getStringExtra("sendoffer");
        // The array needs at least two entries: index 0 labels the "yes" mode and index 1 the
        // other mode.
        final String[] ordersStatus = getResources().getStringArray(R.array.order_status_sp_offer);
        if (sendoffer.equals("yes")) {
            offer.setText(getResources().getString(R.string.show_offer_sp));
            orderstatus.setText(ordersStatus[0]);
        } else {
            offer.setText(getResources().getString(R.string.send_offer_sp));
            orderstatus.setText(ordersStatus[1]);
        }
        offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the same captured sendoffer value as above, so the button label and its
                // target screen always agree.
                if (sendoffer.equals("yes")) {
                    Configuration configuration = getResources().getConfiguration();
                    Intent i = new Intent(SP_Order_Details.this, Sp_ShowOffers.class);
                    i.putExtra("order_num", getIntent().getStringExtra("order_num"));
                    // The offers screen also gets the sendoffer and order_time extras, copied
                    // straight from this activity's own intent.
                    i.putExtra("sendoffer", getIntent().getStringExtra("sendoffer"));
                    i.putExtra("order_time", getIntent().getStringExtra("order_time"));

                    startActivity(i);
                    // Forward navigation uses left_to_right in RTL and the *_back pair in LTR, the
                    // reverse of the pairs used when leaving in onOptionsItemSelected and
                    // onBackPressed, so opening and closing slide in opposite directions.
                    if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    } else
                        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                } else {
                    Configuration configuration = getResources().getConfiguration();
                    // The send-offer screen receives only the order number and order time, not the
                    // sendoffer flag.
                    Intent i = new Intent(SP_Order_Details.this, ServiceProvider_Send_Offer.class);
                    i.putExtra("order_num", order_num);
                    i.putExtra("order_time", getIntent().getStringExtra("order_time"));

                    startActivity(i);
                    if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    } else
                        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Configuration configuration = this.getResources().getConfiguration();
        int id = item.getItemId();
        // The toolbar's up arrow behaves like back: it finishes the activity and plays the same
        // RTL-aware exit animation.
        if (id == android.R.id.home) {
            finish();
            if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            } else
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // overridePendingTransition after finishing replaces the default exit animation with the
        // direction-matched pair.
        super.onBackPressed();

        Configuration configuration = this.getResources().getConfiguration();
        if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        } else
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

    }

    /**
     * Single switch point for the shared dialog, so every branch of load_data hides it the same
     * way.
     */
    private void showProgress(boolean b) {
        if (b)
            pd.show();
        else
            pd.dismiss();
    }

    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network yields false.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Three levels of asynchronous reads: the order by orderNum, then its rows in
     * order_subServices, then one subservices document per row. Each level starts inside the
     * previous level's success callback.
     */
    void load_data(final String order_num) {
        // This method expects a signed-in user, since the current user is dereferenced here before
        // anything else.
        mAuth.getCurrentUser().getUid();
        // When offline, only a snackbar appears; the progress dialog is never shown and nothing is
        // retried.
        if (!isNetworkAvailable(SP_Order_Details.this))
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        else {
            showProgress(true);
            FirebaseFirestore.getInstance()
                    .collection("orders")
                    .whereEqualTo("orderNum", order_num)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // If several orders share the same orderNum, only the first document
                            // returned is displayed.
                            if (task.isSuccessful()) {
                                QuerySnapshot querySnapshot = task.getResult();
                                if (querySnapshot.isEmpty()) {
                                    showProgress(false);
                                    Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                } else {
                                    DocumentSnapshot documentSnapshot = querySnapshot.getDocuments().get(0);
                                    // Loads the service image with the application context; if the
                                    // load fails, icon_error_servce1 is shown instead.
                                    Glide.with(getApplicationContext()).load(documentSnapshot.get("serviceImage").toString()).error(R.drawable.icon_error_servce1).into(icon);
                                    final String[] times = getResources().getStringArray(R.array.array_times);
                                    // prefTime_pos is stored as a position in array_times; for
                                    // example, a stored 2 parses to index 2 and shows the third
                                    // time label.
                                    String SelectedTime = times[Integer.parseInt(documentSnapshot.get("prefTime_pos").toString())];
                                    OrderTime.setText(SelectedTime);
                                    orderNum.setText(order_num);
                                    orderDesc.setText(documentSnapshot.get("orderDesc").toString());
                                    time.setText(documentSnapshot.get("orderTime").toString());
                                    // Both values are kept as strings here and only parsed to
                                    // double in onMapReady.
                                    lat = documentSnapshot.get("finalLat").toString();
                                    lon = documentSnapshot.get("finalLng").toString();
                                    // Requested only after lat and lon are assigned, so onMapReady
                                    // always sees this order's coordinates.
                                    mapFragment.getMapAsync(SP_Order_Details.this);
                                    // Region and service names come from the _ar fields when the
                                    // layout is right-to-left, and from the _en fields otherwise.
                                    if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                        region.setText(documentSnapshot.get("regionName_ar").toString());
                                        serviceName.setText(documentSnapshot.get("serviceName_ar").toString());
                                    } else {
                                        region.setText(documentSnapshot.get("regionName_en").toString());
                                        serviceName.setText(documentSnapshot.get("serviceName_en").toString());
                                    }

                                    location.setText(documentSnapshot.get("finalLocation").toString());

                                    // The progress dialog stays visible across this second query
                                    // and is dismissed only by one of its callbacks.
                                    FirebaseFirestore.getInstance()
                                            .collection("order_subServices")
                                            .whereEqualTo("orderNum", order_num)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        QuerySnapshot querySnapshot1 = task.getResult();
                                                        // An order with no linked sub-services hides the
                                                        // sub-service row entirely.
                                                        if (querySnapshot1.isEmpty()) {
                                                            showProgress(false);
                                                            type_l1.setVisibility(View.GONE);
                                                        } else {

                                                            // Starts one independent document read per link row;
                                                            // the reads run in parallel, so their callbacks can
                                                            // complete in any order.
                                                            for (DocumentSnapshot documentSnapshot1 : querySnapshot1) {

                                                                FirebaseFirestore.getInstance()
                                                                        .collection("subservices")
                                                                        .document(documentSnapshot1.get("subServiceId").toString())
                                                                        .get()
                                                                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                                // Runs on the first completed read, so with several
                                                                                // sub-services the dialog closes before the
                                                                                // remaining names arrive.
                                                                                showProgress(false);
                                                                                if (task.isSuccessful()) {
                                                                                    DocumentSnapshot documentSnapshot = task.getResult();
                                                                                    // A link pointing to a missing subservices document
                                                                                    // adds nothing to the list.
                                                                                    if (!documentSnapshot.exists()) {
                                                                                        showProgress(false);
                                                                                    } else {
                                                                                        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                                                            // The first name sets the text, and each later name
                                                                                            // is appended after a newline; for example, names A
                                                                                            // then B give "A\nB". The order depends on which
                                                                                            // read finishes first.
                                                                                            if (service_Type.getText().equals("")) {
                                                                                                service_Type.setText(documentSnapshot.get("subServiceName_ar").toString());
                                                                                            } else {
                                                                                                service_Type.setText(service_Type.getText() + "\n" + documentSnapshot.get("subServiceName_ar").toString());
                                                                                            }

                                                                                        } else {
                                                                                            if (service_Type.getText().equals(""))
                                                                                                service_Type.setText(documentSnapshot.get("subServiceName_en").toString());
                                                                                            else {
                                                                                                service_Type.setText(service_Type.getText() + "\n" + documentSnapshot.get("subServiceName_en").toString());

                                                                                            }

                                                                                        }

                                                                                    }
                                                                                } else {
                                                                                    showProgress(false);
                                                                                    // Rethrows the task's failure so the catch clauses
                                                                                    // can tell a network error apart from any other
                                                                                    // error and pick the matching message.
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
                                                        showProgress(false);
                                                        try {
                                                            // Same failure handling as the innermost read: a
                                                            // network error gets the network message, and
                                                            // anything else gets register_error.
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
                                showProgress(false);
                                try {
                                    // A failure of the first orders query ends the chain here,
                                    // after the dialog is hidden.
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
     * Stores the map for the type button, resets it to normal, places a marker titled client_loc
     * at the order position, and centres on it when coordinates are present.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        if (!lat.equals("") && !lon.equals("")) {
            // Double.parseDouble expects the stored fields to hold decimal numbers, for example
            // "24.7" and "46.6".
            mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon))).title(getResources().getString(R.string.client_loc)));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon))));
        }
        // The zoom to level 16 is applied even when no marker was placed, leaving the camera at
        // its default centre.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(16));
    }


    /**
     * Returns the "My_Lang" value saved in the private "settings" preferences, falling back to the
     * device's default language code, for example "en", when none is stored.
     */
    public String getLocal() {
        final String defLanguage = Locale.getDefault().getLanguage();
        SharedPreferences shrdpref4 = getSharedPreferences("settings", Activity.MODE_PRIVATE);
        String Locallanguage = shrdpref4.getString("My_Lang", defLanguage);
        return Locallanguage;
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so a banner the user closed becomes visible and is requested again
        // the next time the activity returns to the foreground.
        adView = findViewById(R.id.adView);
        close_ad = findViewById(R.id.close_ad);
        // The close button stays hidden until onAdLoaded, so it only appears once there is a
        // loaded ad to dismiss.
        close_ad.setVisibility(View.INVISIBLE);
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        close_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides both the banner and its close button; they stay hidden only until the next
                // onStart.
                adView.setVisibility(View.INVISIBLE);
                close_ad.setVisibility(View.INVISIBLE);
            }
        });

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The only listener callback with behaviour; the remaining overrides leave the
                // banner state unchanged.
                close_ad.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });

    }
}
