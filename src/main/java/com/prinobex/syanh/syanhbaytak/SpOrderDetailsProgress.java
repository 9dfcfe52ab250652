/*
 * Shows one order's details to a service provider and lets the provider cancel it. onCreate reads
 * the order number, ids, phone and status index from the launching intent and calls load_data.
 * load_data reads the order from Firestore, fills the views, stores the client coordinates in lat
 * and lon and only then requests the map, so onMapReady can place the marker. It then looks up the
 * sub-service rows and appends each sub-service name to one text view. Cancelling runs
 * cancel_order_method, which writes the new statuses in one batch, then getTokens, sendFCMPush and
 * finally makeActionAfterSave, which closes the screen; the progress overlay pd is shared by all
 * these asynchronous steps.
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
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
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
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that load_data can pass this activity to getMapAsync; the
 * callback then reads the lat and lon fields that load_data set just before the request.
 */
public class SpOrderDetailsProgress extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Stays null until onMapReady runs, and that happens only after load_data has requested the
     * map, so every use of it must allow for null.
     */
    private GoogleMap mMap;
    /**
     * Filled from the orders document and its sub-services; service_Type builds up one sub-service
     * name per line as the lookups finish.
     */
    TextView OrderTime, time,region, location,
            orderNum, orderDesc, orderstatus,serviceName,
            service_Type,clientPhone;
    ImageView icon,mapType;
    LinearLayout linear,type_l1;
    Button cancel_order, show_offer;
    /**
     * One overlay shared by load_data, the cancel flow and the notification steps; showProgress is
     * the only code here that shows or dismisses it.
     */
    TransparentProgressDialog pd;
    SupportMapFragment mapFragment;
    /**
     * All come from intent extras. vorderNum is the key for every query and the document id for
     * every update, vclientId picks who gets the notification, and status is a decimal index into
     * the order_status array.
     */
    String vorderNum, vspId, vofferId, vclientId,vclientPhone,status;

    // notification
    String SERVER_KEY = "YOUR_FCM_SERVER_KEY";
    /**
     * Text and type of the push sent to the client; the type value "spcancelorder" also makes
     * sendFCMPush add the order number to the data block.
     */
    String title = "Cancel Order", msg = "Service provider cancel order", type="spcancelorder";
    /**
     * Empty until load_data copies finalLat and finalLng from the order; onMapReady adds no marker
     * while either one is still empty.
     */
    String lat = "", lon = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp_order_details_progress);

        orderstatus = (TextView) findViewById(R.id.orderstatus);

        // Only looked up here; getMapAsync is called later from load_data once the coordinates are
        // known.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapType = (ImageView) findViewById(R.id.type);
        // Each tap switches between hybrid and normal map types and changes the button icon to
        // match.
        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the map is only available once the order data has loaded
                if (mMap == null) {
                    return;
                }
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
        serviceName=(TextView)findViewById(R.id.servicename);
        orderNum = (TextView) findViewById(R.id.ordernum);
        orderDesc = (TextView) findViewById(R.id.text_desc_value);
        OrderTime = (TextView) findViewById(R.id.text_time_value);
        region = (TextView) findViewById(R.id.text_region_value);
        location = (TextView) findViewById(R.id.text_location_value);
        service_Type = (TextView) findViewById(R.id.text_subservice_value);
        clientPhone = (TextView) findViewById(R.id.text_pone_value);
        cancel_order = (Button) findViewById(R.id.cancel_order);
        show_offer = (Button) findViewById(R.id.show_offer);
        linear = (LinearLayout) findViewById(R.id.linear);
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        type_l1 = (LinearLayout) findViewById(R.id.ll);
        // Extras read without defaults, so the launching activity has to supply each of these
        // keys.
        vorderNum = getIntent().getStringExtra("orderNum");
        vspId = getIntent().getStringExtra("spId");
        vclientId = getIntent().getStringExtra("clientId");
        vofferId = getIntent().getStringExtra("offerId");
        vclientPhone=getIntent().getStringExtra("clientPhone");
        status=getIntent().getStringExtra("status");
        String[] order_status=getResources().getStringArray(R.array.order_status);
        // The status extra must be a decimal string that is a valid index into the order_status
        // array; for example "2" shows the array's third entry.
        String status_txt= order_status[Integer.parseInt(status.toString())];
        orderstatus.setText(status_txt);
        // Starts the asynchronous load; the views below are set at once, and the loaded fields
        // fill in later when the Firestore callbacks run.
        load_data(vorderNum);

        clientPhone .setText(vclientPhone);

        cancel_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check and every write happen inside cancel_order_method, so a tap
                // with no connection only shows a snackbar.
                cancel_order_method(vorderNum);
            }
        });

        // Opens ShowOfferGen with the order, offer and provider ids so it can show the offer that
        // belongs to this order.
        show_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Configuration config = getResources().getConfiguration();
                Intent intent = new Intent(SpOrderDetailsProgress.this, ShowOfferGen.class);
                intent.putExtra("orderNum", vorderNum);
                intent.putExtra("offerId", vofferId);
                intent.putExtra("spId", vspId);
                startActivity(intent);
                // Forward navigation uses the left_to_right pair in RTL layouts and the _back pair
                // otherwise; the home and back handlers use the mirror image of this choice.
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                else overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);

            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration config = getResources().getConfiguration();
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen just as back does, with the same
            // direction-dependent animation.
            case android.R.id.home:
                finish();
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                else overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The transition is set right after super.onBackPressed has called finish, which is the
        // point where overridePendingTransition takes effect.
        super.onBackPressed();
        Configuration config = getResources().getConfiguration();
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        else overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Every show has to be matched by a dismiss on each exit path of the callbacks, or the overlay
     * stays on screen.
     */
    private void showProgress(boolean show) {
        if (show) pd.show();
        else pd.dismiss();
    }

    /**
     * Returns false when there is no active network at all, because getActiveNetworkInfo then
     * gives null.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored so that the map-type button can work once the map exists.
        mMap=googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // A marker is added and the camera moved only when both coordinate strings are non-empty;
        // for example lat "24.7" and lon "46.6" put the client marker and the camera centre at
        // that point.
        if(lat.equals("")){} else {
            if(lon.equals("")){} else {
                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon)))
                        .title(getResources().getString(R.string.client_loc)));
                mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon))));
            }
        }
        // The zoom runs in every case, so with no coordinates the map keeps its default centre at
        // zoom 16.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(16.0f));
    }

    /***  Load Data ***/
    void load_data(String order_num) {
        // With no connection only a snackbar appears; the progress overlay is never shown and the
        // views stay empty.
        if (!isNetworkAvailable(this)) {
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        } else {
            showProgress(true);
            // Looks the order up by its orderNum field rather than by document id, and uses only
            // the first match.
            FirebaseFirestore.getInstance().collection("orders").whereEqualTo("orderNum", order_num).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task1) {

                    if (task1.isSuccessful()) {
                        QuerySnapshot allDoc = task1.getResult();
                        // No matching order: the overlay is closed here because no later callback
                        // will run.
                        if (allDoc.isEmpty()) {
                            showProgress(false);
                            Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();

                        } else {
                            DocumentSnapshot doc = allDoc.getDocuments().get(0);

                            // Glide gets the application context, so the image load follows the
                            // application's lifecycle rather than this activity's.
                            Glide.with(SpOrderDetailsProgress.this.getApplicationContext()).load(doc.get("serviceImage").toString())
                                    .error(R.drawable.icon_error_servce1)
                                    .into(icon);
                            String[] OrderTime_selection = getResources().getStringArray(R.array.array_times);
                            // prefTime_pos is stored as an index into array_times; for example "0"
                            // shows the first preferred-time entry.
                            String pref_time = OrderTime_selection[Integer.parseInt(doc.get("prefTime_pos").toString())];
                            OrderTime.setText(pref_time);
                            orderNum.setText(order_num);
                            orderDesc.setText(doc.get("orderDesc").toString());
                            time.setText(doc.get("orderTime").toString());
                            // Both coordinates are set before getMapAsync on the next lines, so
                            // onMapReady reads the loaded values and not the empty defaults.
                            lat = doc.get("finalLat").toString();
                            lon = doc.get("finalLng").toString();
                            mapFragment.getMapAsync(SpOrderDetailsProgress.this);
                            Configuration config = getResources().getConfiguration();
                            // The Arabic or English field is chosen from the layout direction, so
                            // any RTL locale shows the _ar names.
                            if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                region.setText(doc.get("regionName_ar").toString());
                                serviceName.setText(doc.get("serviceName_ar").toString());
                            } else {
                                region.setText(doc.get("regionName_en").toString());
                                serviceName.setText(doc.get("serviceName_en").toString());
                            }

                            location.setText(doc.get("finalLocation").toString());

                            // Second step: each order_subServices row for this order names a
                            // sub-service id that is then fetched on its own from the subservices
                            // collection.
                            FirebaseFirestore.getInstance().collection("order_subServices").whereEqualTo("orderNum", order_num).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task3) {
                                    if (task3.isSuccessful()) {
                                        // No rows: the overlay is closed and the sub-service
                                        // section is hidden completely.
                                        if(task3.getResult().isEmpty()){
                                            showProgress(false);
                                            type_l1.setVisibility(View.GONE);
                                        } else{
                                            // One document fetch is started per row, all at once;
                                            // names are appended in the order the fetches finish,
                                            // which can differ from the order of the query
                                            // results.
                                            for(final DocumentSnapshot doc3 : task3.getResult()) {
                                                FirebaseFirestore.getInstance().collection("subservices").document(doc3.get("subServiceId").toString()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                        // The first fetch to finish dismisses the overlay,
                                                        // even if others are still running.
                                                        showProgress(false);
                                                        if (task.isSuccessful()) {
                                                            DocumentSnapshot doc = task.getResult();
                                                            // A row that points to a missing sub-service
                                                            // document adds no line to the text.
                                                            if (!doc.exists()) {
                                                                showProgress(false);
                                                            } else {
                                                                Configuration config = getResources().getConfiguration();
                                                                if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                                    // The first name is set on its own and later ones
                                                                    // are added after a newline, so two sub-services "A"
                                                                    // and "B" give "A\nB".
                                                                    if (service_Type.getText().equals(""))
                                                                        service_Type.setText(doc.get("subServiceName_ar").toString());
                                                                    else
                                                                        service_Type.setText(service_Type.getText() + "\n" + doc.get("subServiceName_ar").toString());
                                                                } else {
                                                                    if (service_Type.getText().equals(""))
                                                                        service_Type.setText(doc.get("subServiceName_en").toString());
                                                                    else
                                                                        service_Type.setText(service_Type.getText() + "\n" + doc.get("subServiceName_en").toString());
                                                                }
                                                            }
                                                        } else {
                                                            showProgress(false);
                                                            // Rethrowing the task's exception lets the catch
                                                            // clauses tell a Firebase network failure, shown as
                                                            // the network message, apart from any other error,
                                                            // shown as register_error.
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
                                    }else{
                                        // The sub-service query failed: the order fields already
                                        // filled stay on screen and only a snackbar reports the
                                        // error.
                                        showProgress(false);
                                        try {
                                            throw task3.getException();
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
                        // The order query failed; the same rethrow-and-catch split sorts the error
                        // into network or general.
                        showProgress(false);
                        try {
                            throw task1.getException();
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
     * Cancels the order in two stages: first it reads the provider's copy of the order to check
     * whether cancelling is allowed, then, after the provider picks a reason, it writes the status
     * change and goes on to notify the client.
     */
    void cancel_order_method(final String order_num) {
        if (!isNetworkAvailable(getApplicationContext())) {
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        } else {
            showProgress(true);
            // Reads sp_orders by its orderNum field; only client_order_status of the first match
            // is checked.
            FirebaseFirestore.getInstance().collection("sp_orders").whereEqualTo("orderNum", order_num).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task1) {
                    // The overlay closes as soon as the read returns, before any dialog opens, and
                    // is shown again only once a reason is picked.
                    showProgress(false);
                    if (task1.isSuccessful()) {
                        QuerySnapshot allDoc = task1.getResult();
                        if (allDoc.isEmpty()) {
                            showProgress(false);
                            Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                        } else {
                            DocumentSnapshot doc=allDoc.getDocuments().get(0);
                            // When client_order_status is "2" only an information dialog appears,
                            // and no reason list is offered and nothing is written.
                            if (doc.get("client_order_status").toString().equals("2")) {
                                AlertDialog.Builder build = new AlertDialog.Builder(SpOrderDetailsProgress.this);
                                build.setMessage(R.string.require_service_finish_not_cancel);
                                build.setTitle("");
                                build.setCancelable(false);
                                build.setPositiveButton(
                                        getString(R.string.forgot_pass_message),
                                        null);
                                build.show();
                            } else {
                                // Reason picker: a themed dialog with a custom title layout and a
                                // single-choice list taken from the cancel_order_sp array.
                                final AlertDialog.Builder builder  = new AlertDialog.Builder(new ContextThemeWrapper(SpOrderDetailsProgress.this, R.style.AlertDialogTheme));
                                final View customLayout = getLayoutInflater().inflate(R.layout.title_dialog, null);
                                final TextView title = new TextView(SpOrderDetailsProgress.this);
                                title.setText(getString(R.string.select_cancel_order_sp));
                                builder.setCustomTitle(customLayout);
                                String[] state = getResources().getStringArray(R.array.cancel_order_sp);
                                final ArrayAdapter arrayAdapter = new ArrayAdapter(SpOrderDetailsProgress.this,
                                        android.R.layout.select_dialog_singlechoice,
                                        state);
                                // The negative button only closes the dialog, so the order stays
                                // as it was.
                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                // Picking an item closes the list dialog, and the item's index is
                                // what gets stored.
                                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, final int which) {
                                        String strNa = (String) arrayAdapter.getItem(which);
                                        // Connectivity is checked again because time can pass
                                        // between opening the dialog and picking a reason.
                                        if (!isNetworkAvailable(SpOrderDetailsProgress.this.getApplicationContext())) {
                                            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                        } else {
                                            showProgress(true);
                                            // Both updates go into one WriteBatch, so either the
                                            // sp_orders and orders documents both change or
                                            // neither does.
                                            WriteBatch batch = FirebaseFirestore.getInstance().batch();
                                            // Updates address the documents whose id is the order
                                            // number, while the reads above search by the orderNum
                                            // field, so both collections have to use the order
                                            // number as document id.
                                            DocumentReference documentReference = FirebaseFirestore.getInstance().collection("sp_orders").document(order_num);
                                            // All three status fields become "3", cancel_user is
                                            // "sp" and cancel_reason is the picked index as a
                                            // string; choosing the third reason stores "2".
                                            batch.update(documentReference, "sp_order_status", "3", "client_order_status", "3", "orderStatus", "3", "cancel_user", "sp",
                                                    "cancel_reason", "" + which);
                                            DocumentReference documentReference1 = FirebaseFirestore.getInstance().collection("orders").document(order_num);
                                            // The orders document gets only its orderStatus_pos
                                            // changed to the same "3".
                                            batch.update(documentReference1, "orderStatus_pos", "3");
                                            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    showProgress(false);
                                                    if (task.isSuccessful()) {
                                                        // The client is notified only after the batch
                                                        // commits; if the commit fails a snackbar appears
                                                        // and the screen stays open.
                                                        getTokens(vclientId);
                                                    } else {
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
                                });
                                builder.show();
                            }
                        }
                    } else {
                        showProgress(false);
                        try {
                            throw task1.getException();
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
     * default language when nothing has been saved.
     */
    public String getLocal(){
        String lang = Locale.getDefault().getLanguage();
        SharedPreferences prefs = getSharedPreferences("settings",Context.MODE_PRIVATE);
        String language =prefs.getString("My_Lang", lang);
        return language;
    }

    /** send notification to the client **/
    void getTokens(String userID) {
        // Every path from here ends in makeActionAfterSave, either directly or through the
        // callbacks of sendFCMPush, so the confirmation is shown whether or not the client can be
        // notified.
        if (!isNetworkAvailable(getApplicationContext())) {
            makeActionAfterSave();
        } else {
            showProgress(true);
            // Finds the client by the userId field and uses the token of the first matching
            // document.
            FirebaseFirestore.getInstance().collection("clients_users").whereEqualTo("userId", userID).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        QuerySnapshot allDoc = task.getResult();
                        if (allDoc.isEmpty()) {
                            showProgress(false);
                            makeActionAfterSave();

                        } else if (allDoc.getDocuments().get(0).get("token") != null) {
                            String token = allDoc.getDocuments().get(0).get("token").toString();
                            // The stored token values "no" and "" are both treated as no device to
                            // notify, and the push is skipped.
                            if (!token.equals("no")) {
                                if (!token.equals("")) {
                                    if (token != null) {
                                        sendFCMPush(token);

                                    } else {
                                        showProgress(false);
                                        makeActionAfterSave();
                                    }
                                } else {
                                    showProgress(false);
                                    makeActionAfterSave();
                                }
                            } else {
                                showProgress(false);
                                makeActionAfterSave();
                            }
                        } else {
                            showProgress(false);
                            makeActionAfterSave();
                        }
                    } else {
                        // Network and other failures are handled alike: the push is skipped and
                        // the confirmation is still shown.
                        try {
                            throw task.getException();
                        } catch (FirebaseNetworkException network) {
                            showProgress(false);
                            makeActionAfterSave();
                        } catch (Exception e) {
                            showProgress(false);
                            makeActionAfterSave();
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds a JSON message for the FCM send endpoint, addressed with "to" to one device token,
     * and posts it with Volley; the response is not read.
     */
    private void sendFCMPush(String receiverFirebaseToken) {
        JSONObject dataJson = null;
        try {
            dataJson = new JSONObject();
            JSONObject notificationJson = new JSONObject();
            notificationJson.put("body", msg);
            notificationJson.put("title", title);
            notificationJson.put("sound", "default");
            notificationJson.put("icon", R.mipmap.ic_la);
            notificationJson.put("priority", "high");
            notificationJson.put("content_available", true);

            // Data block the receiving app gets: text, title and type, plus the order number when
            // type is "spcancelorder".
            JSONObject dataDetailJson = new JSONObject();
            dataDetailJson.put("content_available", true);
            dataDetailJson.put("text", msg);
            dataDetailJson.put("title", title);
            dataDetailJson.put("type", type);
            if(type.equals("spcancelorder")) {
                dataDetailJson.put("order_num", vorderNum);
            }
            dataJson.put("content_available", true);
            // The single recipient is the token that getTokens read from the client's document.
            dataJson.put("to", receiverFirebaseToken);
            dataJson.put("priority", "high");
            dataJson.put("data", dataDetailJson);
        } catch (JSONException e) {
            showProgress(false);
            makeActionAfterSave();
            e.printStackTrace();
        }

        // Both the success and the error listener close the overlay and show the confirmation, so
        // the push outcome never changes what the provider sees next.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, "https://fcm.googleapis.com/fcm/send", dataJson, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                showProgress(false);
                makeActionAfterSave();
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                makeActionAfterSave();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "key=" + SERVER_KEY);
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        // Each call creates its own RequestQueue just for this one request.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        int socketTimeout = 60000;// 60 seconds
        // The initial timeout is 60000 ms, and retries and backoff keep Volley's defaults.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        requestQueue.add(jsObjRequest);
    }

    /**
     * Last step of the cancel flow: a dialog that cannot be dismissed by tapping outside or
     * pressing back, whose only button closes this screen.
     */
    void makeActionAfterSave() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setMessage(R.string.ok_cancel);
        build.setTitle("");
        build.setCancelable(false);
        build.setPositiveButton(
                getString(R.string.forgot_pass_message),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Sets the static App.frag_sp to 3 before finishing, so code that reads it
                        // after this activity closes sees the new value.
                        App.frag_sp =3;

                        Configuration config = getResources().getConfiguration();
                        finish();
                        // Uses the same animation pair as the forward navigation to ShowOfferGen,
                        // not the pair used by the back and home handlers.
                        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                        else overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);


                    }
                });
        build.show();
    }
}
