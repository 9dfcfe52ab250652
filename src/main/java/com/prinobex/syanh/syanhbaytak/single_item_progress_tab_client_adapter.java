/*
 * Fills each row of a list with an orderItem_progress_client showing an order in progress, and
 * gives each row call, details and finish actions. Status and expected time are stored as numeric
 * strings and shown by indexing string arrays. The finish dialog either opens order tracking or
 * starts cancellation. Cancellation runs in this order: cancel_order_method shows a reason picker
 * and commits a Firestore batch. On success, getTokens looks up the provider's token, and
 * sendFCMPush posts a push through Volley. Each path from the token lookup and the push reaches
 * makeActionAfterSave, which finishes the Activity and opens Client_Main. The shared progress
 * dialog pd spans these async steps, and ctx must be an Activity.
 */
package com.prinobex.syanh.syanhbaytak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class single_item_progress_tab_client_adapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<orderItem_progress_client> objects;
    View view;
    orderItem_progress_client p;
    /**
     * Snackbar anchor, reassigned on every getView, so it refers to the layout of the row bound
     * most recently.
     */
    LinearLayout linear;
    /**
     * A single progress dialog shared by all rows and all async steps; showProgress shows or
     * dismisses it.
     */
    TransparentProgressDialog pd;
    /**
     * Sent in the push request's Authorization header after a "key=" prefix.
     */
    String SERVER_KEY = "YOUR_FCM_SERVER_KEY";
    /**
     * title, msg and type are fixed in the constructor and become the push payload; type also
     * decides whether order_num is added.
     */
    String title;
    String msg;
    String type;



    single_item_progress_tab_client_adapter(Context context, ArrayList<orderItem_progress_client> products) {
        ctx = context;
        objects = products;
        pd=new TransparentProgressDialog(ctx, R.drawable.icon_f1);
        title="Cancel Order";
        msg="Client cancel order";
        type="clientcancelorder";

        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given; every text field and handler below is
        // rebound, so old values from a recycled row are replaced.
        view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.single_item_progress_tab_client, parent, false);
        }
        linear=view.findViewById(R.id.linear);

        p = getOrder(position);
        ((TextView) view.findViewById(R.id.time)).setText(p.getOrderTime());
        ((TextView) view.findViewById(R.id.servicename)).setText(p.getServiceName());
        ((TextView) view.findViewById(R.id.ordernum)).setText(p.getOrderNum());

        String[] choice = ctx.getResources().getStringArray(R.array.order_status);
        // The status string is parsed as an index into order_status, so "2" shows choice[2]; a
        // non-numeric value throws NumberFormatException and an out-of-range one throws
        // ArrayIndexOutOfBoundsException.
        int i=Integer.parseInt(p.getOrderStatus());

        ((TextView) view.findViewById(R.id.orderstatus)).setText(choice[i]);
        ((TextView) view.findViewById(R.id.expected_cost)).setText(p.getExpectedCost());

        String choice2[] = ctx.getResources().getStringArray(R.array.expected_time_to_reach_client);
        // Same index lookup as the status: the expected time is stored as an index into
        // expected_time_to_reach_client.
        int i2=Integer.parseInt(p.getExpectedTime());
        ((TextView) view.findViewById(R.id.exp_time)).setText(choice2[i2]);

        ((TextView) view.findViewById(R.id.sp)).setText(p.getSpName());
        ((TextView) view.findViewById(R.id.order_desc)).setText(p.getOrderDesc());

        ImageView im = view.findViewById(R.id.icon);
        Glide.with(ctx).
                load(p.getImage().toString()).
                error(R.drawable.icon_error_servce1).into(im);

        Button but=view.findViewById(R.id.call);
        // The position is kept on the view so each handler reads the row's current position rather
        // than a captured value.
        but.setTag(position);
        but.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final  int pos = (int) v.getTag();
                String phone =getOrder(pos).getSpPhone();
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL with a tel: URI opens the dialer with the number filled in and does
                // not place the call itself.
                intent.setData(Uri.parse("tel:"+ phone));
                ctx.startActivity(intent);
            }
        });

        FrameLayout fe=view.findViewById(R.id.orderdetails);
        fe.setTag(position);
        fe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final int pos = (int) v.getTag();
                Activity act = (Activity) ctx;
                Configuration conf = ctx.getResources().getConfiguration();
                // The details screen receives the order, provider, client and offer ids plus the
                // raw status string.
                Intent i = new Intent(ctx, ClientOrderDetailsProgress.class);
                i.putExtra("orderNum", getOrder(pos).getOrderNum());
                i.putExtra("spId",getOrder(pos).getSpId());
                i.putExtra("clientId",getOrder(pos).getClientId());
                i.putExtra("offerId",getOrder(pos).getOfferId());
                i.putExtra("status",getOrder(pos).getOrderStatus());


                ctx.startActivity(i);
                if (conf.getLayoutDirection() == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    act.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } else {
                    act.overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }

            }

        });

        FrameLayout finish=view.findViewById(R.id.service_finish);
        finish.setTag(position);
        finish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // This local position shadows the getView parameter and comes from the tag, so it
                // follows the row's latest binding.
                final int position = (int) v.getTag();

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(R.string.ques_compete_text_success);
                builder.setTitle("");

                builder.setCancelable(true);
                builder.setPositiveButton(ctx.getString(R.string.yes),

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent=new Intent(ctx,Client_Track_Order.class);
                                Configuration conf = ctx.getResources().getConfiguration();
                                // With CLEAR_TOP and SINGLE_TOP, an existing Client_Track_Order in
                                // the task has the activities above it removed and gets this
                                // intent through onNewIntent instead of a new instance being
                                // created.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("orderNum",getOrder(position).getOrderNum());
                                intent.putExtra("spidfinal",getOrder(position).getSpId());



                                ctx.startActivity(intent);
                                Activity act = (Activity) ctx;
                                if (conf.getLayoutDirection() == ViewCompat.LAYOUT_DIRECTION_RTL) {
                                    act.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                }else{
                                    act.overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                }

                            }
                        });

                // The negative button starts cancellation rather than just closing the dialog.
                builder.setNegativeButton(ctx.getString(R.string.cancel_order),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                // Starts the cancellation chain; the confirm dialog has already
                                // been dismissed.
                                cancel_order_method(position);

                            }
                        });

                builder.show();
            }

        });
        return view;
    }

    // товар по позиции
    orderItem_progress_client getOrder(int position) {
        return ((orderItem_progress_client) getItem(position));
    }

    private void showProgress(boolean yes) {
        if (yes) {

            pd.show();
        } else {

            pd.dismiss();
        }
    }

    /**
     * A null active network means no connection; this checks only the device connection state, not
     * whether the server can be reached.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    void cancel_order_method(final int position){
        final String order_num=getOrder(position).getOrderNum();

        // ContextThemeWrapper applies AlertDialogTheme to this dialog only, not to the rest of the
        // Activity.
        Context dialogContext = new ContextThemeWrapper(ctx, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View convertView = inflater.inflate(R.layout.title_dialog, null);
        TextView tv=new TextView(ctx);
        tv.setText(ctx.getString(R.string.select_cancel_order_sp));
        builder.setCustomTitle(convertView);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(ctx, android.R.layout.
                select_dialog_singlechoice, ctx.getResources().getStringArray(R.array.cancel_order_client));

        builder.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        // Choosing a reason closes the list and passes its index as pos, which becomes the stored
        // cancel reason.
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int pos) {
                String strName = arrayAdapter.getItem(pos);
                // When offline, only a Snackbar is shown and nothing is written.
                if (!isNetworkAvailable(ctx)) {
                    Snackbar.make(linear, ctx.getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                }else{

                    showProgress(true);

                    WriteBatch batch = FirebaseFirestore.getInstance().batch();

                    // Sets three status fields to "3", marks the client as the canceller and
                    // stores the reason index as text: the third reason becomes "2". Firestore
                    // update fails if the document does not exist.
                    batch.update(FirebaseFirestore.getInstance().collection("sp_orders").document(order_num), "sp_order_status","3" ,"client_order_status","3","orderStatus","3","cancel_user","client","cancel_reason",""+pos );

                    // Both updates sit in one batch, so either both documents change or neither
                    // does.
                    batch.update(FirebaseFirestore.getInstance().collection("orders").document(order_num),"orderStatus_pos","3");



                    batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            showProgress(false);
                            // The push is only attempted after a successful commit; a failed
                            // commit leaves the user on this screen with a Snackbar.
                            if (task.isSuccessful()) {

                                getTokens(getOrder(position).getSpId(),position);


                            } else {
                                showProgress(false);
                                try {
                                    // Rethrows the task's exception so the catch blocks can tell
                                    // network failures from other errors.
                                    throw task.getException();
                                } catch (FirebaseNetworkException e) {
                                    Snackbar.make(linear, ctx.getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    Snackbar.make(linear, ctx.getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                }
                            }

                        }
                    });
                }

            }
        });
        builder.show();
    }

    public String getLocal() {
        Locale locale= Locale.getDefault();
        String l=locale.getLanguage();
        SharedPreferences pref = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return  pref.getString("My_Lang", l);
    }

    /**
     * Finds the provider's user document by its userId field and reads the token from the first
     * match; when offline it skips the lookup and goes straight to makeActionAfterSave.
     */
    void getTokens(final String id, final int pos){
        if (!isNetworkAvailable(ctx)) {
            makeActionAfterSave();

        }else{
            showProgress(true);
            FirebaseFirestore.getInstance().collection("users").whereEqualTo("userId", id).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        QuerySnapshot document = task.getResult();
                        // No matching user means no one to notify, so the flow goes straight to
                        // the final dialog.
                        if (document.isEmpty()) {
                            showProgress(false);
                            makeActionAfterSave();


                        } else {
                            if (document.getDocuments().get(0).get("token")!=null){
                                String token = document.getDocuments().get(0).get("token").toString();
                                // A stored value of "no" or an empty string is treated as having
                                // no token, and the push is skipped.
                                if (!(token.equals("no")) && !(token.equals("")) && token != null) {
                                    sendFCMPush(token,pos);
                                }else{
                                    showProgress(false);
                                    makeActionAfterSave();

                                }

                            }else{
                                showProgress(false);
                                makeActionAfterSave();

                            }


                        }
                    } else {
                        try {
                            // Network and other errors end the same way: the cancellation already
                            // succeeded, so only the notification is skipped.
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
     * Builds a JSON body whose top level holds the target token, high priority and a data object
     * with the text, title, type and order number.
     */
    private void sendFCMPush(String token, int position) {
        JSONObject obj = null;
        try {

            obj = new JSONObject();
            JSONObject objData = new JSONObject();
            JSONObject dataobjData = new JSONObject();

            objData.put("body", msg);
            objData.put("title", title);
            objData.put("sound", "default");
            objData.put("icon", R.mipmap.ic_la); // icon_resource
            objData.put("priority", "high");
            objData.put("content_available", true);

            dataobjData.put("content_available", true);
            dataobjData.put("text",msg);
            dataobjData.put("title",title);
            dataobjData.put("type", type);
            // With the type set in the constructor this condition holds, so the order number goes
            // into the payload.
            if(type.equals("clientcancelorder")) {
                dataobjData.put("order_num", getOrder(position).getOrderNum());
            }

            obj.put("content_available", true);
            obj.put("to", token);
            obj.put("priority", "high");
            obj.put("data", dataobjData);

        } catch (JSONException e) {
            showProgress(false);
            makeActionAfterSave();
            e.printStackTrace();
        }


        // The request posts to FCM's legacy send endpoint; both success and error lead to
        // makeActionAfterSave, so the user sees the same result whether or not the push arrives.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, "https://fcm.googleapis.com/fcm/send", obj, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
               showProgress(false);
               makeActionAfterSave();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                makeActionAfterSave();
            }


        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The header map gives the server key for authorization and declares a JSON body.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "key=" + SERVER_KEY);
                params.put("Content-Type", "application/json");
                return params;

            }
        };



        // Each call creates a new Volley queue for this one request.
        RequestQueue requestQueue = Volley.newRequestQueue(ctx);

        // Allows 60 seconds for the first attempt, with Volley's default retry count and backoff
        // multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsObjRequest);


    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside or pressing back, so the user
     * must press the button.
     */
    void makeActionAfterSave(){

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(R.string.ok_cancel);
        builder.setTitle("");

        builder.setCancelable(false);
        builder.setPositiveButton(ctx.getString(R.string.forgot_pass_message),

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();



                        ((Activity) ctx).finish();
                        // finish only schedules the current Activity to close, so the following
                        // startActivity and transition still run.
                        Intent intent=new Intent(ctx, Client_Main.class);
                        ctx.startActivity(intent);
                        // Chooses the transition pair from the layout direction, the same as the
                        // other navigation handlers.
                        if(ctx.getResources().getConfiguration().getLayoutDirection()==ViewCompat.LAYOUT_DIRECTION_RTL){
                            ((Activity) ctx).overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                        }else{
                            ((Activity) ctx).overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                        }





                    }

                });

        builder.show();
    }

}
