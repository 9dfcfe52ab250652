/*
 * Shows a list of ItemService objects as item_service rows, each with a name, a Glide-loaded
 * picture and a checkbox. The Arabic name is shown only when getLocal returns ar; getLocal reads
 * saved preferences again for every row drawn. Ticking a row writes the check flag straight into
 * the caller's list item and colours the row. getServices returns the ticked items.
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

public class ListAdapterServices extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    ArrayList<ItemService> objects;

    /**
     * Holds the caller's list by reference, so check flags changed here are visible to the caller.
     */
    ListAdapterServices(Context context, ArrayList<ItemService> service) {
        ctx = context;
        objects = service;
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

    /**
     * Scratch field shared by every getView call; it only holds the row currently being filled.
     */
    View view ;
    // пункт списка
    /**
     * tag all icon error with  icon_error_servce1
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
            view = lInflater.inflate(R.layout.item_service, parent, false);
        }
        // With no saved My_Lang and a device language of ar, getLocal gives ar and the Arabic name
        // is used; any other value, such as en, picks the English name.
        ItemService p = getService(position);
        // заполняем View в пункте списка данными из услуги: наименование
        if(getLocal().equals("ar")) {
            ((TextView) view.findViewById(R.id.Itemname)).setText(p.getServiceName_ar());
        }
        else{
            ((TextView) view.findViewById(R.id.Itemname)).setText(p.getServiceName_en());
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        // Loads the picture from the string form of the item's image, showing icon_error_servce1
        // if loading fails.
        Glide.with(ctx).load(p.getServiceImage().toString() ) . error(R.drawable.icon_error_servce1). into(imageView);

        // чекбокс
        final CheckBox cbBuy = (CheckBox) view.findViewById(R.id.cbBox);
        // присваиваем чекбоксу обработчик
        cbBuy.setOnCheckedChangeListener(myCheckChangList);
        // пишем позицию
        cbBuy.setTag(position);
        // заполняем данными из услуг: да/нет
        cbBuy.setChecked(p.check);
        // Position tag and listener are set before setChecked, so on a recycled row the listener
        // updates this position's item and background. The row is tagged with its checkbox for the
        // click handler.
        view.setTag(cbBuy);
        // слушатель нажатия на услугу в списке
        view.setOnClickListener(new View.OnClickListener() {

            // A tap anywhere on the row flips the checkbox, which in turn runs the shared
            // listener.
            public void onClick(View clickedView) {
                ((CheckBox) clickedView.getTag()).setChecked(!cbBuy
                        .isChecked());
            }
        });
        return view;
    }

    // обработчик чекбоксов: отмечаем услугу и подсвечиваем пункт
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // меняем данные услуги
            ItemService p = getService((Integer) buttonView.getTag());
            p.check = isChecked;
            // Treats the checkbox's grandparent as the row, so this relies on the nesting in
            // item_service.
            View v = (View) buttonView.getParent().getParent();
            if(isChecked) {
                v.setBackgroundResource(R.color.item);
            }
            else {
                v.setBackgroundResource(android.R.color.transparent);
            }
        }
    };

    // услуга по позиции
    ItemService getService(int position) {
        return ((ItemService) getItem(position));
    }

    //получить выбранные услуги
    ArrayList<ItemService> getServices() {
        ArrayList<ItemService> box = new ArrayList<ItemService>();
        // Returns ticked items in list order, or an empty list when none are ticked.
        for (ItemService p : objects) {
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
        // Saved My_Lang from the private settings preferences wins; otherwise the device language
        // code is returned.
        String Str = share.getString("My_Lang",Ln);

        return  Str ;
    }


}
