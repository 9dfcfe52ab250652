/*
 * Fills each row of a list with an OrderItem in the single_item_new_tab_sp layout. Each row is
 * paired, by the same index, with a flag from the offers list passed to the constructor. getView
 * sets the text fields, loads the icon with Glide and picks the status text and button label from
 * the flag. It also wires two click handlers that open another screen with the order number and
 * time as extras. The offers list needs an entry for every order, and ctx must be an Activity
 * because the handlers cast it to run the screen transition.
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

import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Locale;

public class single_item_new_tab_sp_adapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<OrderItem> objects;
    /**
     * Shared across getView calls and overwritten on each one, so it only holds the row most
     * recently bound.
     */
    View view;
    String st;
    OrderItem p;
    /**
     * Parallel to objects: the entry at index i is the offer flag for order i, compared against
     * "yes".
     */
    ArrayList<String> offers_yes_no_for_orders;


    single_item_new_tab_sp_adapter(Context context, ArrayList<OrderItem> products, ArrayList<String> offers) {
        ctx = context;
        objects = products;
        offers_yes_no_for_orders=offers;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    @Override
    public int getCount() {
        // The row count comes from the order list alone, so the flags list is only read by index
        // and never sized here.
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the order itself.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates only when none exists; every field
        // is rewritten below, so a recycled row's old values never show.
        view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.single_item_new_tab_sp, parent, false);
        }
        p = getOrder(position);
        // Throws IndexOutOfBoundsException if the flags list is shorter than the order list.
        st=offers_yes_no_for_orders.get(position);
        ((TextView) view.findViewById(R.id.time)).setText(p.getTime());
        ((TextView) view.findViewById(R.id.servicename)).setText(p.getService_name());

        Button b=view.findViewById(R.id.showoffer);
        // Index 0 is used for "yes" and index 1 for anything else, so this array needs at least
        // two entries.
        String choice3[] = ctx.getResources().getStringArray(R.array.order_status_sp_offer);

        // Only an exact, case-sensitive "yes" takes this branch; "Yes", "no" or an empty string
        // all show the send-offer state.
        if (st.equals("yes")) {
            ((TextView) view.findViewById(R.id.orderstatus)).setText(choice3[0].toString());
            b.setText(ctx.getResources().getString(R.string.show_offer_sp));
        }else{
            ((TextView) view.findViewById(R.id.orderstatus)).setText(choice3[1].toString());
            b.setText(ctx.getResources().getString(R.string.send_offer_sp));
        }

        ((TextView) view.findViewById(R.id.ordernum)).setText(p.getOrder_num());
        ((TextView) view.findViewById(R.id.order_desc)).setText(p.getOrder_desc());

        ImageView im = view.findViewById(R.id.icon);
        // If the image fails to load, Glide shows the error drawable in its place.
        Glide.with(ctx).
                load(p.getImage().toString()).
                error(R.drawable.icon_error_servce1).into(im);


        // The position is stored on the button so the click reads the row it was last bound to,
        // since a recycled button gets a new tag and listener each time.
        b.setTag(position);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               final  int pos = (int) v.getTag();
               // Re-reads the flag at click time instead of using st, which later getView calls
               // may have changed.
               if(offers_yes_no_for_orders.get(pos).equals("yes")){


                   Activity act = (Activity) ctx;
                   Configuration conf = ctx.getResources().getConfiguration();
                    Intent i= new Intent(ctx,Sp_ShowOffers.class);
                    i.putExtra("order_num",getOrder(pos).getOrder_num());
                    i.putExtra("sendoffer",offers_yes_no_for_orders.get(pos));
                    i.putExtra("order_time",getOrder(pos).getTime());

                    ctx.startActivity(i);
                    // In right-to-left layouts the transition uses one animation pair, otherwise
                    // the mirrored "back" pair.
                    if (conf.getLayoutDirection() == ViewCompat.LAYOUT_DIRECTION_RTL) {
                        act.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    } else {
                        act.overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                    }
                }else {

                   Activity act = (Activity) ctx;
                   Configuration conf = ctx.getResources().getConfiguration();
                    Intent i= new Intent(ctx,ServiceProvider_Send_Offer.class);
                    i.putExtra("order_num",getOrder(pos).getOrder_num());
                    i.putExtra("order_time",getOrder(pos).getTime());

                    ctx.startActivity(i);
                    if (conf.getLayoutDirection() == ViewCompat.LAYOUT_DIRECTION_RTL) {
                        act.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    } else {
                        act.overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                    }

                }
            }
        });

        // Tapping the details area opens the details screen with the same three extras, including
        // the offer flag.
        FrameLayout fe = view.findViewById(R.id.orderdetails);
        fe.setTag(position);
        fe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final int pos = (int) v.getTag();
                Activity act = (Activity) ctx;
                Configuration conf = ctx.getResources().getConfiguration();
                Intent i = new Intent(ctx, SP_Order_Details.class);
                i.putExtra("order_num", getOrder(pos).getOrder_num());
                i.putExtra("sendoffer", offers_yes_no_for_orders.get(pos));
                i.putExtra("order_time", getOrder(pos).getTime());

                ctx.startActivity(i);
                if (conf.getLayoutDirection() == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    act.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } else {
                    act.overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }

            }

        });


        return view;
    }

    // товар по позиции
    OrderItem getOrder(int position) {
        return ((OrderItem) getItem(position));
    }

    /**
     * Returns the saved "My_Lang" value from the "settings" preferences, falling back to the
     * device language code, for example "en".
     */
    public String getLocal() {
        Locale locale= Locale.getDefault();
        String l=locale.getLanguage();
        SharedPreferences pref = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return  pref.getString("My_Lang", l);
    }
}
