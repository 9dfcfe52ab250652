/*
 * Shows a finished order's details to a service provider. onCreate reads the order's fields from
 * the launching Intent, fills the status label and phone, and calls load_data, which looks up the
 * order in Firestore by its number. The order callback fills the text views and stores the
 * coordinates in lat and lon before requesting the map, so onMapReady finds them set; a second
 * query on order_subServices then starts one subservices lookup per entry, and each lookup appends
 * a name to service_Type. Two buttons open the rating and offer screens with values taken from the
 * Intent, and every screen change picks its animation pair from the layout direction.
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
 * Implements OnMapReadyCallback so that load_data can hand this activity to getMapAsync, and
 * onMapReady then runs with the coordinates already stored.
 */
public class SPOrderDetailsFinish extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * The map is requested from this fragment only inside load_data's success path, so if the
     * order query fails or finds nothing, the map is never set up.
     */
    SupportMapFragment mapFragment;
    private GoogleMap mMap;
    ImageView mapType;
    ImageView icon;
    /**
     * One dialog is shared by every Firestore callback below; each path that ends the load
     * dismisses this same instance.
     */
    TransparentProgressDialog pd;
    /**
     * The order number is the key for both Firestore queries and is also forwarded to the rating
     * and offer screens.
     */
    String vorderNum;
    TextView region, service_Type;
    TextView location, orderNum,serviceName, orderDesc, time,OrderTime;
    TextView clientPhone;
    String vclientPhone;
    LinearLayout type_l1,linear;
    TextView orderstatus;
    String status;
    /**
     * Both start empty, and onMapReady adds no marker while either is still empty; load_data fills
     * them from finalLat and finalLng as text, which must parse as decimals such as "24.7136".
     */
    String lat = "", lon = "";
    Button show_eval,show_offer;
    String vspId,vclientId;
    /**
     * These Intent values are not shown on this screen; they are only passed on to
     * Show_Order_Rating.
     */
    String vofferId,ServiceName,Image,Time;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups would find
        // no views.
        setContentView(R.layout.activity_sporder_details_finish);

        orderstatus = (TextView) findViewById(R.id.orderstatus);

        // The map is a SupportMapFragment declared in the layout, so it is found through the
        // support fragment manager rather than with findViewById.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapType = (ImageView) findViewById(R.id.type);
        mapType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mMap is assigned only in onMapReady, and the map is requested only after the
                // order document has loaded, so until then a tap does nothing.
                if (mMap == null) {
                    return;
                }
                // The button has two states: a hybrid map goes to normal, and any other type goes
                // to hybrid, with the icon swapped to match each case.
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
        show_eval = (Button) findViewById(R.id.show_eval);
        show_offer = (Button) findViewById(R.id.show_offer);
        linear = (LinearLayout) findViewById(R.id.linear);
        // The dialog has to exist before load_data runs below, because load_data calls
        // showProgress(true) right away.
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        type_l1 = (LinearLayout) findViewById(R.id.ll);

        // Each extra that the caller did not supply is read as null.
        vorderNum =getIntent().getStringExtra("orderNum");
        vspId =getIntent().getStringExtra("spId");
        vclientId =getIntent().getStringExtra("clientId");
        vofferId =getIntent().getStringExtra("offerId");
        vclientPhone =getIntent().getStringExtra("clientPhone");
        Time = getIntent().getStringExtra("Time");
        ServiceName = getIntent().getStringExtra("ServiceName");
        Image = getIntent().getStringExtra("Image");
        status = getIntent().getStringExtra("status");

        // The status string is used as an index into the order_status array, so "2" selects the
        // third entry; the same string, when equal to "3", hides the evaluation button.
        String[] arraytitle = getResources().getStringArray(R.array.order_status);
        String item = arraytitle[Integer.parseInt(status.toString())];

        orderstatus.setText(item);
        if (status.equals("3")){
            show_eval.setVisibility(View.GONE);
        }
        // load_data only starts the queries and returns, so the views it fills are set later, from
        // the Firestore callbacks.
        load_data(vorderNum);
        // The phone number comes from the Intent, not from the order document.
        clientPhone.setText(vclientPhone);

        show_eval.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The rating screen gets the order number plus the image, service name and time
                // that this screen received, unchanged.
                Intent intent=new Intent(SPOrderDetailsFinish.this,Show_Order_Rating.class);
                Configuration configuration=getResources().getConfiguration();
                intent.putExtra("orderNum",vorderNum);
                intent.putExtra("Image",Image);
                intent.putExtra("ServiceName",ServiceName);
                intent.putExtra("Time",Time);
                startActivity(intent);
                // In RTL, forward navigation uses the plain pair and back navigation uses the
                // _back pair; in LTR the mapping is reversed, so opening and closing always slide
                // in opposite directions.
                if (configuration.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL){
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }else{
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);

                }

            }
        });


        show_offer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Configuration configuration = getResources().getConfiguration();
                // The offer screen is identified by offerId and spId from the Intent, together
                // with the order number.
                Intent intent=new Intent(SPOrderDetailsFinish.this,ShowOfferGen.class);
                intent.putExtra("orderNum",vorderNum);
                intent.putExtra("offerId",vofferId);
                intent.putExtra("spId",vspId);
                startActivity(intent);
                if (configuration.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL){
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }else{
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);

                }

            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar title is hidden, and the up arrow is enabled; a tap on it arrives in
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration configuration = getResources().getConfiguration();
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish comes first, so the overridePendingTransition call that follows sets the
                // animation for closing this activity.
                finish();

                if (configuration.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL){
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }else{
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

                }
                return true;
            default:
                // Any item other than home is left to the superclass.
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes the activity, and the override below then sets its exit
        // animation, mirroring the home-button path.
        super.onBackPressed();
        Configuration configuration=getResources().getConfiguration();

        if (configuration.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL){
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        }else{
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

        }
    }
    /**
     * All show and hide requests go through here, so the callbacks never touch pd directly.
     */
    private void showProgress(final boolean show) {

        if (show) {
            pd.show();


        } else {
            pd.dismiss();

        }

    }

    /**
     * Returns false when there is no active network, or when one exists but is not connected;
     * load_data checks this before it sends any query.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map is what lets the map-type button start working, since its listener
        // ignores taps while mMap is null.
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The marker and the camera move need both coordinates. For example, lat "24.7" and lon
        // "46.6" put a marker titled client_loc at that point and center the view on it.
        if (!lat.equals("") && !lon.equals("")) {
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon)))
                    .title(getResources().getString(R.string.client_loc)));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon))));
        }
        // The zoom to level 16 runs even when no marker was added.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(16));

    }


    void load_data(final String order_num) {

        // When offline, only a network Snackbar appears; no query is sent, the progress dialog is
        // never shown, and nothing retries later.
        if (!isNetworkAvailable(SPOrderDetailsFinish.this)) {
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        } else {

            showProgress(true);

            // The order is matched on its orderNum field rather than on its document id, so the
            // query can return several documents.
            FirebaseFirestore.getInstance().collection("orders")
                    .whereEqualTo("orderNum", order_num)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                QuerySnapshot doc = task.getResult();
                                // With no matching order, the dialog is dismissed and no_data is
                                // shown; the map and sub-services are never loaded.
                                if (doc.isEmpty()) {
                                    showProgress(false);
                                    Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                } else {
                                    // Only the first matching document is used; any others are
                                    // ignored.
                                    final DocumentSnapshot do1 = doc.getDocuments().get(0);


                                    // Glide is given the application context, and the error
                                    // drawable is shown if the image URL fails to load.
                                    Glide.with(getApplicationContext())
                                            .load(do1.get("serviceImage").toString())
                                            .error(R.drawable.icon_error_servce1)
                                            .into(icon);



                                    String[] arraytitle = getResources().getStringArray(R.array.array_times);
                                    // prefTime_pos is stored as a position in array_times, so a
                                    // stored 1 shows the second entry.
                                    String item = arraytitle[Integer.parseInt(do1.get("prefTime_pos").toString())];
                                    OrderTime.setText(item);
                                    orderNum.setText(order_num);
                                    orderDesc.setText(do1.get("orderDesc").toString());
                                    time.setText(do1.get("orderTime").toString());
                                    // lat and lon are set before getMapAsync so that onMapReady,
                                    // which reads them, places the marker at the order's final
                                    // location.
                                    lat = do1.get("finalLat").toString();
                                    lon = do1.get("finalLng").toString();
                                    mapFragment.getMapAsync(SPOrderDetailsFinish.this);

                                    // In an RTL layout the _ar fields are shown; otherwise the _en
                                    // fields are shown.
                                    if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                        region.setText(do1.get("regionName_ar").toString());
                                        serviceName.setText(do1.get("serviceName_ar").toString());
                                    } else {
                                        region.setText(do1.get("regionName_en").toString());
                                        serviceName.setText(do1.get("serviceName_en").toString());

                                    }
                                    location.setText(do1.get("finalLocation").toString());


                                    // This query is nested in the order callback, so it runs only
                                    // once the order is found, and it matches entries on the same
                                    // order number.
                                    FirebaseFirestore.getInstance().collection("order_subServices")
                                            .whereEqualTo("orderNum", order_num)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        QuerySnapshot doc = task.getResult();
                                                        // With no sub-services, the whole type_l1 row is
                                                        // hidden and the dialog is dismissed, since no
                                                        // further lookups will run.
                                                        if (doc.isEmpty()) {
                                                            showProgress(false);
                                                            type_l1.setVisibility(View.GONE);

                                                        } else {
                                                            // Each sub-service name is appended on its own line
                                                            for (final DocumentSnapshot do2 : task.getResult()) {

                                                                // Each entry starts its own lookup by subServiceId,
                                                                // and the lookups finish independently, so names are
                                                                // appended in the order their lookups complete.
                                                                FirebaseFirestore.getInstance().collection("subservices")
                                                                        .document(do2.get("subServiceId").toString())
                                                                        .get()
                                                                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                                                                                // The first lookup to complete dismisses the dialog;
                                                                                // each later lookup repeats the dismiss call.
                                                                                showProgress(false);
                                                                                if (task.isSuccessful()) {
                                                                                    DocumentSnapshot doc = task.getResult();
                                                                                    // A missing subservices document adds nothing to
                                                                                    // service_Type.
                                                                                    if (!doc.exists()) {
                                                                                        showProgress(false);
                                                                                    } else {
                                                                                        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                                                            // The first name is set on its own, and later names
                                                                                            // are joined after a newline, so the sub-services
                                                                                            // "A" and then "B" show as "A\nB".
                                                                                            if (service_Type.getText().equals("")) {
                                                                                                service_Type.setText(doc.get("subServiceName_ar").toString());
                                                                                            } else {
                                                                                                service_Type.setText(service_Type.getText() + "\n" + doc.get("subServiceName_ar").toString());

                                                                                            }
                                                                                        } else {
                                                                                            if (service_Type.getText().equals("")) {
                                                                                                service_Type.setText(doc.get("subServiceName_en").toString());
                                                                                            } else {
                                                                                                service_Type.setText(service_Type.getText() + "\n" + doc.get("subServiceName_en").toString());

                                                                                            }
                                                                                        }

                                                                                    }
                                                                                } else {
                                                                                    showProgress(false);
                                                                                    // Rethrowing the task's exception lets the catch
                                                                                    // blocks sort it by type: network failures show
                                                                                    // error_network, and every other failure shows
                                                                                    // register_error.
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

                                                        // The failure handling for the sub-service query
                                                        // works the same way as for the order query: dismiss
                                                        // the dialog, then show a message chosen by
                                                        // exception type.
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
                                showProgress(false);

                                // A failed order query dismisses the dialog and shows a message,
                                // and the sub-service query is never started.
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
     * Returns the language saved under My_Lang in the "settings" preferences, or the device's
     * default language code, such as "en", when nothing has been saved.
     */
    public String getLocal() {
        String languageToLoad = Locale.getDefault().getLanguage();

        SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        String language = pref.getString("My_Lang", languageToLoad);

        return language;
    }


}
