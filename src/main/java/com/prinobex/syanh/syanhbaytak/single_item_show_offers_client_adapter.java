/*
 * Binds each offer in a list to a row that shows the provider, cost, arrival time, description,
 * rating and a favourite icon, and wires row taps to actions. The detail and rating taps open
 * other screens with the offer's fields as extras. The favourite tap writes a toggled "fav" value
 * to Firestore. Accepting runs a chain: accept_offer_action commits a batch, getTokens looks up
 * the provider's token, sendFCMPush posts a notification, and each path ends in
 * makeActionAfterSave. One progress dialog is shown at the start of each step and dismissed when
 * the step settles.
 */
package com.prinobex.syanh.syanhbaytak;

import Database.Sp_Orders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.LayoutDirection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Context passed in must be an Activity, because the click handlers and makeActionAfterSave
 * cast it to one to start screens, set transitions and finish.
 */
public class single_item_show_offers_client_adapter extends BaseAdapter {
    /**
     * The key is sent in the Authorization header of the notification request built in
     * sendFCMPush.
     */
    String SERVER_KEY = "YOUR_FCM_SERVER_KEY";
    /**
     * title, msg and type fill the notification payload, and type "acceptoffer" also adds the
     * order number to it.
     */
    String title = "Accept Offer";
    String msg = "Client accepts your offer";
    String type = "acceptoffer";
    /**
     * st_fav is shared by every row and holds the value computed by the latest favourite tap.
     */
    String st_fav="";
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<OfferItem> objects;
    /**
     * offer and view hold the row bound most recently; view is also used later as the anchor for
     * Snackbar messages in the asynchronous callbacks.
     */
    OfferItem offer;
    View view;
    TransparentProgressDialog pd ;
    FirebaseApp app;
    private FirebaseAuth mAuth;

    /**
     * Sign-in state comes from the FirebaseApp registered under the name "secondary", while all
     * Firestore reads and writes use the default instance. FirebaseApp.getInstance throws
     * IllegalStateException if no app with that name has been initialised.
     */
    single_item_show_offers_client_adapter (Context context, ArrayList<OfferItem> offers) {
        this.ctx = context;
        this.objects = offers;
        this.lInflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pd = new TransparentProgressDialog(context, R.drawable.icon_f1);
        this.app = FirebaseApp.getInstance("secondary");
        this.mAuth = FirebaseAuth.getInstance(this.app);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The row's position is used as its id, so ids are not stable when the list changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in place, so every view it holds, including tags and
        // listeners, is set again below.
        view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.single_item_offer, parent, false);
        }
        offer = getOffer(position);
        // Only the exact string "yes" shows the favourite icon; "no" or any other value shows the
        // outline icon.
        if(offer.getFav().equals("yes")){
            TextView fav = ((TextView)view.findViewById(R.id.fav_icon));
            fav.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_fav,0,0,0);
        }else{
            TextView fav = ((TextView)view.findViewById(R.id.fav_icon));
            fav.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_not_fav,0,0,0);
        }
        ((TextView) view.findViewById(R.id.offer_time)).setText(offer.getOfferTime());
        ((TextView) view.findViewById(R.id.spname)).setText(offer.getSpName());
        ((TextView) view.findViewById(R.id.expected_cost)).setText(offer.getExpectedCost());
        // The expected time is stored as an index into the expected_time_to_reach_client array, so
        // "2" selects the third entry. A non-numeric value throws NumberFormatException, and an
        // index past the end throws ArrayIndexOutOfBoundsException.
        String exptime = ctx.getResources().getStringArray(R.array.expected_time_to_reach_client)[Integer.parseInt(offer.getExpectedTime())];
        ((TextView) view.findViewById(R.id.exp_time)).setText(exptime);
        ((TextView) view.findViewById(R.id.offer_desc)).setText(offer.getOfferDesc());
        FrameLayout offer_detail = ((FrameLayout) view.findViewById(R.id.offer_detail));
        // The position goes into the tag so the handler reads the row the view is bound to now.
        // This matters because the view may be recycled for another position.
        offer_detail.setTag(position);
        offer_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                Activity ac = (Activity) ctx;
                Resources res = ctx.getResources();
                Configuration conf = res.getConfiguration();
                Intent check = new Intent(ctx, Client_ShowOffers.class);
                check.putExtra("offerId",getOffer(position).getOfferId());
                check.putExtra("offerTime",getOffer(position).getOfferTime());
                check.putExtra("expectedCost",getOffer(position).getExpectedCost());
                check.putExtra("expectedTime",getOffer(position).getExpectedTime());
                check.putExtra("offerDesc",getOffer(position).getOfferDesc());
                check.putExtra("spId",getOffer(position).getSpId());
                check.putExtra("orderNum",getOffer(position).getOrderNum());
                check.putExtra("clientId",getOffer(position).getClientId());
                check.putExtra("assurance_time",getOffer(position).getAssurance_time());
                check.putExtra("visit_cost",getOffer(position).getVisit_cost());
                check.putExtra("spName",getOffer(position).getSpName());
                // The order time is formatted with the shared pattern below, so getOrderTime must
                // return a Date.
                check.putExtra("orderTime",format.format(getOffer(position).getOrderTime()));
            ctx.startActivity(check);
                // The transition pair is chosen by layout direction so the slide matches
                // right-to-left locales.
                if(conf.getLayoutDirection() == LayoutDirection.RTL) {
                    ac.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }else{
                    ac.overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
            }
        });
        FrameLayout acceptoffer = ((FrameLayout) view.findViewById(R.id.acceptoffer));
        acceptoffer.setTag(position);
        acceptoffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                accept_offer_action(position);
            }
            
        });
        // The rating button only forwards the offer's spId; it does not change any stored data.
        Button rate = ((Button) view.findViewById(R.id.eval));
        rate.setTag(position);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                Resources res = ctx.getResources();
                Configuration conf = res.getConfiguration();
                Intent check = new Intent(ctx, SP.class);
                check.putExtra("spId", getOffer(position).getSpId());
                ctx.startActivity(check);
                ((Activity) ctx).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });
        ((RatingBar) view.findViewById(R.id.rating)).setRating(Float.parseFloat(getOffer(position).getEval_percent()));
        // The favourite toggle writes to the server first and changes the local item only after
        // the write succeeds.
        FrameLayout fav=((FrameLayout) view.findViewById(R.id.fav));
        fav.setTag(position);
        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                // A value of "yes" becomes "no", and anything else, including an empty value,
                // becomes "yes".
                if(getOffer(position).getFav().equals("yes")){
                    st_fav = "no";
                }else{
                    st_fav = "yes";
                }
                // This requires a signed-in user on the secondary app, because getCurrentUser()
                // returns null when no one is signed in.
                final String userId = mAuth.getCurrentUser().getUid();
                if(!isNetworkAvailable(ctx)){
                    Snackbar.make(view,ctx.getString(R.string.error_network),Snackbar.LENGTH_LONG).show();
                }else{
                    showProgress(true);
                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    DocumentReference docRef = db.collection("offers").document(getOffer(position).getOfferId().toString());
                    // Each tap keeps its own value, as st_fav is shared by all rows.
                    final String new_fav = st_fav;
                    // Only the "fav" field of the offer document is updated. On success, the local
                    // copy takes the new value and notifyDataSetChanged redraws the icons. On
                    // failure, the local item keeps its old value.
                    docRef.update("fav",st_fav).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            showProgress(false);
                            if (task.isSuccessful()) {
                                getOffer(position).fav=new_fav;
                                notifyDataSetChanged();
                            } else {
                                showProgress(false);
                                try {
                                    // The task's exception is rethrown so the catch clauses can
                                    // tell a network failure from any other error and pick the
                                    // message.
                                    throw task.getException();
                                } catch (FirebaseNetworkException e) {
                                    Snackbar.make(view, ctx.getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                }catch (Exception e) {
                                    Snackbar.make(view, ctx.getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                }
            }
        });
        return view;
    }

    // товар по позиции
    OfferItem getOffer(int position) {
        // The cast always succeeds because objects holds only OfferItem.
        return ((OfferItem) getItem(position));
    }

    /**
     * This returns false when there is no active network or the active one is not connected. The
     * callers then show an error or skip the network step.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void showProgress(boolean show) {
        if(show)
            pd.show();
        else
            pd.dismiss();
    }
    /**
     * The offer update, the order update and the new sp_orders document go into one batch, so the
     * commit applies all three or none. Only after a successful commit does the code go on to
     * notify the provider.
     */
    void accept_offer_action(int position){
        if(!isNetworkAvailable(ctx)){
            Snackbar.make(view,ctx.getString(R.string.error_network),Snackbar.LENGTH_LONG).show();
        }else {
            showProgress(true);
            String userid = mAuth.getCurrentUser().getUid();
            final FirebaseFirestore db = FirebaseFirestore.getInstance();
            final WriteBatch batch = db.batch();
            DocumentReference offerRef = FirebaseFirestore.getInstance().collection("offers").document(getOffer(position).getOfferId());
            // Offer status "1" and order status "1" are written as strings, matching how the other
            // fields are stored.
            batch.update(offerRef, "offerStatus", "1");
            DocumentReference odrref = FirebaseFirestore.getInstance().collection("orders").document(getOffer(position).getOrderNum());
            batch.update(odrref, "orderStatus_pos", "1");
            // The Sp_Orders fields are positional: the offer's fields first, then fixed "1" and
            // empty-string values, in the order the constructor expects.
            Sp_Orders curr = new Sp_Orders(
                    getOffer(position).getSpId(),
                    getOffer(position).getOfferId(),
                    getOffer(position).getOrderNum(),
                    getOffer(position).getClientId(),
                    "1",
                    getOffer(position).getOfferTime(),
                    getOffer(position).getExpectedCost(),
                    getOffer(position).getExpectedTime(),
                    getOffer(position).getOfferDesc(),
                    getOffer(position).getVisit_cost(),
                    getOffer(position).getAssurance_time(),
                    getOffer(position).getOrderTime(),
                    "",
                    "",
                    "1",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "1",
                    "",
                    "",
                    ""
            );
            DocumentReference currOrdersInstRef = FirebaseFirestore.getInstance().collection("sp_orders").document(getOffer(position).getOrderNum().toString());
            // set replaces any existing document in sp_orders whose id is the order number.
            batch.set(currOrdersInstRef, curr);
            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    showProgress(false);
                    if (task.isSuccessful()) {
                        // The provider's spId is passed as the user id to search for in the users
                        // collection.
                        getTokens(getOffer(position).getSpId(),position);
                    } else {
                        try {
                            throw task.getException();
                        } catch (FirebaseNetworkException e) {
                            Snackbar.make(view, ctx.getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Snackbar.make(view, ctx.getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                            Log.e("Register_Error", e.getMessage());
                        }
                    }
                }
            });
        }

    }
    /**
     * The format is shared and static. Its quoted 'T' and 'Z' are literal characters, so no zone
     * offset is parsed and the device's default time zone applies.
     */
    final static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * This returns null instead of throwing when the text does not match the pattern.
     */
    public Date getDateFromString(String dateInString) {
        try {
            Date date = format.parse(dateInString);
            return date;
        } catch (ParseException e) {

        }
        return null;
    }
    /**
     * The language saved under "My_Lang" in the "settings" preferences is returned, or the
     * device's default language if none has been saved.
     */
    public String getLocal(){
        String currentLanguage = Locale.getDefault().getLanguage();
        SharedPreferences prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String myLang= prefs.getString("My_Lang", currentLanguage);
        return myLang;
    }
    /**
     * The users collection is searched for the document whose userId matches. Being offline,
     * finding no match, a missing, empty or "no" token, and any query error all skip the
     * notification and go straight to makeActionAfterSave, so acceptance never waits on
     * notification.
     */
    void getTokens(String userid, final int position){
        if(!isNetworkAvailable(ctx)){
            makeActionAfterSave(position);
        }else{
            showProgress(true);
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            Query docRef = db.collection("users").whereEqualTo("userId",userid);
            docRef.get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful())
                            {
                                QuerySnapshot document = task.getResult();
                                if(document.isEmpty()){
                                    showProgress(false);
                                    makeActionAfterSave(position);
                                }
                                else {
                                    // Only the first matching user document is read, even if
                                    // several share the same userId.
                                    if(document.getDocuments().get(0).get("token")!=null){
                                        String token=document.getDocuments().get(0).get("token").toString();
                                        if (token.equals("no") || token.equals("") || token==null){
                                            showProgress(false);
                                            makeActionAfterSave(position);
                                        }else {
                                            // The progress dialog stays up here, and the Volley
                                            // callbacks in sendFCMPush dismiss it.
                                            sendFCMPush(token,position);
                                        }
                                    } else {
                                        showProgress(false);
                                        makeActionAfterSave(position);
                                    }
                                }
                            } else
                            {
                                // Both catch branches do the same thing: dismiss the dialog and
                                // continue without sending a notification.
                                try{
                                    throw task.getException();
                                }
                                catch (FirebaseNetworkException e)
                                {
                                    showProgress(false);
                                    makeActionAfterSave(position);
                                }
                                catch (Exception e)
                                {
                                    showProgress(false);
                                    makeActionAfterSave(position);
                                }
                            }
                        }
                    });
        }
    }
    /**
     * The body for the fcm/send endpoint puts the token in "to", sets priority "high", and carries
     * title, text, type and the order number in "data", so the receiving app handles it as a data
     * message.
     */
    private void sendFCMPush(String token, final int position) {
        JSONObject Root = null;
        try {
                Root = new JSONObject();
                JSONObject notification = new JSONObject();
                notification.put("body", msg);
                notification.put("title", title);
                notification.put("sound", "default");
                notification.put("icon", R.mipmap.ic_la);
                notification.put("priority","high");
                notification.put("content_available", true);
                JSONObject data = new JSONObject();
                data.put("content_available", true);
                data.put("text", msg);
                data.put("title", title);
                data.put("type", type);
                if(type.equals("acceptoffer"))
                    data.put("order_num", getOffer(position).getOrderNum());
                Root.put("content_available", true);
                Root.put("to", token);
                Root.put("priority", "high");
                Root.put("data", data);
            } catch (JSONException e) {
                showProgress(false);
                makeActionAfterSave(position);
                e.printStackTrace();
            }
            String FCM_API = "https://fcm.googleapis.com/fcm/send";
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, FCM_API, Root,
                new Response.Listener<JSONObject>() {
                // Success and error both dismiss the dialog and go on to makeActionAfterSave, so
                // the acceptance flow finishes whatever the push result.
                @Override
                public void onResponse(JSONObject response) {
                    showProgress(false);
                    makeActionAfterSave(position);
                }
            },
                new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showProgress(false);
                    makeActionAfterSave(position);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // The legacy endpoint expects "key=" followed by the server key, with a JSON
                    // content type.
                    params.put("Authorization", "key=" + SERVER_KEY);
                    params.put("Content-Type", "application/json");
                    return params;
                }
        };
        // A new request queue is created for each push rather than shared across calls.
        RequestQueue requestQueue = Volley.newRequestQueue(ctx);
        // The timeout is 60000 ms with 1 retry and a backoff multiplier of 1.0. After a timeout,
        // Volley raises the limit by 60000 × 1.0, so the retry waits up to 120000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        requestQueue.add(jsonObjectRequest);
    }
    /**
     * The current activity is finished before the acceptance screen starts, so the back button
     * does not return to this offer list. The spid extra tells the next screen which provider was
     * accepted.
     */
    void makeActionAfterSave(int position){
        Resources res = ctx.getResources();
        Configuration conf = res.getConfiguration();
        ((Activity)ctx).finish();
        Intent check = new Intent(ctx, Client_accept_offer.class);
        check.putExtra("spid", getOffer(position).getSpId());
        ctx.startActivity(check);
        if(conf.getLayoutDirection() == LayoutDirection.RTL){
            ((Activity) ctx).overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
        else{
            ((Activity) ctx).overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        }
    }
}
