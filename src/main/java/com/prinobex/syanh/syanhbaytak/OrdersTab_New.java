package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Locale;

public class OrdersTab_New extends Fragment {

    /**
     * Banner for a missing network. fillData hides it when it starts and shows it when the device
     * is offline or a query fails with FirebaseNetworkException; fillData_refresh hides it only
     * after its connectivity check passes and never shows it.
     */
    LinearLayout l_network;
    /**
     * Pull-to-refresh container around the list. It is also the anchor view for every Snackbar in
     * this fragment, so it must exist before any load reports a message.
     */
    SwipeRefreshLayout linear;
    TransparentProgressDialog pd;

    /**
     * Rows handed to the adapter, in the orderTime-descending order of the orders query, filtered
     * by service and region. Its identity marks the current load: each reset assigns a new list,
     * and callbacks that captured an older list stop at their next check.
     */
    ArrayList<OrderItem> orders;
    /**
     * Rebuilt at every reset with the new empty lists, and once more at the end of a load, when
     * orders and the yes/no flags are complete and of equal length.
     */
    single_item_new_tab_sp_adapter orderAdapter;

    /**
     * Ids read from user_services and user_regions for the signed-in user during a load;
     * service_exist and region_exist search them when filtering orders. The chained callbacks fill
     * both before the orders query starts, so the filter never sees a half-filled list from the
     * same load.
     */
    ArrayList<String> services,regions;

    private FirebaseAuth mAuth;
    ListView lvMain;
    LinearLayout nodata;

    /**
     * order_ids holds the orderNum of each kept order at the same index as its row in orders;
     * order_ids_in_offers holds the orderNum of each of the user's offers with offerStatus "0";
     * offers_yes_no_for_orders gets one "yes" or "no" per entry of order_ids, in the same order,
     * so flag i belongs to row i.
     */
    ArrayList<String> order_ids,order_ids_in_offers,offers_yes_no_for_orders;

    Button retry;
    ListView lv;

    /**
     * Together they decide when a load starts: setUserVisibleHint records visibility, onStart and
     * onStop record the started state, and whichever of the two turns true second triggers
     * fillData.
     */
    private boolean isVisible;
    private boolean isStarted;


    /**
     * Written by doInBackground on a worker thread and read afterwards by onPostExecute on the
     * main thread, which AsyncTask runs in that order.
     */
    String token;
    private FirebaseAuth mAuth_sp;


    /**
     * Builds the view, creates empty lists, wires the scroll, refresh and retry listeners and
     * starts the token update. It starts no order load itself; that waits for onStart or
     * setUserVisibleHint, once the fragment is both started and visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_orders_tab__new, container, false);

        pd = new TransparentProgressDialog(getContext(), R.drawable.icon_f1);


        // The lists exist from here on, so the listeners and lifecycle callbacks can replace them;
        // onStart, which runs after this method, replaces them again before any load it starts.
        orders=new ArrayList<>();
        nodata=(LinearLayout)root.findViewById(R.id.l_data);
        services=new ArrayList<>();
        regions=new ArrayList<>();
        order_ids=new ArrayList<>();
        order_ids_in_offers=new ArrayList<>();
        offers_yes_no_for_orders=new ArrayList<>();


        linear=(SwipeRefreshLayout) root.findViewById(R.id.linear);

        lvMain=(ListView)root.findViewById(R.id.lvMain);

        // Shared by both load methods, which read the current user's uid from it at the start of
        // each load.
        mAuth = FirebaseAuth.getInstance();

        // Decides on each scroll callback whether the refresh container may react to a pull, based
        // on the list's position.
        lvMain.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Last value passed to setEnabled. It starts false, so a callback that finds the list
            // away from the top changes nothing until the list has once been at the top;
            // afterwards setEnabled is called only when the computed value differs from this one.
            private boolean scrollEnabled;
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                boolean enable =false;
                // pull-to-refresh is enabled only when the list is scrolled to its top
                int top = (lvMain != null && lvMain.getChildCount() != 0) ? lvMain.getChildAt(0).getTop() : 0;
                // The second callback argument is the first visible position. An empty list gives
                // top 0 and counts as at the top. Example: first visible position 0 with its view
                // at top -12 pixels is partly scrolled, so refresh is disabled; at top 0 it is
                // enabled.
                if( i ==0 &&  top >= 0 ){
                    enable = true;
                }
                if(linear != null && scrollEnabled != enable){
                    linear.setEnabled(enable);
                    scrollEnabled = enable;
                }
            }
        });



        // In a right-to-left layout the whole view is mirrored around its vertical axis by a 180
        // degree Y rotation; any other direction keeps rotation 0.
        if(getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
        {
            root.setRotationY(180);
        }else
        {
            root.setRotationY(0);
        }


        // Pull-to-refresh resets every list and the adapter before reloading, so results are not
        // appended to the previous load and no previous rows stay on screen.
        linear.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Assigning new lists here, rather than clearing the old ones, is what lets a load
                // already running detect that it has been replaced.
                orders=new ArrayList<>();
                services=new ArrayList<>();
                regions=new ArrayList<>();
                order_ids=new ArrayList<>();
                order_ids_in_offers=new ArrayList<>();
                offers_yes_no_for_orders=new ArrayList<>();
                orderAdapter =new single_item_new_tab_sp_adapter(getContext(), orders,offers_yes_no_for_orders);
                lvMain.setAdapter(orderAdapter);
                // Refresh uses fillData_refresh, which reports progress through the swipe spinner
                // and must stop it on its success, empty, stale and failure paths.
                fillData_refresh();
            }
        });






        // Both views are looked up after the listeners above are set, but before any load can run,
        // since loads start only from onStart or later.
        l_network=(LinearLayout)root.findViewById(R.id.l_network);
        retry=(Button)root.findViewById(R.id.retry);


        // Same reset as pull-to-refresh, followed by fillData, which opens the progress dialog and
        // shows the banner again if the device is still offline.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orders=new ArrayList<>();
                services=new ArrayList<>();
                regions=new ArrayList<>();
                order_ids=new ArrayList<>();
                order_ids_in_offers=new ArrayList<>();
                offers_yes_no_for_orders=new ArrayList<>();

                orderAdapter =new single_item_new_tab_sp_adapter(getContext(), orders,offers_yes_no_for_orders);
                lvMain.setAdapter(orderAdapter);
                fillData();
            }
        });


        // Runs on every view creation, independent of the order loads; it does nothing when the
        // connectivity check fails at this moment.
        update_token_sp();



        return root;
    }




    /**
     * Returns false when there is no active network, for which getActiveNetworkInfo returns null,
     * or when it is not connected. It checks only the device's link, so a query can still fail
     * later with FirebaseNetworkException, which each callback handles itself.
     */
    public static boolean isNetworkAvailable(Context con) {
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
    /**
     * Opens or closes the TransparentProgressDialog used by fillData; several paths may close it,
     * including a load that stops because it has been replaced.
     */
    private void showProgress(boolean show) {

        if (show) {
            pd.show();
        }
        else {
            pd.dismiss();
        }
    }
    /**
     * Loads the list with the progress dialog. A signed-in user is required, since getUid() is
     * called on getCurrentUser() without a null check. Each failed query closes the dialog and
     * shows a Snackbar; a FirebaseNetworkException also shows the network banner, any other
     * exception the register_error message.
     */
    void fillData() {
        // orders stands for the lists this load fills. A later load replaces them, and this load's
        // callbacks then stop.
        final ArrayList<OrderItem> list = orders;
        // Both indicators are hidden first so an earlier load's empty or offline state does not
        // stay on screen while this one runs.
        nodata.setVisibility(View.INVISIBLE);
        l_network.setVisibility(View.INVISIBLE);

        final String userId = mAuth.getCurrentUser().getUid();


        // Offline at the start: only the banner and a Snackbar appear, no query runs and the
        // progress dialog is never opened.
        if (!isNetworkAvailable(getContext())) {
            l_network.setVisibility(View.VISIBLE);
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

        } else {
            showProgress(true);
            // The admin contact lookup comes first and gates the rest: if it fails or finds no
            // document, no order is loaded at all.
            FirebaseFirestore.getInstance().collection("admin")
                    .whereEqualTo("type", "primary_admin")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // The fragment may have left its activity while the query ran.
                            if (getActivity() == null) return;
                            if (task.isSuccessful()) {
                                QuerySnapshot document = task.getResult();
                                // An empty admin result shows no_data as a Snackbar but leaves the
                                // nodata view hidden, unlike an empty orders result.
                                if (document.isEmpty()) {
                                    showProgress(false);
                                    Snackbar.make(linear,getString(R.string.no_data), Snackbar.LENGTH_LONG).show();

                                } else {
                                    // Only the first matching admin document is read; others
                                    // matching primary_admin are ignored. Each of the six fields
                                    // must be present, because get returns null for a missing
                                    // field and toString would then throw inside the callback.
                                    String email_for_client = document.getDocuments().get(0).get("email_for_client").toString();
                                    String  email_for_sp = document.getDocuments().get(0).get("email_for_sp").toString();
                                    String  phone_for_client = document.getDocuments().get(0).get("phone_for_client").toString();
                                    String  phone_for_sp = document.getDocuments().get(0).get("phone_for_sp").toString();

                                    String  phone_gen = document.getDocuments().get(0).get("phone_gen").toString();
                                    String  email_gen = document.getDocuments().get(0).get("email_gen").toString();
                                    // The six values go into the private preferences file named
                                    // admin; apply writes them in the background, so the chain
                                    // continues without waiting for the disk.
                                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("admin", Context.MODE_PRIVATE).edit();
                                    editor.putString("email_for_client",email_for_client);
                                    editor.putString("email_for_sp",email_for_sp);
                                    editor.putString("phone_for_client",phone_for_client);
                                    editor.putString("phone_for_sp",phone_for_sp);
                                    editor.putString("phone_gen",phone_gen);
                                    editor.putString("email_gen",email_gen);
                                    editor.apply();


                                    // Second step, started only after the admin values were
                                    // stored: the user's service links.
                                    FirebaseFirestore.getInstance().collection("user_services")
                                            .whereEqualTo("user_service_userId",userId)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                    if (getActivity() == null) return;
                                                    if (task.isSuccessful()) {
                                                        QuerySnapshot document = task.getResult();
                                                        // Without any service link no order could pass the
                                                        // filter, so the chain stops here with the no_data
                                                        // Snackbar instead of querying regions and orders.
                                                        if (document.isEmpty()) {
                                                            showProgress(false);
                                                            Snackbar.make(linear,getString(R.string.no_data), Snackbar.LENGTH_LONG).show();

                                                        } else {
                                                            // Staleness check before touching the shared lists:
                                                            // if a reset replaced orders while this query ran,
                                                            // the field services already names the new load's
                                                            // list, and adding these ids would mix them into it.
                                                            // It follows the empty check, so an empty result
                                                            // still shows its Snackbar.
                                                            if (list != orders) { showProgress(false); return; }
                                                            for(DocumentSnapshot bb : task.getResult())
                                                            {
                                                                // Every matched document must carry
                                                                // user_service_serviceId. Duplicate ids are kept;
                                                                // service_exist stops at the first match anyway.
                                                                services.add(bb.get("user_service_serviceId").toString());
                                                            }
                                                            // Third step: the user's region links, filled into
                                                            // regions before the orders query starts.
                                                            FirebaseFirestore.getInstance().collection("user_regions")
                                                                    .whereEqualTo("user_region_userId",userId)
                                                                    .get()
                                                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                            if (getActivity() == null) return;
                                                                            if (task.isSuccessful()) {
                                                                                QuerySnapshot document = task.getResult();
                                                                                // No region link: the chain stops with no_data, as
                                                                                // for services.
                                                                                if (document.isEmpty()) {
                                                                                    showProgress(false);
                                                                                    Snackbar.make(linear,getString(R.string.no_data), Snackbar.LENGTH_LONG).show();

                                                                                } else {
                                                                                    if (list != orders) { showProgress(false); return; }
                                                                                    for(DocumentSnapshot bb : task.getResult())
                                                                                    {
                                                                                        // Every matched document must carry
                                                                                        // user_region_regionId.
                                                                                        regions.add(bb.get("user_region_regionId").toString());
                                                                                    }

                                                                                    // Fourth step: all orders whose orderStatus_pos
                                                                                    // equals the string "0", sorted by orderTime
                                                                                    // descending. The query is not limited to the user,
                                                                                    // so filtering by service and region happens on the
                                                                                    // device over every such order.
                                                                                    FirebaseFirestore.getInstance().collection("orders")
                                                                                            .whereEqualTo("orderStatus_pos","0")
                                                                                            .orderBy("orderTime", Query.Direction.DESCENDING)
                                                                                            .get()
                                                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                                                    if (getActivity() == null) return;
                                                                                                    if (task.isSuccessful()) {
                                                                                                        QuerySnapshot document = task.getResult();
                                                                                                        // No order at all: the nodata view is shown and the
                                                                                                        // offers query is skipped.
                                                                                                        if (document.isEmpty()) {
                                                                                                            showProgress(false);
                                                                                                            nodata.setVisibility(View.VISIBLE);
                                                                                                        } else {
                                                                                                            // Stays true unless at least one order passes both
                                                                                                            // filters; it decides whether the offers query runs.
                                                                                                            boolean no_orders = true;
                                                                                                            if (list != orders) { showProgress(false); return; }
                                                                                                            for(DocumentSnapshot bb : task.getResult())
                                                                                                            {
                                                                                                                // A right-to-left layout takes serviceName_ar, any
                                                                                                                // other direction takes serviceName_en, using the
                                                                                                                // same layout-direction check as the mirroring in
                                                                                                                // onCreateView.
                                                                                                                Configuration configuration = getActivity().getResources().getConfiguration();
                                                                                            // Every row gets the same status text, the entry at
                                                                                            // index 1 of order_status_sp_offer, whatever the
                                                                                            // order's own fields hold.
                                                                                            String orderStatus=getResources().getStringArray(R.array.order_status_sp_offer)[1];
                                                                                                                // An order is kept only when its serviceId is in
                                                                                                                // services and its regionId in regions. Example:
                                                                                                                // services [s1, s2] and regions [r1] keep an order
                                                                                                                // with s2 and r1, but drop one with s2 and r2 and
                                                                                                                // one with s3 and r1.
                                                                                                                if(service_exist(bb.get("serviceId").toString()))
                                                                                                                {
                                                                                                                   if(region_exist(bb.get("regionId").toString()))
                                                                                                                   {
                                                                                                                       no_orders=false;
                                                                                                                       // order_ids and orders are appended together in this
                                                                                                                       // branch, so both have the same length and order,
                                                                                                                       // which the flag loops rely on.
                                                                                                                       order_ids.add(bb.get("orderNum").toString());
                                                                                                                       if( configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                                                                                                                       {
                                                                                                                           // arab

                                                                                                                           orders.add(new OrderItem(bb.get("serviceImage").toString() ,bb.get("orderTime").toString( ),bb.get("serviceName_ar").toString( ) ,orderStatus,bb.get("orderNum").toString( ) ,bb.get("orderDesc").toString( ) ));
                                                                                                                       }else
                                                                                                                       {//engilsa
                                                                                                                           // OrderItem receives serviceImage, orderTime, the
                                                                                                                           // chosen service name, the status text, orderNum and
                                                                                                                           // orderDesc, all as strings; any of these fields
                                                                                                                           // missing from a kept order makes toString throw.
                                                                                                                           orders.add(new OrderItem(bb.get("serviceImage").toString() ,bb.get("orderTime").toString( ),bb.get("serviceName_en").toString( ) ,orderStatus,bb.get("orderNum").toString( ) ,bb.get("orderDesc").toString( ) ));
                                                                                                                       }

                                                                                                                   }
                                                                                                                }
                                                                                                            }
                                                                                                            // Documents came back but none matched the user's
                                                                                                            // services and regions: treated like an empty
                                                                                                            // result, the nodata view shows and the offers query
                                                                                                            // is skipped.
                                                                                                            if(no_orders)
                                                                                                            {
                                                                                                                showProgress(false);
                                                                                                                nodata.setVisibility(View.VISIBLE);
                                                                                                            }else {
                                                                                                                // Fifth step: the user's offers whose spId is the
                                                                                                                // uid and whose offerStatus is "0", used only to
                                                                                                                // flag rows already built.
                                                                                                                FirebaseFirestore.getInstance().collection("offers")
                                                                                                                        .whereEqualTo("spId",userId)
                                                                                                                        .whereEqualTo("offerStatus","0")
                                                                                                                        .get()
                                                                                                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                                                                            @Override
                                                                                                                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                                                                                if (getActivity() == null) return;
                                                                                                                                // The dialog closes before the success check, so it
                                                                                                                                // closes on both outcomes of this last step,
                                                                                                                                // including a replaced load.
                                                                                                                                showProgress(false);
                                                                                                                                if (task.isSuccessful()) {
                                                                                                                                    // A replaced load stops here before writing flags
                                                                                                                                    // into the new load's lists.
                                                                                                                                    if (list != orders) return;

                                                                                                                                    // No such offer: every kept order is flagged "no",
                                                                                                                                    // one entry per order id.
                                                                                                                                    if(task.getResult().isEmpty())
                                                                                                                                    {
                                                                                                                                        for (String yy:order_ids)
                                                                                                                                        {
                                                                                                                                            offers_yes_no_for_orders.add("no");
                                                                                                                                        }
                                                                                                                                    }else {
                                                                                                                                        // Collects the orderNum of every offer, then checks
                                                                                                                                        // each kept order against that list. Example:
                                                                                                                                        // order_ids [A, B, C] and offers for B and D give
                                                                                                                                        // flags [no, yes, no]; the offer for D matches no
                                                                                                                                        // row and is ignored.
                                                                                                                                        for (DocumentSnapshot aa : task.getResult()) {
                                                                                                                                            order_ids_in_offers.add(aa.get("orderNum").toString());
                                                                                                                                        }
                                                                                                                                        for (String yy:order_ids)
                                                                                                                                        {
                                                                                                                                            if(order_exist_in_offer(order_ids_in_offers,yy))
                                                                                                                                            {
                                                                                                                                                offers_yes_no_for_orders.add("yes");
                                                                                                                                            }else {
                                                                                                                                                offers_yes_no_for_orders.add("no");
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                    // A new adapter takes the filled orders list and the
                                                                                                                                    // flags, which have equal length here because both
                                                                                                                                    // loops above add exactly one flag per order id.
                                                                                                                                    orderAdapter =new single_item_new_tab_sp_adapter(getContext(), orders,offers_yes_no_for_orders);
                                                                                                                                    lvMain.setAdapter(orderAdapter);

                                                                                                                                } else {
                                                                                                                                    showProgress(false);
                                                                                                                                    try
                                                                                                                                    {
                                                                                                                                        // Rethrowing the task's exception lets the catch
                                                                                                                                        // clauses sort it by type: FirebaseNetworkException
                                                                                                                                        // shows the banner and error_network, any other
                                                                                                                                        // exception register_error.
                                                                                                                                        throw task.getException();
                                                                                                                                    }
                                                                                                                                    catch (FirebaseNetworkException e)
                                                                                                                                    {
                                                                                                                                        l_network.setVisibility(View.VISIBLE);
                                                                                                                                        Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                                                                                                                                    }
                                                                                                                                    catch (Exception e)
                                                                                                                                    {
                                                                                                                                        Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        });
                                                                                                            }

                                                                                                        }

                                                                                                    } else {
                                                                                                        // Failure of the orders query. Ids already added to
                                                                                                        // services and regions stay in the lists; a retry
                                                                                                        // starts from fresh lists because the retry button
                                                                                                        // resets them first.
                                                                                                        showProgress(false);
                                                                                                        try
                                                                                                        {
                                                                                                            throw task.getException();
                                                                                                        }
                                                                                                        catch (FirebaseNetworkException e)
                                                                                                        {
                                                                                                            l_network.setVisibility(View.VISIBLE);
                                                                                                            Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                                                                                                        }
                                                                                                        catch (Exception e)
                                                                                                        {
                                                                                                            Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                }
                                                                            } else {
                                                                                // Failure of the regions query; the orders and
                                                                                // offers queries never start.
                                                                                showProgress(false);
                                                                                try
                                                                                {
                                                                                    throw task.getException();
                                                                                }
                                                                                catch (FirebaseNetworkException e)
                                                                                {
                                                                                    l_network.setVisibility(View.VISIBLE);
                                                                                    Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                                                }
                                                                                catch (Exception e)
                                                                                {
                                                                                    Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                                                }
                                                                            }
                                                                        }
                                                                    });

                                                        }
                                                    } else {
                                                        // Failure of the services query; the three later
                                                        // queries never start.
                                                        showProgress(false);
                                                        try
                                                        {
                                                            throw task.getException();
                                                        }
                                                        catch (FirebaseNetworkException e)
                                                        {
                                                            l_network.setVisibility(View.VISIBLE);
                                                            Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                        }
                                                        catch (Exception e)
                                                        {
                                                            Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            });

                                }

                            } else {
                                // Failure of the admin lookup, the first step; no other query of
                                // the chain starts.
                                showProgress(false);
                                try
                                {
                                    throw task.getException();
                                }
                                catch (FirebaseNetworkException e)
                                {
                                    l_network.setVisibility(View.VISIBLE);
                                    Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                                }
                                catch (Exception e)
                                {
                                    Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    });


        }
    }


    /**
     * Same five-query chain as fillData, run from pull-to-refresh; progress shows through the
     * swipe spinner instead of the dialog, so its success, empty, stale and failure paths each
     * call setRefreshing(false). Network failures show only a Snackbar, never the banner. The two
     * methods share no code, so a change to the chain must be made in both.
     */
    void fillData_refresh() {
        // Captures the lists set up by onRefresh just before this call, for the same staleness
        // checks as fillData.
        final ArrayList<OrderItem> list = orders;
        nodata.setVisibility(View.INVISIBLE);

        // A signed-in user is required here as in fillData.
        final String userId = mAuth.getCurrentUser().getUid();

        // Offline: the spinner stops, no query runs and the banner keeps whatever state it had.
        if (!isNetworkAvailable(getContext())) {
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
            linear.setRefreshing(false);
        } else {
            // The banner is hidden only after the connectivity check passes, so a refresh
            // attempted offline leaves an earlier offline banner on screen.
            l_network.setVisibility(View.INVISIBLE);
            FirebaseFirestore.getInstance().collection("admin")
                    .whereEqualTo("type", "primary_admin")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (getActivity() == null) return;
                            if (task.isSuccessful()) {
                                QuerySnapshot document = task.getResult();
                                if (document.isEmpty()) {
                                    linear.setRefreshing(false);
                                    Snackbar.make(linear,getString(R.string.no_data), Snackbar.LENGTH_LONG).show();

                                } else {
                                    // Stores four of the six admin fields that fillData stores;
                                    // phone_gen and email_gen keep whatever values an earlier
                                    // fillData wrote, if any.
                                    String email_for_client = document.getDocuments().get(0).get("email_for_client").toString();
                                    String  email_for_sp = document.getDocuments().get(0).get("email_for_sp").toString();
                                    String  phone_for_client = document.getDocuments().get(0).get("phone_for_client").toString();
                                    String  phone_for_sp = document.getDocuments().get(0).get("phone_for_sp").toString();
                                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("admin", Context.MODE_PRIVATE).edit();
                                    editor.putString("email_for_client",email_for_client);
                                    editor.putString("email_for_sp",email_for_sp);
                                    editor.putString("phone_for_client",phone_for_client);
                                    editor.putString("phone_for_sp",phone_for_sp);
                                    editor.apply();


                                    FirebaseFirestore.getInstance().collection("user_services")
                                            .whereEqualTo("user_service_userId",userId)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                    if (getActivity() == null) return;
                                                    if (task.isSuccessful()) {
                                                        QuerySnapshot document = task.getResult();
                                                        if (document.isEmpty()) {
                                                            linear.setRefreshing(false);
                                                            Snackbar.make(linear,getString(R.string.no_data), Snackbar.LENGTH_LONG).show();

                                                        } else {
                                                            // A replaced refresh stops the spinner and returns
                                                            // before adding to the new load's services list.
                                                            if (list != orders) { linear.setRefreshing(false); return; }
                                                            for(DocumentSnapshot bb : task.getResult())
                                                            {
                                                                services.add(bb.get("user_service_serviceId").toString());
                                                            }
                                                            FirebaseFirestore.getInstance().collection("user_regions")
                                                                    .whereEqualTo("user_region_userId",userId)
                                                                    .get()
                                                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                            if (getActivity() == null) return;
                                                                            if (task.isSuccessful()) {
                                                                                QuerySnapshot document = task.getResult();
                                                                                if (document.isEmpty()) {
                                                                                    linear.setRefreshing(false);
                                                                                    Snackbar.make(linear,getString(R.string.no_data), Snackbar.LENGTH_LONG).show();

                                                                                } else {
                                                                                    // Same staleness check before adding regions.
                                                                                    if (list != orders) { linear.setRefreshing(false); return; }
                                                                                    for(DocumentSnapshot bb : task.getResult())
                                                                                    {
                                                                                        regions.add(bb.get("user_region_regionId").toString());
                                                                                    }

                                                                                    FirebaseFirestore.getInstance().collection("orders")
                                                                                            .whereEqualTo("orderStatus_pos","0")
                                                                                            .orderBy("orderTime", Query.Direction.DESCENDING)
                                                                                            .get()
                                                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                                                    if (getActivity() == null) return;
                                                                                                    if (task.isSuccessful()) {
                                                                                                        QuerySnapshot document = task.getResult();
                                                                                                        if (document.isEmpty()) {
                                                                                                            linear.setRefreshing(false);
                                                                                                            nodata.setVisibility(View.VISIBLE);
                                                                                                        } else {
                                                                                                            boolean no_orders = true;
                                                                                                            // The filtering below is the same as in fillData:
                                                                                                            // service and region must both match, and order_ids
                                                                                                            // grows with orders.
                                                                                                            if (list != orders) { linear.setRefreshing(false); return; }
                                                                                                            for(DocumentSnapshot bb : task.getResult())
                                                                                                            {
                                                                                                                Configuration configuration = getActivity().getResources().getConfiguration();
                                                                                                                String orderStatus=getResources().getStringArray(R.array.order_status_sp_offer)[1];
                                                                                                                if(service_exist(bb.get("serviceId").toString()))
                                                                                                                {
                                                                                                                    if(region_exist(bb.get("regionId").toString()))
                                                                                                                    {
                                                                                                                        no_orders=false;
                                                                                                                        order_ids.add(bb.get("orderNum").toString());
                                                                                                                        if( configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                                                                                                                        {
                                                                                                                            // arab

                                                                                                                            orders.add(new OrderItem(bb.get("serviceImage").toString() ,bb.get("orderTime").toString( ),bb.get("serviceName_ar").toString( ) ,orderStatus,bb.get("orderNum").toString( ) ,bb.get("orderDesc").toString( ) ));
                                                                                                                        }else
                                                                                                                        {//engilsa
                                                                                                                            orders.add(new OrderItem(bb.get("serviceImage").toString() ,bb.get("orderTime").toString( ),bb.get("serviceName_en").toString( ) ,orderStatus,bb.get("orderNum").toString( ) ,bb.get("orderDesc").toString( ) ));
                                                                                                                        }

                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                            // No order matched the user's services and regions:
                                                                                                            // the spinner stops and the nodata view shows.
                                                                                                            if(no_orders)
                                                                                                            {
                                                                                                                linear.setRefreshing(false);
                                                                                                                nodata.setVisibility(View.VISIBLE);
                                                                                                            }else {
                                                                                                                FirebaseFirestore.getInstance().collection("offers")
                                                                                                                        .whereEqualTo("spId",userId)
                                                                                                                        .whereEqualTo("offerStatus","0")
                                                                                                                        .get()
                                                                                                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                                                                            @Override
                                                                                                                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                                                                                if (getActivity() == null) return;
                                                                                                                                // The spinner stops before the success check, so it
                                                                                                                                // stops on both outcomes of this last step.
                                                                                                                                linear.setRefreshing(false);
                                                                                                                                if (task.isSuccessful()) {
                                                                                                                                    // Nothing is written into the lists of a newer load.
                                                                                                                                    if (list != orders) return;

                                                                                                                                    if(task.getResult().isEmpty())
                                                                                                                                    {
                                                                                                                                        for (String yy:order_ids)
                                                                                                                                        {
                                                                                                                                            offers_yes_no_for_orders.add("no");
                                                                                                                                        }
                                                                                                                                    }else {
                                                                                                                                        for (DocumentSnapshot aa : task.getResult()) {
                                                                                                                                            order_ids_in_offers.add(aa.get("orderNum").toString());
                                                                                                                                        }
                                                                                                                                        for (String yy:order_ids)
                                                                                                                                        {
                                                                                                                                            if(order_exist_in_offer(order_ids_in_offers,yy))
                                                                                                                                            {
                                                                                                                                                offers_yes_no_for_orders.add("yes");
                                                                                                                                            }else {
                                                                                                                                                offers_yes_no_for_orders.add("no");
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                    // Refresh ends by replacing the adapter exactly as
                                                                                                                                    // fillData does, with orders and flags of equal
                                                                                                                                    // length.
                                                                                                                                    orderAdapter =new single_item_new_tab_sp_adapter(getContext(), orders,offers_yes_no_for_orders);
                                                                                                                                    lvMain.setAdapter(orderAdapter);

                                                                                                                                } else {
                                                                                                                                    // Failure of the offers query during refresh: the
                                                                                                                                    // Snackbar reports it, and the rows built so far are
                                                                                                                                    // not shown because no adapter is set with them.
                                                                                                                                    linear.setRefreshing(false);
                                                                                                                                    try
                                                                                                                                    {
                                                                                                                                        throw task.getException();
                                                                                                                                    }
                                                                                                                                    catch (FirebaseNetworkException e)
                                                                                                                                    {
                                                                                                                                        Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                                                                                                                                    }
                                                                                                                                    catch (Exception e)
                                                                                                                                    {
                                                                                                                                        Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        });
                                                                                                            }

                                                                                                        }

                                                                                                    } else {
                                                                                                        linear.setRefreshing(false);
                                                                                                        try
                                                                                                        {
                                                                                                            throw task.getException();
                                                                                                        }
                                                                                                        catch (FirebaseNetworkException e)
                                                                                                        {
                                                                                                            Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                                                                                                        }
                                                                                                        catch (Exception e)
                                                                                                        {
                                                                                                            Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                }
                                                                            } else {
                                                                                linear.setRefreshing(false);
                                                                                try
                                                                                {
                                                                                    throw task.getException();
                                                                                }
                                                                                catch (FirebaseNetworkException e)
                                                                                {
                                                                                    Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                                                }
                                                                                catch (Exception e)
                                                                                {
                                                                                    Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                                                }
                                                                            }
                                                                        }
                                                                    });

                                                        }
                                                    } else {
                                                        linear.setRefreshing(false);
                                                        try
                                                        {
                                                            throw task.getException();
                                                        }
                                                        catch (FirebaseNetworkException e)
                                                        {
                                                            Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                        }
                                                        catch (Exception e)
                                                        {
                                                            Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            });

                                }

                            } else {
                                linear.setRefreshing(false);
                                try
                                {
                                    throw task.getException();
                                }
                                catch (FirebaseNetworkException e)
                                {
                                    Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                }
                                catch (Exception e)
                                {
                                    Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    });


        }
    }


    /**
     * Linear search of services for an exact, case-sensitive match; an empty list gives false. The
     * argument must be non-null, since equals is called on it. Example: services [s1, s2] and s2
     * return true after two comparisons.
     */
    boolean service_exist(String ss)
    {
        boolean exist=false;
        for (String xx:services)
        {
            if(ss.equals(xx))
            {
                exist=true;
                break;
            }
        }

        return   exist;
    }

    /**
     * Same search over regions, but equals is called on each list entry, so a null argument never
     * matches and returns false.
     */
    boolean region_exist(String ss)
    {
        boolean exist=false;
        for (String xx:regions)
        {
            if(xx.equals(ss))
            {
                exist=true;
                break;
            }
        }

        return   exist;
    }


    /**
     * Linear search of the given list for the given order number, calling equals on each entry; an
     * empty list gives false. It runs once per kept order, so the cost grows with kept orders
     * times offers.
     */
    boolean order_exist_in_offer(ArrayList<String>aa,String bb)
    {
        boolean exist=false;
        for (String xx:aa)
        {
            if(xx.equals(bb))
            {
                exist=true;
                break;
            }
        }

        return   exist;
    }
    /**
     * Runs when the fragment's user-visible hint changes, possibly before the view exists.
     * Requiring isStarted keeps lvMain from being used before onCreateView, since onStart follows
     * it. Each change to visible while started reloads from fresh lists; a change to hidden only
     * records false and leaves the rows in place.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisible && isStarted) {

            orders=new ArrayList<>();
            services=new ArrayList<>();
            regions=new ArrayList<>();
            order_ids=new ArrayList<>();
            order_ids_in_offers=new ArrayList<>();
            offers_yes_no_for_orders=new ArrayList<>();

            orderAdapter =new single_item_new_tab_sp_adapter(getContext(), orders,offers_yes_no_for_orders);
            lvMain.setAdapter(orderAdapter);
            fillData();
        }
    }@Override
    public void onStart() {
        // Covers a fragment that became visible before it started: the visible hint arrived first
        // and the load waits until here. Returning to a visible fragment after onStop reloads too.
        super.onStart();
        isStarted = true;
        if (isVisible) {
            orders=new ArrayList<>();
            services=new ArrayList<>();
            regions=new ArrayList<>();
            order_ids=new ArrayList<>();
            order_ids_in_offers=new ArrayList<>();
            offers_yes_no_for_orders=new ArrayList<>();

            orderAdapter =new single_item_new_tab_sp_adapter(getContext(), orders,offers_yes_no_for_orders);
            lvMain.setAdapter(orderAdapter);
            fillData();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        // Cleared first so a visible hint arriving while stopped does not start a load before the
        // next onStart.
        isStarted = false;

        // Replacing the lists and adapter empties the shown list, and a load still running stops
        // at its next staleness check instead of filling rows for a stopped fragment.
        orders=new ArrayList<>();
        services=new ArrayList<>();
        regions=new ArrayList<>();
        order_ids=new ArrayList<>();
        order_ids_in_offers=new ArrayList<>();
        offers_yes_no_for_orders=new ArrayList<>();

        orderAdapter =new single_item_new_tab_sp_adapter(getContext(), orders,offers_yes_no_for_orders);
        lvMain.setAdapter(orderAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Replaces the lists once more, so a load still in flight finds its captured list
        // outdated.
        orders=new ArrayList<>();
        services=new ArrayList<>();
        regions=new ArrayList<>();
        order_ids=new ArrayList<>();
        order_ids_in_offers=new ArrayList<>();
        offers_yes_no_for_orders=new ArrayList<>();

        orderAdapter =new single_item_new_tab_sp_adapter(getContext(), orders,offers_yes_no_for_orders);
        lvMain.setAdapter(orderAdapter);
    }






    /**
     * Returns the language code saved under My_Lang in the settings preferences, or the default
     * locale's language when none is saved. Needs an attached activity, since getActivity() is
     * used directly.
     */
    public String getLocal() {
        String local = Locale.getDefault().getLanguage();
        SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String restoredText = prefs.getString("My_Lang", local);
        return restoredText;
    }




//////////////////////////token////////////////////////////////////////////////////////////////

    void update_token_sp()
    {
        // The current user is read on the main thread before the background work, so the write
        // goes to the user signed in when the view was created; without a user nothing is written.
        mAuth_sp = FirebaseAuth.getInstance();
        final FirebaseUser mFirebaseUser_sp = mAuth_sp .getCurrentUser();

        // Skipped when offline; in this class the only later attempt comes with the next view
        // creation.
        if (isNetworkAvailable(getContext())) {


            // AsyncTask runs doInBackground on a worker thread, where the blocking sleep loop is
            // allowed, and onPostExecute back on the main thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // getToken can return null while the instance id is not yet ready, hence the
                    // polling below.
                    token = FirebaseInstanceId.getInstance().getToken();
                    // doInBackground returns once a non-empty token has been read, or after ten
                    // seconds without one, when onPostExecute writes nothing.
                    int tries = 0;
                    // Example: a token that becomes available at 350 ms is read after the fourth
                    // sleep, at about 400 ms; the counter ends the loop after at most 100 sleeps.
                    while ((token==null || token.equals("")) && tries++ < 100) {
                        SystemClock.sleep(100);
                        token = FirebaseInstanceId.getInstance().getToken();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if(token!=null && !token.equals(""))
                    {
                        // A batch holding one update of the token field in users/{uid}. update,
                        // unlike set, fails when that document does not exist.
                        WriteBatch batch2 = FirebaseFirestore.getInstance().batch();
                        if(mFirebaseUser_sp!=null)
                        {
                            String uid=mFirebaseUser_sp.getUid();
                            DocumentReference userRef = FirebaseFirestore.getInstance().collection("users").document(uid);
                            batch2.update(userRef, "token", token);
                            batch2.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // A failed commit is rethrown only to be caught and dropped,
                                    // so no message appears and the document keeps its previous
                                    // token.
                                    if (!task.isSuccessful()) {
                                        try {
                                            throw task.getException();
                                        } catch (Exception e1) {

                                        }
                                    }
                                }
                            });
                        }
                    }

                }
            }.execute();






        }
    }

}
