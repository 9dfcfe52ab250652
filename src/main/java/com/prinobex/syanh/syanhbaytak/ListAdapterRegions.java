/*
 * Shows a list of RegionItem objects as item_region rows, each with a name, a Glide-loaded picture
 * and a checkbox. The row shows the Arabic name when the layout direction is right-to-left and the
 * English one otherwise. The adapter keeps the caller's list by reference. The checkbox listener
 * writes each tick straight into that item's check flag and colours the row. getRegions then reads
 * those flags back to return the ticked regions.
 */
package com.prinobex.syanh.syanhbaytak;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Locale;

public class ListAdapterRegions extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    ArrayList<RegionItem> objects;

    /**
     * Keeps the passed list itself, not a copy, so check flags set through the rows show up in the
     * caller's list too.
     */
    ListAdapterRegions(Context context, ArrayList<RegionItem> region) {
        ctx = context;
        objects = region;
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
        // Ids are just positions, so an item's id changes if the list is reordered.
        return position;
    }

    /**
     * Scratch field reused by every getView call; it only holds the row currently being filled.
     */
    View view ;
    // пункт списка
    /**
     * tag all icon error with  icon_error_region
     * @param position
     * @param convertView
     * @param parent
     * @return view
     */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_region, parent, false);
        }
        // The name language here follows the layout direction, not the saved preference that
        // getLocal reads.
        RegionItem p = getRegion(position);

        // заполняем View в пункте списка данными из региона: наименование
        if ( ctx.getResources().getConfiguration().getLayoutDirection()== View.LAYOUT_DIRECTION_RTL){
            ((TextView) view.findViewById(R.id.Itemname)).setText(p.getRegionName_ar());

        }
        else{
            ((TextView) view.findViewById(R.id.Itemname)).setText(p.getRegionName_en());

        }
        // picture
        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        // Loads the picture from the string form of the item's image; if loading fails the row
        // shows icon_error_region instead.
        Glide.with(ctx).load(p.getRegionImage().toString() ) . error(R.drawable.icon_error_region). into(imageView);
        // чекбокс
        final CheckBox cbBuy = (CheckBox) view.findViewById(R.id.cbBox);
        // присваиваем чекбоксу обработчик
        cbBuy.setOnCheckedChangeListener(myCheckChangList);
        // пишем позицию
        cbBuy.setTag(position);
        // заполняем данными из регионов: да/нет
        cbBuy.setChecked(p.check);
        // The tag and listener are set before setChecked above. On a recycled row the listener
        // therefore fires for this position and repaints the background to match. The row is
        // tagged with its own checkbox so the click handler below can reach it.
        view.setTag(cbBuy);
      // слушатель нажатия на регион в списке
        view.setOnClickListener(new View.OnClickListener() {

            // A tap anywhere on the row flips the checkbox, which then runs the shared listener
            // and updates the item and the background.
            public void onClick(View clickedView) {
                ((CheckBox) clickedView.getTag()).setChecked(!cbBuy
                        .isChecked());
            }
        });
        return view;
    }

    // обработчик чекбоксов: отмечаем регион и подсвечиваем пункт
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // меняем данные региона
            RegionItem p = getRegion((Integer) buttonView.getTag());
            p.check = isChecked;
            // Two parents up from the checkbox is taken as the row, so this depends on how
            // item_region nests the checkbox.
            View v = (View) buttonView.getParent().getParent();
             if(isChecked) {
                 v.setBackgroundResource(R.color.item);
             }
             else {
                 v.setBackgroundResource(android.R.color.transparent);
             }
        }
    };

    // регион по позиции
    RegionItem getRegion(int position) {
        return ((RegionItem) getItem(position));
    }

    //получить выбранные регионы
    ArrayList<RegionItem> getRegions() {
       ArrayList<RegionItem> box = new ArrayList<>();
        // Collects ticked items in list order; the result is an empty list when none are ticked.
        for (RegionItem p : objects) {
            // если да
            if (p.check)
                box.add(p);
        }
        return box;
    }


    /**
     * @return local default
     */

    public String getLocal() {
        String Ln= Locale.getDefault().getLanguage();
        SharedPreferences share = ctx.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        // Returns the saved My_Lang value from the settings preferences, or the device language
        // code such as en when none is saved.
        String Str = share.getString("My_Lang",Ln);

        return  Str ;
    }
}
