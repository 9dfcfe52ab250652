/*
 * Fills one list row for each in-progress order of a service provider, showing time, service name,
 * number, status, expected cost, arrival time, description and a Glide-loaded image. getView
 * reuses or inflates the row, writes the fields, and stores the row position as a tag on three
 * clickable views. At click time each listener reads that tag back and fetches the order through
 * getOrder, so it opens the dialer, the details screen or the tracking screen for the right order
 * even after rows are recycled. The context must be an Activity, because the two screen-opening
 * listeners cast it to run slide animations.
 */
package com.prinobex.syanh.syanhbaytak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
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

public class single_item_progress_tab_sp_adapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<orderItem_progress_sp> objects;
    /**
     * currentOrder and view are shared fields overwritten on every getView call, so they hold only
     * the last row bound; the listeners look orders up by tag instead of reading them.
     */
    orderItem_progress_sp currentOrder;
    View view;
    /**
     * The list is kept by reference, so changes the caller makes show up after
     * notifyDataSetChanged.
     */
    single_item_progress_tab_sp_adapter(Context context,ArrayList<orderItem_progress_sp> orders) {
        ctx = context;
        objects = orders;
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
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused when the list passes one, and a new row is inflated only
        // otherwise; every field is rewritten below, so nothing from the old order remains
        // visible.
        view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.single_item_progress_tab_sp, parent, false);
        }
        currentOrder = getOrder(position);
        TextView orderDate  = (TextView) view.findViewById(R.id.time);
        orderDate.setText(currentOrder.getOrderTime());
        TextView serviceName  = (TextView) view.findViewById(R.id.servicename);
        serviceName.setText(currentOrder.getServiceName());
        TextView orderNum  = (TextView) view.findViewById(R.id.ordernum);
        orderNum.setText(currentOrder.getOrderNum());
        // The status is a numeric string used as an index into order_status, so "2" picks the
        // third label; a non-numeric value throws NumberFormatException and an out-of-range one
        // throws ArrayIndexOutOfBoundsException.
        String val = ctx.getResources().getStringArray(R.array.order_status)[Integer.parseInt(currentOrder.getOrderStatus())];
        TextView orderStatus  = (TextView) view.findViewById(R.id.orderstatus);
        orderStatus.setText(val);
        TextView exp_cost  = (TextView) view.findViewById(R.id.expected_cost);
        exp_cost.setText(currentOrder.getExpectedCost());
        // Same index lookup for the expected time, into expected_time_to_reach_client.
        String exp_time = ctx.getResources().getStringArray(R.array.expected_time_to_reach_client)[Integer.parseInt(currentOrder.getExpectedTime())];
        TextView exptime  = (TextView) view.findViewById(R.id.exp_time);
        exptime.setText(exp_time);
        TextView ordDesc  = (TextView) view.findViewById(R.id.order_desc);
        ordDesc.setText(currentOrder.getOrderDesc());
        ImageView image = view.findViewById(R.id.icon);
        // If the image fails to load, Glide shows icon_error_servce1 in its place.
        Glide.with(ctx)
                .load(currentOrder.getImage().toString())
                .error(R.drawable.icon_error_servce1).into(image);
        Button callBtn = view.findViewById(R.id.call);
        // The tag is set on every bind because a recycled button still carries the previous row's
        // position.
        callBtn.setTag(position);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (int) v.getTag();
                String clintPhone = getOrder(tag).getClientPhone();
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:"+clintPhone));
                ctx.startActivity(callIntent);

            }
        });
        FrameLayout showOrder = view.findViewById(R.id.orderdetails);
        showOrder.setTag(position);
        showOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (int) v.getTag();
                Activity temp = (Activity) ctx;
                Configuration config = ctx.getResources().getConfiguration();
                    // Passes the order number, provider, client, offer, phone and the raw status
                    // string to the details screen.
                    Intent i = new Intent(ctx,
                            SpOrderDetailsProgress.class);
                    i.putExtra("orderNum", getOrder(tag).getOrderNum());
                    i.putExtra("spId",getOrder(tag).getSpId());
                    i.putExtra("clientId", getOrder(tag).getClientId());
                    i.putExtra("offerId", getOrder(tag).getOfferId());
                    i.putExtra("clientPhone", getOrder(tag).getClientPhone());
                    i.putExtra("status", getOrder(tag).getOrderStatus());
                    ctx.startActivity(i);
                    // The transition must follow startActivity so that it applies to the screen
                    // just launched; right-to-left layouts get the mirrored animation pair.
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        temp.overridePendingTransition
                                (R.anim.left_to_right,
                                        R.anim.right_to_left);
                    } else {
                        temp.overridePendingTransition
                                (R.anim.left_to_right_back,
                                        R.anim.right_to_left_back);
                    }


            }
        });
        FrameLayout trackBtn = (FrameLayout) view.findViewById(R.id.order_status_follow);
        trackBtn.setTag(position);
        trackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (int) v.getTag();
                Intent intent = new Intent(ctx, ServiceProvider_Track_Order.class);

                Configuration config = ctx.getResources().getConfiguration();
                // With both flags, a tracking screen already in the task is brought to the top and
                // the screens above it are cleared, instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("orderNum", getOrder(tag).getOrderNum());
                intent.putExtra("clientidfinal", getOrder(tag).getClientId());
                ctx.startActivity(intent);
                Activity temp = (Activity) ctx;
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    temp.overridePendingTransition
                            (R.anim.left_to_right,
                                    R.anim.right_to_left);
                } else {
                    temp.overridePendingTransition
                            (R.anim.left_to_right_back,
                                    R.anim.right_to_left_back);
                }

            }
        });
        return view;
    }

    orderItem_progress_sp getOrder(int position) {
        return ((orderItem_progress_sp) getItem(position));
    }
    /**
     * Returns the language saved under My_Lang in the settings preferences, or the device default
     * language code such as "en" when none is saved.
     */
    public String getLocal(){
        String defLang = Locale.getDefault().getLanguage();
        SharedPreferences prefs = ctx.getSharedPreferences("settings",Context.MODE_PRIVATE);
        return prefs.getString("My_Lang",defLang);
    }
}
