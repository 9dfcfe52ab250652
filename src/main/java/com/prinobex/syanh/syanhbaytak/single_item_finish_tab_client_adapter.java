/*
 * Binds finished client orders into list rows. getView reuses or inflates a row and fills its text
 * and icon from the orderItem_progress_client at that position. It also wires the handlers that
 * open the dial pad, the rating screen or the finished-order details. Each handler reads the row
 * position from its own view's tag when clicked and fetches the order again through getOrder, so a
 * recycled row acts on the order it now shows. The fields view and currentOrder are scratch state
 * that every getView call overwrites. The Context given must be an Activity, because the handlers
 * cast it to start screens with transitions.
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

public class single_item_finish_tab_client_adapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<orderItem_progress_client> objects;
    orderItem_progress_client currentOrder;
    View view;
    TransparentProgressDialog pd;
    /**
     * Keeps the caller's list reference rather than a copy, so each getView reads whatever that
     * list holds at the moment.
     */
    single_item_finish_tab_client_adapter(Context context, ArrayList<orderItem_progress_client> orders) {
        ctx = context;
        objects = orders;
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
        // The position serves as the id, so an item's id changes when items before it are inserted
        // or removed.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        view = convertView;
        // A row is inflated only when the list has no recycled one to hand over; a reused row
        // still shows the previous order, which is why every field below is set again.
        if (view == null) {
            view = lInflater.inflate(R.layout.single_item_finish_tab_client, parent, false);
        }

        currentOrder = getOrder(position);

        // заполняем View в пункте списка данными заказа
        ((TextView) view.findViewById(R.id.time)).setText(currentOrder.getOrderTime());
        ((TextView) view.findViewById(R.id.servicename)).setText(currentOrder.getServiceName());
        ((TextView) view.findViewById(R.id.ordernum)).setText(currentOrder.getOrderNum());
        // The status is compared as the exact string "3", the value the new-tab adapter's cancel
        // writes. Such rows hide both info blocks, the rating action and the call button.
        if(currentOrder.getOrderStatus().equals("3")){
            view.findViewById(R.id.l1).setVisibility(View.GONE);
            view.findViewById(R.id.l2).setVisibility(View.GONE);
            view.findViewById(R.id.evalaction).setVisibility(View.GONE);
            view.findViewById(R.id.call).setVisibility(View.GONE);
        }
        else{
            // Any other status must make these visible again, because a recycled row may come from
            // a status "3" order where they were hidden.
            view.findViewById(R.id.l1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.l2).setVisibility(View.VISIBLE);
            FrameLayout evalaction_client = (FrameLayout) view.findViewById(R.id.evalaction);
            evalaction_client.setVisibility(View.VISIBLE);
            Button call = (Button) view.findViewById(R.id.call);
            call.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.cost)).setText(currentOrder.getExpectedCost());
            ((TextView) view.findViewById(R.id.finish_time)).setText(currentOrder.getExpectedTime());
            ((TextView) view.findViewById(R.id.sp)).setText(currentOrder.getSpName());

            //call sp
            call.setTag(position);
            // The listener is replaced on every bind and resolves the phone from the tagged
            // position at click time, not from the shared currentOrder field, which by then may
            // hold another row's order.
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int myposition = (Integer) view.getTag();
                    String phone = getOrder(myposition).getSpPhone();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only opens the dialer with "tel:" plus the stored number filled
                    // in; it places no call and needs no call permission.
                    intent.setData(Uri.parse("tel:" + phone));
                    ctx.startActivity(intent);
                }
            });

            //evaluate
            evalaction_client.setTag(position);
            evalaction_client.setOnClickListener(new View.OnClickListener() {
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
                    // This cast runs after the rating screen has already been started, so a
                    // non-Activity Context would throw only here.
                    Activity activity = (Activity) ctx;
                    // RTL layouts use one animation pair and LTR layouts the mirrored "_back"
                    // pair, so the slide follows the reading direction.
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    } else {
                        activity.overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                    }
                }
            });
        }
        String[] service_status_labels = ctx.getResources().getStringArray(R.array.order_status);
        // The status string is parsed as an index into the order_status array: "2" selects the
        // third label. A non-numeric status throws NumberFormatException, and one past the array's
        // end throws ArrayIndexOutOfBoundsException.
        String stuts = service_status_labels[Integer.parseInt(currentOrder.getOrderStatus())];
        ((TextView) view.findViewById(R.id.orderstatus)).setText(stuts);
        ((TextView) view.findViewById(R.id.order_desc)).setText(currentOrder.getOrderDesc());
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // Glide loads the image's string form asynchronously into the icon and shows
        // icon_error_servce1 if the load fails.
        Glide.with(ctx).load(currentOrder.getImage().toString()).error(R.drawable.icon_error_servce1).into(icon);


        // The details tap is wired for every status, including "3", and sends ids, image, service
        // name, expected time and status along with the order number.
        FrameLayout order_details = (FrameLayout) view.findViewById(R.id.orderdetails);
        order_details.setTag(position);
        order_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int myposition = (Integer) view.getTag();
                Activity activity = (Activity) ctx;
                Configuration config = ctx.getResources().getConfiguration();
                Intent intent = new Intent(ctx, ClientOrderDetailsFinish.class);
                intent.putExtra("orderNum", getOrder(myposition).getOrderNum());
                intent.putExtra("spId", getOrder(myposition).getSpId());
                intent.putExtra("clientId", getOrder(myposition).getClientId());
                intent.putExtra("offerId", getOrder(myposition).getOfferId());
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
    orderItem_progress_client getOrder(int position) {
        return ((orderItem_progress_client) getItem(position));
    }
    /**
     * Returns the language saved under "My_Lang" in the "settings" preferences, falling back to
     * the device locale's language code, for example "en".
     */
    public String getLocal(){
        Locale locale = Locale.getDefault();
        String def_lang = locale.getLanguage();
        SharedPreferences pref = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return pref.getString("My_Lang", def_lang);
    }
}
