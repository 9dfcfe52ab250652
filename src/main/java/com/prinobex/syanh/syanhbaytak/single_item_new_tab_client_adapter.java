/*
 * Binds the client's new orders into list rows. Each row shows its offers count, taken from a list
 * parallel to the orders, along with order fields and an icon, and offers three actions: show
 * offers, open order details, or cancel. Cancel passes through a confirmation dialog to
 * cancel_order_method. That method checks connectivity, shows a progress dialog and commits a
 * Firestore batch that sets orderStatus_pos to "3" on orders/<order number>. After a successful
 * commit, the user confirms before the host Activity is finished and Client_Main is started.
 * Handlers read positions from view tags. linear, view and currentOrder are overwritten on every
 * getView call.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.Locale;

public class single_item_new_tab_client_adapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<OrderItem> objects;
    /**
     * One progress dialog is shared by every cancel started from this adapter.
     */
    TransparentProgressDialog pd;
    OrderItem currentOrder;
    View view;
    /**
     * Index i holds the offers count for objects index i; the list must be at least as long as
     * objects, or getView throws IndexOutOfBoundsException.
     */
    ArrayList<String> order_offers_count;
    /**
     * The Snackbar anchor, reassigned on each getView to the last bound row, so cancel messages
     * attach to that row's layout.
     */
    LinearLayout linear;

    /**
     * Keeps both list references as given, so the two lists must be kept in the same order by the
     * caller.
     */
    single_item_new_tab_client_adapter(Context context, ArrayList<OrderItem> orders, ArrayList<String> order_offers_count) {
        ctx = context;
        objects = orders;
        this.order_offers_count = order_offers_count;
        pd = new TransparentProgressDialog(ctx, R.drawable.icon_f1);
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The position serves as the id, so ids shift if orders are removed.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        view = convertView;
        // Inflates only when no recycled row is given; otherwise every field and listener below
        // overwrites the previous order's.
        if (view == null) {
            view = lInflater.inflate(R.layout.single_item_new_tab_client, parent, false);
        }

        // Updated on every bind so a Snackbar always has an attached view to anchor to.
        linear = (LinearLayout) view.findViewById( R.id.linear);
        currentOrder = getOrder(position);
        // The count is already a String and is shown as is, with no formatting.
        String offers_count = order_offers_count.get(position);
        ((TextView) view.findViewById(R.id.badge_notification_2)).setText(offers_count.toString());
        ((TextView) view.findViewById(R.id.time)).setText(currentOrder.getTime());
        ((TextView) view.findViewById(R.id.servicename)).setText(currentOrder.getService_name());
        ((TextView) view.findViewById(R.id.orderstatus)).setText(currentOrder.getService_status());
        ((TextView) view.findViewById(R.id.ordernum)).setText(currentOrder.getOrder_num());
        ((TextView) view.findViewById(R.id.order_desc)).setText(currentOrder.getOrder_desc());
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        Button show_offer = (Button) view.findViewById(R.id.showoffer);
        // Tags carry the position because each listener is replaced per bind and must find the
        // row's current order when clicked.
        show_offer.setTag(position);
        show_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int myposition = (Integer) view.getTag();
                // The cast requires ctx to be an Activity so the transition can be overridden
                // after startActivity.
                Activity activity = (Activity) ctx;
                Configuration config = ctx.getResources().getConfiguration();
                // Only the order number and time are passed; the offers screen gets the rest
                // itself.
                Intent intent = new Intent(ctx, Client_Main_MyOrders_Tab_New_ShowOffers.class);
                intent.putExtra("order_num", getOrder(myposition).getOrder_num());
                intent.putExtra("order_time", getOrder(myposition).getTime());
                ctx.startActivity(intent);
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } else {
                    activity.overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
            }
        });
        Glide.with(ctx).load(currentOrder.getImage().toString()).error(R.drawable.icon_error_servce1).into(icon);
        FrameLayout order_details = (FrameLayout) view.findViewById(R.id.orderdetails);
        order_details.setTag(position);
        order_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int myposition = (Integer) view.getTag();
                Activity activity = (Activity) ctx;
                Configuration config = ctx.getResources().getConfiguration();
                // The details screen receives the order number and the displayed status text.
                Intent intent = new Intent(ctx, Client_Order_Details.class);
                intent.putExtra("order_num", getOrder(myposition).getOrder_num());
                intent.putExtra("status", getOrder(myposition).getService_status());
                ctx.startActivity(intent);
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } else {
                    activity.overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
            }
        });
        FrameLayout delete_order = (FrameLayout) view.findViewById(R.id.deleteorder);
        delete_order.setTag(position);
        delete_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time into a final local, so the Yes callback,
                // which runs later, still cancels the order that was tapped.
                int mypos = (Integer) view.getTag();
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(R.string.ques_confirm_cancel);
                builder.setTitle("");
                // Back or a touch outside closes the dialog without cancelling anything.
                builder.setCancelable(true);
                builder.setPositiveButton(
                        ctx.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The dialog is closed before the asynchronous cancel begins, so
                                // only the progress dialog stays on screen.
                                cancel_order_method(mypos);
                            }
                        });
                builder.setNegativeButton(
                        ctx.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });
        return view;
    }

    // заказ по позиции
    OrderItem getOrder(int position) {
        return ((OrderItem) getItem(position));
    }
    /**
     * Shows or hides the shared progress dialog; callers pair true before a commit with false in
     * its completion.
     */
    private void showProgress(boolean show) {
        if (show) {
            pd.show();
        } else {
            pd.dismiss();
        }
    }
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager
                cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which yields false
        // rather than an exception.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
    void cancel_order_method(int mypos){
        // The order number is read first; it doubles as the Firestore document id.
        final String order_num = getOrder(mypos).getOrder_num();
        if (!isNetworkAvailable(ctx)) {
            // Without a network, only an error Snackbar is shown and nothing is written.
            Snackbar.make(linear, ctx.getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        } else {
            showProgress(true);
            // The batch holds one update, and Firestore's update fails if orders/<order_num> does
            // not exist, which sends control to the error branch.
            WriteBatch batch = FirebaseFirestore.getInstance().batch();
            DocumentReference orderRef = FirebaseFirestore.getInstance().collection("orders").document(order_num);
            // "3" is the status the finished-order adapters check to hide their detail blocks.
            batch.update(orderRef, "orderStatus_pos", "3");
            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                        // The progress dialog is dismissed before either outcome is reported.
                        showProgress(false);
                        if (task.isSuccessful()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setMessage(R.string.ok_cancel);
                            builder.setTitle("");
                            // The dialog cannot be dismissed without its button, so the screen
                            // change below always follows a successful cancel.
                            builder.setCancelable(false);
                            builder.setPositiveButton(
                                    ctx.getString(R.string.forgot_pass_message),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            ((Activity) ctx).finish();
                                            Intent intent = new Intent(ctx, Client_Main.class);
                                            ctx.startActivity(intent);
                                            if (ctx.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                ((Activity) ctx).overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                            } else {
                                                ((Activity) ctx).overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                            }
                                        }
                                    });
                            builder.show();
                        } else {
                            showProgress(false);
                            // Rethrowing the task's exception lets the catch clauses choose the
                            // message by type: FirebaseNetworkException gets the network error,
                            // and anything else gets register_error.
                            try {
                                throw task.getException();
                            } catch (FirebaseNetworkException e) {
                                Snackbar.make(linear, ctx.getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Snackbar.make(linear,ctx.getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                            }
                        }
                }
            });
        }
    }
    /**
     * Returns "My_Lang" from the "settings" preferences, defaulting to the device locale's
     * language code such as "en".
     */
    public String getLocal(){
        Locale locale = Locale.getDefault();
        String def_lang = locale.getLanguage();
        SharedPreferences pref = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return pref.getString("My_Lang", def_lang);
    }
}
