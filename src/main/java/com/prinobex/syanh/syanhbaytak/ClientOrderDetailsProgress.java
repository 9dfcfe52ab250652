/*
 * Shows a client's order that is in progress and lets the client open the provider's offer or
 * cancel the order. onCreate reads the order number, ids and status index from the launching
 * Intent, then load_data chains three Firestore reads: the order document, its order_subServices
 * rows, and one subservices document per row, filling the views and setting lat/lon before the map
 * is requested. Cancelling runs a batch write on sp_orders and orders, then getTokens looks up the
 * provider's device token and sendFCMPush posts a message through FCM. The notification paths end
 * in makeActionAfterSave, which leads to Client_Main. The fields lat/lon, title/msg/type and the
 * progress dialog pd are shared state read by these asynchronous callbacks.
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
import android.view.LayoutInflater;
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
import com.android.volley.Response;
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
 * Implements OnMapReadyCallback so that getMapAsync, called from load_data once the order is read,
 * delivers the map to onMapReady.
 */
public class ClientOrderDetailsProgress extends AppCompatActivity implements OnMapReadyCallback {


    /**
     * Stays null until onMapReady runs, so the map-type button checks it before use.
     */
    private GoogleMap mMap;
    /**
     * Ids and status come from Intent extras. lat/lon hold the order's coordinates as strings, and
     * title/msg/type hold the notification content read by sendFCMPush.
     */
    String  vorderNum,vclientId,vofferId,vspId,status,title,lat,lon,type,msg;
    ImageView mapType,icon;
    LinearLayout type_l1,linear;
    Button but_cancel_order,but_show_offer,offer;
    /**
     * Sent in the FCM Authorization header as "key=" followed by this value.
     */
    String SERVER_KEY = "YOUR_FCM_SERVER_KEY";
    SupportMapFragment mapFragment;
    /**
     * A single progress dialog shared by every asynchronous step, shown and hidden only through
     * showProgress.
     */
    TransparentProgressDialog pd;
    TextView time,orderstatus,serviceName,orderNum,orderDesc,OrderTime,region,location,service_Type;

@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_order_details_progress);

        orderstatus=findViewById(R.id.orderstatus);
        // Fixed notification content for a client cancellation; sendFCMPush adds order_num only
        // when type equals "clientcancelorder".
        title="Cancel Order";
        msg="Client cancel order";
        type="clientcancelorder";
        // lat/lon start empty so that onMapReady skips the marker until load_data has stored real
        // coordinates.
        lat="";
        lon="";

        // The map is not requested here; load_data calls getMapAsync only after the order's
        // coordinates are known.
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
                // Toggles between exactly two modes: hybrid switches to normal, and any other type
                // switches to hybrid. The button icon is updated to match.
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapType.setImageResource(R.drawable.icon_sat);
                }
                else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mapType.setImageResource(R.drawable.icon_hyb);
                }
            }
        });
        icon=findViewById(R.id.icon);
        time=findViewById(R.id.time);
        serviceName=findViewById(R.id.servicename);
        orderNum=findViewById(R.id.ordernum);
        orderDesc=findViewById(R.id.text_desc_value);
        OrderTime=findViewById(R.id.text_time_value);
        region=findViewById(R.id.text_region_value);
        location=findViewById(R.id.text_location_value);
        service_Type=findViewById(R.id.text_subservice_value);
        offer=findViewById(R.id.send_offer);
        linear=findViewById(R.id.linear);
        // pd must exist before load_data runs, since load_data calls showProgress immediately.
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        type_l1 = findViewById(R.id.ll);
        // Expected extras are orderNum, spId, clientId, offerId and status. vspId later chooses
        // which user gets the cancel notification.
        vorderNum = getIntent().getStringExtra("orderNum");
        vspId = getIntent().getStringExtra("spId");
        vclientId = getIntent().getStringExtra("clientId");
        vofferId = getIntent().getStringExtra("offerId");
        status = getIntent().getStringExtra("status");

        // status must be a numeric string that indexes into order_status; for example "2" shows
        // the third entry. A value that is not numeric or is out of range throws before the screen
        // is filled.
        String[] array = getResources().getStringArray(R.array.order_status);
        String stat = array[Integer.parseInt(status.toString())];
        orderstatus.setText(stat);

        // Starts the asynchronous load. The button listeners below are wired right away and do not
        // wait for the data.
        load_data(vorderNum);

        //buttons
        but_cancel_order =  findViewById(R.id.cancel_order);
        but_show_offer =  findViewById(R.id.show_offer);
        but_cancel_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel_order_method(vorderNum);
            }
        });
        // Opens ShowOfferGen with the order, offer and provider ids. The forward animation pair is
        // the mirror of the one used in onOptionsItemSelected and onBackPressed, chosen by layout
        // direction.
        but_show_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Configuration config =getResources().getConfiguration();
                final Intent intent=new Intent(ClientOrderDetailsProgress.this, ShowOfferGen.class);
                intent.putExtra("orderNum",vorderNum);
                intent.putExtra("offerId",vofferId);
                intent.putExtra("spId",vspId);
                startActivity(intent);
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                else
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            }
        });

        // The toolbar hides its title and shows the up arrow, which onOptionsItemSelected handles
        // as android.R.id.home.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration config = getResources().getConfiguration();
        // The up arrow finishes the activity. The transition is set after finish, with the back
        // variants in RTL and the plain variants in LTR, the reverse of the forward choice.
        if (item.getItemId() == android.R.id.home) {
            finish();
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            else
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first; the override that follows then replaces
        // its exit animation using the same direction rule as the up arrow.
        super.onBackPressed();
        Configuration config = getResources().getConfiguration();
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        else
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Every asynchronous path in the class routes its progress changes through here, so each
     * success and failure branch must call showProgress(false) to clear the overlay.
     */
    private void showProgress(final boolean show) {
        if (show) {
            pd.show();
        } else {
            pd.dismiss();
        }
    }

    /**
     * Reports false when there is no active network or it is not connected. It only checks the
     * device link, not whether Firestore or FCM can be reached.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }




    /**
     * Looks the order up by its orderNum field and fills the views. It then nests the sub-service
     * lookups inside the success callback, so each level runs only after the previous one
     * succeeds.
     */
    void load_data(final String vordernum) {

        // When offline it only shows a snackbar: the views stay empty, the map is never requested
        // and no retry is scheduled.
        if (!isNetworkAvailable(ClientOrderDetailsProgress.this)) {
            Snackbar.make(linear,ClientOrderDetailsProgress.this.getString(R.string.error_network) , Snackbar.LENGTH_SHORT).show();
        }
        else
        {
            showProgress(true);
            // Queries by the orderNum field rather than by document id, so a missing match yields
            // an empty result instead of a failure.
            FirebaseFirestore.getInstance().collection("orders")
                    .whereEqualTo("orderNum",vordernum)
                    .get()
                    .addOnCompleteListener
                            (new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {
                                        QuerySnapshot querySnapshot = task.getResult();
                                        if (querySnapshot.isEmpty())
                                        {
                                            showProgress(false);
                                            Snackbar.make(linear,ClientOrderDetailsProgress.this.getString(R.string.no_data) , Snackbar.LENGTH_SHORT).show();
                                        }
                                        else
                                        {
                                            // When several documents share the orderNum, only the
                                            // first returned is displayed.
                                            DocumentSnapshot ds=querySnapshot.getDocuments().get(0);
                                            // Glide is tied to the application context, and the
                                            // error drawable is shown when the serviceImage URL
                                            // fails to load.
                                            Glide.with(getApplicationContext())
                                                    .load(ds.get("serviceImage").toString())
                                                    .error(R.drawable.icon_error_servce1)
                                                    .into(icon);

                                            //set time
                                            String []arr=getResources().getStringArray(R.array.array_times);
                                            // prefTime_pos is stored as an index into array_times;
                                            // for example a stored "1" shows the second entry.
                                            String prefTime =arr[ Integer.parseInt(ds.get("prefTime_pos").toString())];
                                            OrderTime.setText( prefTime);

                                            //set ordernum
                                            orderNum.setText(vordernum);
                                            //set desc
                                            orderDesc.setText(ds.get("orderDesc").toString());
                                            //set time pub
                                            time.setText(ds.get("orderTime").toString());
                                            //get lat lng
                                            lat=ds.get("finalLat").toString();
                                            // lat/lon are assigned before getMapAsync so that
                                            // onMapReady, which may run later, reads the loaded
                                            // coordinates.
                                            lon=ds.get("finalLng").toString();
                                            mapFragment.getMapAsync(ClientOrderDetailsProgress.this);
                                            Configuration config = getResources().getConfiguration();
                                            // The language of the stored names follows layout
                                            // direction: RTL reads the _ar fields, and LTR reads
                                            // the _en fields.
                                            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                                            {
                                                region.setText(ds.get("regionName_ar").toString());
                                                //set service name
                                                serviceName.setText(ds.get("serviceName_ar").toString());
                                            }
                                            else
                                            {
                                                region.setText(ds.get("regionName_en").toString());
                                                //set service name
                                                serviceName.setText(ds.get("serviceName_en").toString());
                                            }
                                            //add location text
                                            location.setText(ds.get("finalLocation").toString());
                                            //load the order's sub-services
                                           FirebaseFirestore.getInstance().collection("order_subServices")
                                                    .whereEqualTo("orderNum",vordernum)
                                                    .get()
                                                    .addOnCompleteListener
                                                            (new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    // An order with no sub-service rows hides the
                                                                    // sub-service block and clears the progress dialog,
                                                                    // because no further lookups will run.
                                                                    if (task.isSuccessful()) {                                            if (task.getResult().isEmpty())
                                                                        {
                                                                            showProgress(false);
                                                                            type_l1.setVisibility(View.GONE);
                                                                        }
                                                                        else
                                                                        { for (DocumentSnapshot doc:  task.getResult()) {

                                                                            // One document read per row, keyed by subServiceId.
                                                                            // Replies can arrive in any order, so the listed
                                                                            // names may not follow the query order.
                                                                            FirebaseFirestore.getInstance().collection("subservices").document(doc.get("subServiceId").toString())
                                                                                    .get()
                                                                                    .addOnCompleteListener
                                                                                            (new OnCompleteListener<DocumentSnapshot>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                                                    // Progress is cleared by whichever sub-service
                                                                                                    // lookup completes first; later replies only append
                                                                                                    // text.
                                                                                                    showProgress(false);
                                                                                                    if (task.isSuccessful()) {                                            if (!task.getResult().exists())
                                                                                                    {
                                                                                                        showProgress(false);

                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        DocumentSnapshot ds=task.getResult();
                                                                                                        Configuration config = getResources().getConfiguration();
                                                                                                        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                                                                                                        {
                                                                                                            // The first name is set as is, and later names are
                                                                                                            // appended after a newline. For example, "Plumbing"
                                                                                                            // followed by "Tiles" becomes "Plumbing\nTiles".
                                                                                                            if (service_Type.getText().equals("")) {
                                                                                                                service_Type.setText(ds.get("subServiceName_ar").toString());
                                                                                                            } else
                                                                                                            {
                                                                                                                service_Type.setText(service_Type.getText() + "\n" + ds.get("subServiceName_ar").toString());
                                                                                                            }
                                                                                                        }
                                                                                                        else
                                                                                                        {
                                                                                                            if (service_Type.getText().equals(""))
                                                                                                            {
                                                                                                                service_Type.setText(ds.get("subServiceName_en").toString());
                                                                                                            } else
                                                                                                            {
                                                                                                                service_Type.setText(service_Type.getText() + "\n" + ds.get("subServiceName_en").toString());
                                                                                                            }
                                                                                                        }
                                                                                                    }

                                                                                                    } else {
                                                                                                        // Rethrowing the task's exception lets the catch
                                                                                                        // clauses pick the message by type:
                                                                                                        // FirebaseNetworkException shows error_network, and
                                                                                                        // anything else shows register_error.
                                                                                                        showProgress(false);
                                                                                                        try {
                                                                                                            throw task.getException();
                                                                                                        }catch (FirebaseNetworkException e) {
                                                                                                            Snackbar.make(linear,ClientOrderDetailsProgress.this.getString(R.string.error_network) , Snackbar.LENGTH_SHORT).show();
                                                                                                        }
                                                                                                        catch (Exception e) {
                                                                                                            Snackbar.make(linear,ClientOrderDetailsProgress.this.getString(R.string.register_error) , Snackbar.LENGTH_SHORT).show();
                                                                                                        }

                                                                                                    }
                                                                                                }
                                                                                            });

                                                                        }
                                                                        }
                                                                    } else {
                                                                        // A failed sub-service query uses the same
                                                                        // network-versus-other error mapping as the other
                                                                        // levels.
                                                                        showProgress(false);
                                                                        try {
                                                                            throw task.getException();
                                                                        }catch (FirebaseNetworkException e) {
                                                                            Snackbar.make(linear,ClientOrderDetailsProgress.this.getString(R.string.error_network) , Snackbar.LENGTH_SHORT).show();
                                                                        }
                                                                        catch (Exception e) {
                                                                            Snackbar.make(linear,ClientOrderDetailsProgress.this.getString(R.string.register_error) , Snackbar.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                }
                                                            });

                                        }
                                    } else {
                                        // Failure of the order query itself; the screen stays
                                        // empty apart from the status text set in onCreate.
                                        showProgress(false);
                                        try {
                                            throw task.getException();
                                        }catch (FirebaseNetworkException e) {
                                            Snackbar.make(linear,ClientOrderDetailsProgress.this.getString(R.string.error_network) , Snackbar.LENGTH_SHORT).show();
                                        }
                                        catch (Exception e) {
                                            Snackbar.make(linear,ClientOrderDetailsProgress.this.getString(R.string.register_error) , Snackbar.LENGTH_SHORT).show();
                                        }

                                    }
                                }
                            });
        }

    }

    /**
     * Starts in normal mode regardless of the mode used before, and keeps the map in mMap for the
     * map-type button.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Adds the marker and centres the camera only when both coordinates were loaded. Each is
        // parsed with Double.parseDouble, so a non-numeric stored value throws here.
        if (!lat.equals("")&&!lon.equals("")) {
            mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon)))
                    .title(getResources().getString(R.string.client_loc)));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon))));
        }
        // The zoom to level 16 runs in every case; without coordinates it zooms around the map's
        // default target.
        mMap.animateCamera( CameraUpdateFactory.zoomTo( 16.0f ) );
    }


    /**
     * Shows a single-choice list of reasons from cancel_order_client. Picking an item starts the
     * cancellation at once, with no second confirmation, while the negative button only closes the
     * dialog.
     */
    void cancel_order_method(String order_num)
    {
        final ContextThemeWrapper cw = new ContextThemeWrapper(ClientOrderDetailsProgress.this, R.style.AlertDialogTheme);
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(cw);
        LayoutInflater inflater =LayoutInflater.from(this);
        // The inflated title_dialog layout becomes the dialog's custom title.
        View view=  inflater.inflate(R.layout.title_dialog, null);
        TextView titleView = new TextView(this);
        titleView.setText( getString(R.string.select_cancel_order_sp));
        builderSingle.setCustomTitle(view);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                ClientOrderDetailsProgress.this,
                android.R.layout.select_dialog_singlechoice,
                getResources().getStringArray(R.array.cancel_order_client));

        builderSingle.setNegativeButton(ClientOrderDetailsProgress.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The position picked is stored as the cancel reason, converted to a string; for example,
        // choosing the third reason stores "2".
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                String strName = arrayAdapter.getItem(which);

                // Offline, the choice is dropped with a snackbar and nothing is written.
                if(!isNetworkAvailable(ClientOrderDetailsProgress.this.getApplicationContext()))
                {
                    Snackbar.make(linear,ClientOrderDetailsProgress.this.getString(R.string.error_network) , Snackbar.LENGTH_SHORT).show();
                }
                else
                {
                        showProgress(true);
                        // The batch applies both updates together or neither. Both documents are
                        // addressed with the order number as their id in sp_orders and orders.
                        WriteBatch batch = FirebaseFirestore.getInstance().batch();
                        DocumentReference sp_order_ref = FirebaseFirestore.getInstance().collection("sp_orders").document(order_num);
                        // Sets status "3" in three status fields of the provider order and records
                        // the client as the party that cancelled.
                        batch.update(sp_order_ref, "sp_order_status", "3", "client_order_status", "3", "orderStatus", "3", "cancel_user", "client","cancel_reason", "" + which);
                        DocumentReference orderRef = FirebaseFirestore.getInstance().collection("orders").document(order_num);
                        // Mirrors the cancelled status "3" in the orders collection.
                        batch.update(orderRef, "orderStatus_pos", "3");
                        // Commit the batch
                        batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Only a successful commit notifies the provider. A failed commit
                                // shows a snackbar and stays on this screen.
                                showProgress(false);
                                if (task.isSuccessful()) {
                                    //send notification
                                            getTokens(vspId);
                                }
                                else {
                                    showProgress(false);
                                    try {
                                        throw task.getException();
                                    }catch (FirebaseNetworkException e) {
                                        Snackbar.make(linear,ClientOrderDetailsProgress.this.getString(R.string.error_network) , Snackbar.LENGTH_SHORT).show();
                                    }
                                    catch (Exception e) {
                                        Snackbar.make(linear,ClientOrderDetailsProgress.this.getString(R.string.register_error) , Snackbar.LENGTH_SHORT).show();
                                    }

                                }
                            }
                        });

                }

            }
        });
        builderSingle.show();
    }

    /**
     * Returns the language saved under "My_Lang" in the "settings" preferences, falling back to
     * the device's default language code.
     */
    public String getLocal(){
        String systemLocale= Locale.getDefault().getLanguage();
        SharedPreferences prefs= getSharedPreferences("settings", Context.MODE_PRIVATE);
        String l= prefs.getString("My_Lang", systemLocale);
        return l;
    }

    /**
     * Finds the provider's device token, then either sends a push or goes straight to the
     * confirmation dialog. Since the cancellation is already committed, no branch reports an error
     * to the user.
     */
    void getTokens(String spId)
    {
        // Offline, the push is skipped and the confirmation is shown directly.
        if(!isNetworkAvailable(getApplicationContext()))
        {
            makeActionAfterSave();
        }
        else {
            showProgress(true);
            // Matches the userId field, and only the first matching document is read.
            FirebaseFirestore.getInstance().collection("users")
                    .whereEqualTo("userId", spId)
                    .get()
                    .addOnCompleteListener
                            (new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {                                            if (task.getResult().isEmpty())
                                    {
                                        showProgress(false);
                                        makeActionAfterSave();
                                    }
                                    else {
                                        QuerySnapshot querySnapshot = task.getResult();
                                        DocumentSnapshot doc = querySnapshot.getDocuments().get(0);
                                        if (doc.get("token") != null) {
                                            String sp_token =doc.get("token").toString();
                                            // A stored token of "no" or "" means there is no
                                            // device to notify, so the push is skipped.
                                            if (sp_token.equals("no") || sp_token.equals("") || sp_token == null)
                                            {
                                                showProgress(false);
                                                makeActionAfterSave();
                                            } else {
                                                //send notification
                                                sendFCMPush(sp_token);
                                            }
                                        }
                                        else
                                        {

                                            showProgress(false);
                                            makeActionAfterSave();
                                        }

                                    }
                                }
                                    else {
                                        // A failed user lookup is treated the same as a missing
                                        // token: the progress is cleared and the confirmation is
                                        // shown.
                                        try {
                                            throw task.getException();
                                        } catch (FirebaseNetworkException e) {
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
     * Posts the cancel notification to the FCM HTTP send endpoint for a single device token.
     * Success and error responses both end in makeActionAfterSave, and the response body is
     * ignored.
     */
    private void sendFCMPush(final String devicetoken)
    {
        String url1="https://fcm.googleapis.com/fcm/send";
        JSONObject mainObj = null;
        try {
            mainObj = new JSONObject();
            JSONObject msgObj = new JSONObject();

            msgObj.put("body",msg);
            msgObj.put("title",title);
            msgObj.put("sound","default");
            msgObj.put("icon",R.mipmap.ic_la);
            msgObj.put("priority", "high");
            msgObj.put("content_available", true);




            // The data payload is what the receiving app reads: text, title, type and, for a
            // client cancellation, the order number.
            JSONObject msgObj1 = new JSONObject();
            msgObj1.put("content_available", true);
            msgObj1.put("text",msg );
            msgObj1.put("title", title);
            msgObj1.put("type", type);
            if(type.equals("clientcancelorder"))
                msgObj1.put("order_num", vorderNum);



            mainObj.put("content_available", true);
            // "to" addresses the single provider device found by getTokens.
            mainObj.put("to",  devicetoken);
            mainObj.put("priority", "high");
            mainObj.put("data", msgObj1);

        } catch (JSONException e) {
            // A JSON build failure clears progress and opens the confirmation dialog; execution
            // then continues to the request below with whatever mainObj holds.
            showProgress(false);
            makeActionAfterSave();
            e.printStackTrace();
        }

        // Volley sends mainObj as the JSON body of the POST.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url1, mainObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showProgress(false);
                makeActionAfterSave();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                showProgress(false);
                makeActionAfterSave();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built on each call to getHeaders: the key-style Authorization value
                // and a JSON Content-Type.
                Map<String, String> header = new HashMap<>();
                header.put("Authorization", "key=" + SERVER_KEY);
                header.put("Content-Type", "application/json");
                return header;
            }
        };
        // A new request queue is created on each send.
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        // Each attempt may take up to 60000 ms, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(60000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        requestQueue.add(request);
    }

    /**
     * Final step after a cancellation. The dialog shows the ok_cancel message, and its single
     * button, labelled with the forgot_pass_message string, opens Client_Main; this activity is
     * not finished here.
     */
    void makeActionAfterSave()
    {
        AlertDialog.Builder builder= new AlertDialog.Builder(ClientOrderDetailsProgress.this);
        builder.setMessage(R.string.ok_cancel);
        builder.setTitle("");
        // Not cancelable, so back presses and outside taps cannot close it; the button is the only
        // way out.
        builder.setCancelable(false);

        builder.setPositiveButton(ClientOrderDetailsProgress.this.getString(R.string.forgot_pass_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent=new Intent(ClientOrderDetailsProgress.this,Client_Main.class);
                startActivity(intent);
                // Applies the same direction-based forward animation pair used when opening
                // ShowOfferGen.
                if (ClientOrderDetailsProgress.this.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                    ClientOrderDetailsProgress.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                else
                    ClientOrderDetailsProgress.this.overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            }
        });
        builder.show();
    }
}
