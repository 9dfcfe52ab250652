/*
 * Binds each rating item to a row showing finish time, service cost, rating text, service name, a
 * star rating and the service image. Rows reuse convertView when one is passed in. Glide loads the
 * image from the item's string address and shows a fallback drawable if loading fails. getLocal
 * returns the language saved in the "settings" preferences, or the device language if none is
 * saved.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Locale;

public class single_item_sp_adapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<RatingItem> objects;
    RatingItem rating;
    View view;
    LinearLayout linear;
    TransparentProgressDialog pd;

    single_item_sp_adapter(Context context, ArrayList<RatingItem> rates) {
        ctx = context;
        objects = rates;
        this.pd = new TransparentProgressDialog(ctx, R.drawable.icon_f1);
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        return position;
    }

    // пункт списка
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in place, so every field below is set again on each call.
        view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.single_item_sp_rating, parent, false);
        }
        linear = (LinearLayout) view.findViewById(R.id.linear);
        rating=getOrder(position);
        ((TextView) view.findViewById(R.id.time)).setText(rating.getFinishTime());
        ((TextView) view.findViewById(R.id.cost)).setText(rating.getServiceCost());
        ((TextView) view.findViewById(R.id.eval_text)).setText(rating.getRatingText());
        ((TextView) view.findViewById(R.id.servicename)).setText(rating.getServiceName());
        ImageView iv=(ImageView) view.findViewById(R.id.icon);
        ((RatingBar) view.findViewById(R.id.rate)).setRating(Float.parseFloat(rating.getRatingPercent()));
        // Glide ties the load to ctx, and into(iv) replaces any earlier request on the recycled
        // image view.
        Glide.with(ctx).load(rating.getServiceImage().toString()).error(R.drawable.icon_error_servce1).into(iv);
        return view;
    }
    // товар по позиции
    RatingItem getOrder(int position) {
        // The cast always succeeds because objects holds only RatingItem.
        return ((RatingItem) getItem(position));
    }
    public String getLocal(){
        String currentLanguage = Locale.getDefault().getLanguage();
        SharedPreferences prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String myLang= prefs.getString("My_Lang", currentLanguage);
        return myLang;
    }
}
