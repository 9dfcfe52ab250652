/*
 * Fills a list with rows that each show a title and an icon taken from two parallel arrays at the
 * same position, plus an arrow at the end side whose drawable depends on the list's layout
 * direction.
 */
package com.prinobex.syanh.syanhbaytak;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.Locale;

public class CustomListAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] itemname;

    /**
     * Must have at least as many entries as itemname, since getView indexes both with the same
     * position.
     */
    private final Integer[] imgid;

    public CustomListAdapter(Activity context, String[] itemname, Integer[] imgid) {
        super(context, R.layout.item_list_more, itemname);

        this.context = context;
        this.itemname = itemname;

        this.imgid = imgid;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on every call; the recycled view argument is not reused.
        View rowView = inflater.inflate(R.layout.item_list_more, null, true);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.Itemname);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

        if (ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL){
            // The relative setter puts the arrow in the end slot, which is on the left in
            // right-to-left layouts, and that direction uses its own drawable.
            txtTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.arrow_ar,0);
        }
        else {
            txtTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
        }

        txtTitle.setText(itemname[position]);
        imageView.setImageResource(imgid[position]);

        return rowView;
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
