/*
 * Adapter that lists RegionItem rows, each with a localized name, an image loaded with Glide and a
 * radio button, and keeps at most one region selected after a click. A row click calls
 * setSelectedIndex, which records the index and rewrites every item's check flag, then
 * notifyDataSetChanged rebinds the visible rows. During binding, the shared check listener copies
 * each radio state back into the item's flag and sets the row background. getRegions collects the
 * flagged items as the selection.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Locale;

public class Client_MyRadioAdapter_Regions extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<RegionItem> objects;
    /**
     * Holds the row most recently bound by getView; each call overwrites it.
     */
    View view;
    Client_MyRadioAdapter_Regions(Context context, ArrayList<RegionItem> regions) {
        ctx = context;
        objects = regions;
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
        // используем созданные, но не используемые view
        view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.layout_region_selection, parent, false);
        }

        RegionItem t = getRegion(position);

        // The language is read from preferences on every bind: "ar" shows the Arabic name, and any
        // other value shows the English one.
        if(getLocal().equals("ar"))((TextView) view.findViewById(R.id.Itemname)).setText(t.getRegionName_ar());
        else ((TextView) view.findViewById(R.id.Itemname)).setText(t.getRegionName_en());

        ImageView op = view.findViewById(R.id.icon);

        // If the image fails to load, the region error drawable is shown in its place.
        Glide.with(ctx).load(t.getRegionImage().toString())
                .error(R.drawable.icon_error_region)
                .into(op);

        // присваиваем чекбоксу обработчик
        ((RadioButton) view.findViewById(R.id.cbBox)).setOnCheckedChangeListener(myCheckChangList);
        // пишем позицию
        view.findViewById(R.id.cbBox).setTag(position);
        // заполняем данными
        ((RadioButton) view.findViewById(R.id.cbBox)).setChecked(t.check);
        final RadioButton radioButton = (RadioButton) view.findViewById(R.id.cbBox);
        view.setTag(radioButton);
        RadioButton checkedRadioButton = (RadioButton) view.getTag();
        // selectedIndex overrides the item's flag; before any click it is -1, so every bound row
        // is unchecked and the listener clears that item's flag.
        if (position == selectedIndex) {
            checkedRadioButton.setChecked(true);
        } else {
            checkedRadioButton.setChecked(false);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click records the index, which leaves only this region flagged, then
                // notifyDataSetChanged rebinds the visible rows so every other row is unchecked.
                setSelectedIndex(position);
                RadioButton radioButton = (RadioButton) v.getTag();
                radioButton.setChecked(true);
                notifyDataSetChanged();
            }
        });

        return view;


    }




    // регион по позиции
    RegionItem getRegion(int position) {
        return ((RegionItem) getItem(position));
    }

    /**
     * Returns the items whose flag is set; after a row click that is exactly the clicked region,
     * and before any click it can be empty.
     */
    ArrayList<RegionItem> getRegions() {
        ArrayList<RegionItem> results = new ArrayList<RegionItem>();
        for (RegionItem p : objects) {
            if (p.check)
                results.add(p);
        }
        return results;
    }

    // обработчик для чекбоксов
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // меняем отметку региона
            getRegion((Integer) buttonView.getTag()).check = isChecked;
            // Goes two levels up from the radio button to reach the row whose background is
            // changed, so this depends on how the row layout is nested.
            View parent = (View) buttonView.getParent().getParent();
            if(isChecked){
                parent.setBackgroundResource(R.color.item);
            }else {
                parent.setBackgroundResource(android.R.color.transparent);
            }

        }
    };
    /**
     * Index of the chosen row, or -1 when nothing has been chosen.
     */
    private int selectedIndex=-1;

    public void setSelectedIndex(int ind)
    {
        selectedIndex=ind;
        // Rows scrolled out of sight are not rebound, so their flags are cleared here.
        for (int i = 0; i < objects.size(); i++) objects.get(i).check = i == ind;

    }
    /**
     * Same lookup as the activity's getLocal, falling back to the device language when "My_Lang"
     * is not set.
     */
    public String getLocal(){
        String local_=Locale.getDefault().getLanguage();
        SharedPreferences prefsd = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String s= prefsd.getString("My_Lang", local_);
        return s;
    }

}
