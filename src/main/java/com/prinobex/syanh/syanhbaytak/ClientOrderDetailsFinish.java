/*
 * Shows the details of one finished order to the client. It takes the order number and some
 * display values from the launching Intent, looks the order up in Firestore, fills the views,
 * centres a map on the stored coordinates and lists the order's sub-services. Loading runs as a
 * chain of callbacks: the orders query fills the main fields and requests the map, then the
 * order_subServices query starts one subservices lookup per row, and each lookup appends a name.
 * The lat and lon fields carry the coordinates from the query callback to onMapReady. Two buttons
 * open the rating and offer screens, and each navigation picks its slide animations by layout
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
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
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Locale;

/**
 * Implements OnMapReadyCallback so that load_data can pass the activity itself to getMapAsync once
 * the order's coordinates are known.
 */
public class ClientOrderDetailsFinish extends AppCompatActivity implements OnMapReadyCallback {
    SupportMapFragment mapFragment;
    /**
     * Stays null until onMapReady runs, and that only happens after load_data has found the order.
     */
    private GoogleMap mMap;
    ImageView mapType;
    ImageView icon;
    TextView orderNum;
    TextView orderstatus;
    TextView OrderTime;
    TextView orderDesc;
    TextView location;
    TextView time;
    TextView region;
    TextView serviceName;
    TextView service_Type;
    Button offer;
    LinearLayout linear;
    /**
     * One progress dialog shared by every Firestore callback below; any branch may dismiss it.
     */
    TransparentProgressDialog pd;
    /**
     * Row holding the sub-service names; it is hidden when the order has no sub-service rows.
     */
    LinearLayout type_l1;

    /**
     * Read from the Intent extras; vorderNum is the key for both Firestore queries, while vspId
     * and vofferId are only forwarded to the offer screen.
     */
    String vorderNum, vspId, vclientId, vofferId;
    /**
     * Coordinates are kept as strings, and an empty string means none have been loaded yet, so
     * onMapReady skips the marker in that case.
     */
    String lat = "";
    String lon = "";
    Button but_show_offer ,show_eval;
    /**
     * Time, ServiceName and Image are only passed on to the rating screen; status is an index into
     * the order_status array.
     */
    String Time,ServiceName,Image ,status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_order_details_finish);
        orderstatus=findViewById(R.id.orderstatus);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapType = (ImageView) findViewById(R.id.type);
        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the map is only available once the order data has loaded
                if (mMap == null) {
                    return;
                }
                // Each tap flips the map between hybrid and normal and swaps the button image to
                // match.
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
        offer = (Button) findViewById(R.id.send_offer);
        linear = (LinearLayout) findViewById(R.id.linear);

        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);

        type_l1 = (LinearLayout) findViewById(R.id.ll);
        // An extra that was not put into the Intent comes back as null.
        vorderNum = getIntent().getStringExtra("orderNum");
        vspId = getIntent().getStringExtra("spId");
        vclientId = getIntent().getStringExtra("clientId");
        vofferId = getIntent().getStringExtra("offerId");
        Time = getIntent().getStringExtra("Time");
        ServiceName = getIntent().getStringExtra("ServiceName");
        Image = getIntent().getStringExtra("Image");
        status = getIntent().getStringExtra("status");

         String []array=getResources().getStringArray(R.array.order_status);

        // The status extra must be a numeric string within the array's bounds, for example "2"
        // selects array[2]; a non-numeric value throws NumberFormatException and an out-of-range
        // one throws ArrayIndexOutOfBoundsException before anything else is set up.
        String item = array[Integer.parseInt(status.toString())];
        orderstatus.setText(item);


        // Starts the asynchronous load; the views fill in later from callbacks, so the buttons
        // below are wired before any data arrives.
        load_data(vorderNum);
        show_eval=findViewById(R.id.show_eval);
        but_show_offer=findViewById(R.id.show_offer);



        // Compares the same status extra as a string: when it is "3" the evaluation button is
        // hidden and cannot be used.
        if(status.equals("3")){
            show_eval.setVisibility(View.GONE);
        }
        show_eval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent ;
                // The rating screen gets the order number plus the display extras, passed on
                // unchanged from this activity's own Intent.
                intent=new Intent(ClientOrderDetailsFinish.this,Show_Order_Rating.class);
                Configuration conf_atest = getResources().getConfiguration();
                intent.putExtra("orderNum", vorderNum);
                intent.putExtra("Image", Image);
                intent.putExtra("ServiceName", ServiceName);
                intent.putExtra("Time", Time);
                startActivity(intent);

                // Forward navigation uses the plain animation pair in RTL and the _back pair in
                // LTR; the back handlers below use the reverse, so enter and exit slide in
                // opposite directions for either language.
                if (conf_atest.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    // RTL layout
                    overridePendingTransition(R.anim.left_to_right
                            , R.anim.right_to_left);
                }else{
                    overridePendingTransition(R.anim.left_to_right_back
                            , R.anim.right_to_left_back);
                }

            }
        });
        but_show_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration conf_atest = getResources().getConfiguration();

                // The offer screen needs the order, offer and service-provider ids, all forwarded
                // from this activity's Intent.
                Intent intent=new Intent(ClientOrderDetailsFinish.this, ShowOfferGen.class);
                intent.putExtra("orderNum", vorderNum);
                intent.putExtra("offerId", vofferId);
                intent.putExtra("spId", vspId);
                startActivity(intent);
                if (conf_atest.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    overridePendingTransition(R.anim.left_to_right
                            , R.anim.right_to_left);
                } else {
                    overridePendingTransition(R.anim.left_to_right_back
                            , R.anim.right_to_left_back);
                }


            }
        });

        // Enables the up arrow, which onOptionsItemSelected handles as a close with the reverse
        // animation.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration conf_atest = getResources().getConfiguration();
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The animation is overridden right after finish so that it applies to this activity's
            // closing transition; the pairs are the reverse of the forward ones in onCreate.
            finish();
            if (conf_atest.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                // RTL layout
                overridePendingTransition(R.anim.left_to_right_back
                        , R.anim.right_to_left_back);
            } else {
                overridePendingTransition(R.anim.left_to_right
                        , R.anim.right_to_left);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same closing transition as the toolbar's up arrow, chosen after the default back
        // handling has started finishing the activity.
        super.onBackPressed();
        Configuration conf_atest = getResources().getConfiguration();
        if (conf_atest.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // RTL layout
            overridePendingTransition(R.anim.left_to_right_back
                    , R.anim.right_to_left_back);
        } else {
            overridePendingTransition(R.anim.left_to_right
                    , R.anim.right_to_left);
        }

    }
    /**
     * Several callbacks can call this with false for the same load, because each sub-service
     * lookup dismisses the dialog on completion.
     */
    private void showProgress(final boolean show) {
        if (show) {
            pd.show();
        } else {
            pd.dismiss();
        }
    }

    /**
     * Returns true only when there is an active network that reports itself as connected; it is
     * static so it needs just a Context.
     */
    public static boolean isNetworkAvailable(Context con) {
        ConnectivityManager cm = (ConnectivityManager) con
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Chains three Firestore reads: the order by orderNum, then its order_subServices rows, then
     * one subservices document per row. Each level starts only after the one before it succeeds.
     * Every failure branch dismisses the progress dialog and shows a snackbar on the linear
     * layout.
     */
    void load_data(String order_num) {
        // Connectivity is checked only once, up front; a network loss during the queries reaches
        // the FirebaseNetworkException branches instead.
        if (!isNetworkAvailable(this)) {
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        } else {
            showProgress(true);
            FirebaseFirestore.getInstance()
                    .collection("orders")
                    .whereEqualTo("orderNum", order_num)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                QuerySnapshot querySnapshot = task.getResult();

                                // No matching order: the progress dialog is dismissed, the views
                                // keep their layout defaults and the map is never requested.
                                if (querySnapshot.isEmpty()) {
                                    showProgress(false);
                                    Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                } else {

                                            // Only the first matching document is used if more
                                            // than one order has this number.
                                            final DocumentSnapshot document = querySnapshot.getDocuments().get(0);

                                            // Loads the service image from the stored serviceImage
                                            // value and shows the error drawable if loading fails.
                                            Glide.with(getApplicationContext())
                                                    .load(document.get("serviceImage").toString())
                                                    .error(R.drawable.icon_error_servce1)
                                                    .into(icon);
                                            String []times = ClientOrderDetailsFinish.this.getResources().getStringArray(R.array.array_times);

                                            // The order stores a position rather than text, for
                                            // example prefTime_pos "1" displays times[1] from the
                                            // localized array.
                                            final String prefTime = times[Integer.parseInt(document.get("prefTime_pos").toString())];
                                            OrderTime.setText(prefTime);

                                            orderNum.setText(order_num);
                                            orderDesc.setText(document.get("orderDesc").toString());
                                            time.setText(document.get("orderTime").toString());
                                            // The coordinates are saved before getMapAsync so that
                                            // onMapReady can read them when it runs.
                                            lat = document.get("finalLat").toString();
                                            lon = document.get("finalLng").toString();
                                            // call  google map
                                            mapFragment.getMapAsync(ClientOrderDetailsFinish.this);

                                            Configuration conf_atest = ClientOrderDetailsFinish.this.getResources().getConfiguration();
                                            // Arabic or English field variants are chosen by the
                                            // current layout direction, not by the saved language
                                            // that getLocal returns.
                                            if (conf_atest.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                // RTL layout
                                                region.setText(document.get("regionName_ar").toString());
                                                serviceName.setText(document.get("serviceName_ar").toString());

                                            } else {
                                                region.setText(document.get("regionName_en").toString());
                                                serviceName.setText(document.get("serviceName_en").toString());
                                            }
                                            location.setText(document.get("finalLocation").toString());

                            // Nested inside the success branch so that sub-services are fetched
                            // only for an order that exists; the progress dialog stays visible
                            // across this second query.
                            FirebaseFirestore.getInstance()
                                    .collection("order_subServices")
                                    .whereEqualTo("orderNum", order_num)
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                            if (task.isSuccessful()) {
                                                QuerySnapshot querySnapshot = task.getResult();

                                                // No sub-service rows: the sub-service row is hidden
                                                // and loading ends here.
                                                if (querySnapshot.isEmpty()) {
                                                    showProgress(false);
                                                    type_l1.setVisibility(View.GONE);
                                                } else {
                                                    // Issues one separate document read per row, keyed
                                                    // by that row's subServiceId.
                                                    for (DocumentSnapshot doc : querySnapshot) {
                                                        FirebaseFirestore.getInstance()
                                                                .collection("subservices")
                                                                .document(doc.get("subServiceId").toString())
                                                                .get()
                                                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                        // Dismisses on every completion, so the dialog goes
                                                                        // away as soon as the first lookup finishes, even
                                                                        // while others are still pending.
                                                                        showProgress(false);

                                                                        if (task.isSuccessful()) {
                                                                            DocumentSnapshot document = task.getResult();
                                                                            if (document.exists()) {
                                                                                Configuration conf_atest = getResources().getConfiguration();
                                                                                if (conf_atest.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                                                    // The first name is set directly and each later one
                                                                                    // is appended after a newline, so lookups returning
                                                                                    // A and then B give "A\nB"; lines appear in the
                                                                                    // order the lookups complete.
                                                                                    if (service_Type.getText().equals("")) {
                                                                                        service_Type.setText(document.get("subServiceName_ar").toString());
                                                                                    } else {
                                                                                        service_Type.setText(service_Type.getText() + "\n" + document.get("subServiceName_ar").toString());
                                                                                    }
                                                                                } else {
                                                                                    if (service_Type.getText().equals("")) {
                                                                                        service_Type.setText(document.get("subServiceName_en").toString());
                                                                                    } else {
                                                                                        service_Type.setText(service_Type.getText() + "\n" + document.get("subServiceName_en").toString());
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                showProgress(false);

                                                                            }
                                                                        } else {
                                                                            showProgress(false);
                                                                            try {
                                                                                // Rethrowing the task's exception lets the catch
                                                                                // clauses pick the message by type: a network
                                                                                // failure gets error_network and anything else gets
                                                                                // register_error.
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
                                                    // Same dispatch by exception type, for a failed
                                                    // order_subServices query.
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
                                    // Same dispatch by exception type, for a failed orders query.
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

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeping the map in mMap lets the map-type button work from this point on; the map always
        // starts in normal mode, matching the toggle's first branch.
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // A marker is added and the camera moved only when both coordinates are non-empty, and
        // each must parse as a double.
        if (!lat.equals("") && !lon.equals("")) {
            //Add Marker google map
            mMap.addMarker(new MarkerOptions().position
                    (new LatLng
                            (Double.parseDouble(lat), Double.parseDouble(lon)))
                    .title(getResources().getString(R.string.client_loc)));


            mMap.moveCamera(CameraUpdateFactory.newLatLng(
                    new LatLng(Double.parseDouble(lat), Double.parseDouble(lon))));

        }
        // The zoom to level 16 is animated every time, after the camera has moved to the marker
        // when there is one.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(16.0f));

    }
    /**
     * Returns the language saved under My_Lang in the private settings preferences, or the
     * device's default language code when none is saved.
     */
    public String getLocal() {

        String languageToLoad = Locale.getDefault().getLanguage();

        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);

        return settings.getString("My_Lang", languageToLoad);
    }
}
