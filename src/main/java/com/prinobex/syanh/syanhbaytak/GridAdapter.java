/*
 * Shows services as grid tiles, each with an image loaded by Glide and a name in Arabic or English
 * depending on layout direction. Tapping a tile opens a confirmation dialog; confirming starts
 * Client_FillOrder2_Select_Region with the service's id, both names and image as extras, and sets
 * a transition animation chosen by layout direction. The context passed in serves for inflation,
 * resources, dialogs and starting activities, and must be an Activity for the animation cast.
 */
package com.prinobex.syanh.syanhbaytak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Locale;

public class GridAdapter extends BaseAdapter {
    /**
     * The constructor keeps the caller's list reference; getCount and getService read it directly.
     */
    LayoutInflater layoutInflater; Context context;ArrayList<ItemService> objects;
    public GridAdapter(Context context, ArrayList<ItemService> tmp) {
        this.context=context;
        this.objects=tmp;
    }


    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    /**
     * Casts the stored entry back to ItemService; position must lie in 0..getCount()-1 or get
     * throws.
     */
    ItemService getService(int position) {
        return ((ItemService) getItem(position));
    }
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id shifts if the list changes.
        return position;
    }

    /**
     * Groups the two views for one getView call; it is not attached to the row, so nothing is
     * reused.
     */
    public class Holder {
        ImageView img;TextView tv;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Holder holder = new Holder();
        // Each call inflates a new tile and ignores the view passed in.
        view = layoutInflater.inflate(R.layout.single_item_grid_services, null);
        holder.tv = (TextView)view.findViewById(R.id.textview);
        holder.img = (ImageView)view.findViewById(R.id.imageview);

        // Each tile gets the full column width and a fixed height of 350 pixels.
        AbsListView.LayoutParams lp =
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 350);
        view.setLayoutParams(lp);

        final ItemService s = getService(i);

        // If loading fails Glide shows the error drawable instead.
        Glide.with(context).load(s.getServiceImage().toString()).
                error(R.drawable.icon_error_servce1).
                into(holder.img);

        // Layout direction, not the saved language preference, decides the label: right-to-left
        // shows the Arabic name.
        if (context.getResources().getConfiguration().getLayoutDirection()==View.LAYOUT_DIRECTION_RTL)
            holder.tv.setText(s.getServiceName_ar());
        else
            holder.tv.setText(s.getServiceName_en());
        view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // s is final, so each tile's listener refers to its own service.
                alert_startOrder(s.getServiceId(),s.getServiceName_ar(),s.getServiceName_en(),s.getServiceImage());
            }
        });
        return view;
    }
    public void alert_startOrder(final String SID, final String SNAME_ar, final String SNAME_en, final String simage){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.message_start_order));
        builder.setPositiveButton(context.getString(R.string.start_order_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Configuration config=context.getResources().getConfiguration();
                Intent i= new Intent(context, Client_FillOrder2_Select_Region.class);
                i.putExtra("serviceId",SID);
                i.putExtra("serviceName_ar",SNAME_ar);
                i.putExtra("serviceName_en",SNAME_en);
                i.putExtra("serviceImage",simage);
                context.startActivity(i);
                // Right-to-left uses the plain animation pair and left-to-right the _back pair;
                // the cast needs context to be an Activity.
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)

                    ((Activity)context).overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
                else
                    ((Activity)context).overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);

            }
        });
        builder.setNegativeButton(context.getString(R.string.start_order_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });
        // show builds and displays the dialog in one call; the negative button only cancels it.
        builder.show();

    }

    /**
     * Returns the saved "My_Lang" preference, or the device language when none is stored.
     */
    public String getLocal() {
        String systemLang = Locale.getDefault().getLanguage();
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String local= prefs.getString("My_Lang", systemLang);
        return local;
    }

}
