/*
 * Binds finished orders into list rows for the service-provider side. getView reuses or inflates a
 * row; unless the status is "3", it shows expected cost and time and a rating button. It then
 * fills the common fields and icon and wires a details tap. Handlers read the row position from
 * their view's tag when clicked and fetch the order again through getOrder, so recycled rows act
 * on their current order. view and currentOrder are overwritten by every getView call, and the
 * Context must be an Activity for the screen transitions to work.
 */
package com.prinobex.syanh.syanhbaytak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Locale;

public class single_item_finish_tab_sp_adapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<orderItem_progress_sp> objects;
    orderItem_progress_sp currentOrder;
    View view;

    /**
     * Stores the caller's list reference itself, so later changes to that list are what getView
     * reads.
     */
    single_item_finish_tab_sp_adapter(Context context, ArrayList<orderItem_progress_sp> orders) {
        ctx = context;
        objects = orders;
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
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        view = convertView;
        // A row is inflated only when no recycled row is offered; a reused row keeps the previous
        // order's values until they are set below.
        if (view == null) {
            view = lInflater.inflate(R.layout.single_item_finish_tab_sp, parent, false);
        }

        currentOrder = getOrder(position);

        // Status "3" hides the info block and the rating button; this layout has no call button to
        // hide.
        if(currentOrder.getOrderStatus().equals("3")){
            view.findViewById(R.id.l1).setVisibility(View.GONE);
            view.findViewById(R.id.eval).setVisibility(View.GONE);
        }
        else{
            // Restores visibility for rows recycled from a status "3" order; cost and time are set
            // only on this branch.
            view.findViewById(R.id.l1).setVisibility(View.VISIBLE);
            Button evalaction_sp = (Button) view.findViewById(R.id.eval);
            evalaction_sp.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.cost)).setText(currentOrder.getExpectedCost());
            ((TextView) view.findViewById(R.id.finish_time)).setText(currentOrder.getExpectedTime());
            // The tagged position is read when clicked, because the listener object is replaced on
            // each bind while the row itself may be reused.
            evalaction_sp.setTag(position);
            evalaction_sp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int myposition = (Integer) view.getTag();
                    Intent intent = new Intent(ctx, Show_Order_Rating.class);
                    Configuration config = ctx.getResources().getConfiguration();
                    intent.putExtra("orderNum", getOrder(myposition).getOrderNum());
                    intent.putExtra("Image", getOrder(myposition).getImage());
                    intent.putExtra("ServiceName", getOrder(myposition).getServiceName());
                    intent.putExtra("Time", getOrder(myposition).getExpectedTime());
                    ctx.startActivity(intent);
                    // The cast comes after startActivity, so a non-Activity Context fails only
                    // when the transition is applied.
                    Activity activity = (Activity) ctx;
                    // Selects the animation pair by layout direction, mirroring the slide for RTL.
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    } else {
                        activity.overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                    }
                }
            });
        }


        // заполняем View в пункте списка данными заказа
        ((TextView) view.findViewById(R.id.time)).setText(currentOrder.getOrderTime());
        ((TextView) view.findViewById(R.id.servicename)).setText(currentOrder.getServiceName());
        ((TextView) view.findViewById(R.id.ordernum)).setText(currentOrder.getOrderNum());
        String[] service_status_labels = ctx.getResources().getStringArray(R.array.order_status);
        // The status indexes the order_status array: "0" gives the first label. A status that is
        // not a decimal number, or is beyond the array's length, throws here and the row is never
        // returned.
        String stuts = service_status_labels[Integer.parseInt(currentOrder.getOrderStatus())];
        ((TextView) view.findViewById(R.id.orderstatus)).setText(stuts);
        ((TextView) view.findViewById(R.id.order_desc)).setText(currentOrder.getOrderDesc());
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // The image loads asynchronously, and icon_error_servce1 replaces it when loading fails.
        Glide.with(ctx).load(currentOrder.getImage().toString()).error(R.drawable.icon_error_servce1).into(icon);

        FrameLayout order_details = (FrameLayout) view.findViewById(R.id.orderdetails);
        order_details.setTag(position);
        order_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int myposition = (Integer) view.getTag();
                Activity activity = (Activity) ctx;
                Configuration config = ctx.getResources().getConfiguration();
                // Opens SPOrderDetailsFinish and, unlike the client adapter, also passes
                // clientPhone.
                Intent intent = new Intent(ctx, SPOrderDetailsFinish.class);
                intent.putExtra("orderNum", getOrder(myposition).getOrderNum());
                intent.putExtra("spId", getOrder(myposition).getSpId());
                intent.putExtra("clientId", getOrder(myposition).getClientId());
                intent.putExtra("offerId", getOrder(myposition).getOfferId());
                intent.putExtra("clientPhone", getOrder(myposition).getClientPhone());
                intent.putExtra("Image", getOrder(myposition).getImage());
                intent.putExtra("ServiceName", getOrder(myposition).getServiceName());
                intent.putExtra("Time", getOrder(myposition).getExpectedTime());
                intent.putExtra("status", getOrder(myposition).getOrderStatus());
                ctx.startActivity(intent);
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } else {
                    activity.overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
            }
        });
        return view;
    }

    // заказ по позиции
    orderItem_progress_sp getOrder(int position) {
        return ((orderItem_progress_sp) getItem(position));
    }
    /**
     * Returns the saved "My_Lang" value from the "settings" preferences, or the device locale's
     * language code when none is stored.
     */
    public String getLocal(){
        Locale locale = Locale.getDefault();
        String def_lang = locale.getLanguage();
        SharedPreferences pref = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return pref.getString("My_Lang", def_lang);
    }

}
