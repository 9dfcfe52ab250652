/*
 * Shows the signed-in service provider's finished orders in a pull-to-refresh list, built from
 * Firestore through a chain of three queries per order. A load starts from onStart or
 * setUserVisibleHint once the fragment is both started and visible, from the retry button, or from
 * a pull-to-refresh, and each of these first swaps in a fresh orders list and adapter. fillData
 * and fillData_refresh read the user's sp_orders documents, look up the matching orders document
 * and then the client's clients_users document, and append a row only for sp_order_status "2" or
 * "3". The identity of the orders list works as a load token: a callback whose captured list is no
 * longer the current one adds nothing. fillData reports activity through a progress dialog and the
 * network panel, while fillData_refresh uses the swipe spinner.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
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
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Locale;

/**
 * lvMain and the other views must exist before the lifecycle callbacks below touch them;
 * setUserVisibleHint only does so once isStarted is true, which happens after the view is created.
 */
public class OrdersTab_Finished extends Fragment {
    /**
     * Last value passed to setUserVisibleHint; automatic loads need this and isStarted to both be
     * true.
     */
    private boolean isVisible;
    /**
     * True between onStart and onStop, so a visibility hint that arrives before the fragment is
     * started does not load on its own; onStart picks it up instead.
     */
    private boolean isStarted;
    /**
     * Replaced on every reset and again after every appended row; each new instance is set on
     * lvMain, which redraws all rows.
     */
    single_item_finish_tab_sp_adapter orderAdapter;
    /**
     * Current row list. Every reset assigns a new list, and the innermost result callbacks compare
     * the list they captured with this field before adding, so rows from an older load never mix
     * into a newer one.
     */
    ArrayList<orderItem_progress_sp> orders;
    ListView lvMain;
    private FirebaseAuth mAuth;
    SwipeRefreshLayout linear;
    /**
     * Progress indicator used only by fillData through showProgress; pull-to-refresh shows the
     * swipe spinner instead.
     */
    TransparentProgressDialog pd;
    /**
     * nodata is shown when a successful load produces no row; l_network is shown by fillData when
     * the device is offline or a query fails with a network error.
     */
    LinearLayout nodata,l_network;
    Button retry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =inflater.inflate(R.layout.fragment_orders_tab__finished, container, false);
        nodata = v.findViewById(R.id.l_data);
        l_network = v.findViewById(R.id.l_network);
        retry = v.findViewById(R.id.retry);
        // Retry discards the current rows and runs the full load with the progress dialog, the
        // same path an automatic load takes.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new list is assigned before loading so callbacks of any load still in flight
                // fail the list check and add nothing.
                orders= new ArrayList<>();
                orderAdapter = new single_item_finish_tab_sp_adapter(getContext(),orders);
                lvMain.setAdapter(orderAdapter);
                fillData();
            }
        });

        // Built with the fragment's context and an icon drawable; shown and dismissed only through
        // showProgress.
        pd=new TransparentProgressDialog( getContext(), R.drawable.icon_f1);
        linear = v.findViewById(R.id.linear);
        mAuth = FirebaseAuth.getInstance();
        lvMain =  v.findViewById(R.id.lvMain);
        // Keeps the swipe gesture from starting a refresh while the user is scrolling back up
        // inside the list.
        lvMain.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Last enabled state pushed to the refresh layout. It starts false, so setEnabled runs
            // only when the computed state differs from this remembered value.
            private boolean scrollEnabled;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Pull-to-refresh is only enabled while the list is scrolled to the very top
                int top = (lvMain != null && lvMain.getChildCount() != 0) ? lvMain.getChildAt(0).getTop() : 0;

                // Example: item 0 at the top with its top edge at 0 enables refresh; the same item
                // scrolled so its top is -20, or item 1 at the top, disables it. With no child
                // views, top counts as 0, so an empty list enables it.
                boolean enabled =
                        firstVisibleItem == 0
                                && top >= 0;

                // Comparing with the cached state means setEnabled runs only on a change, not on
                // every scroll callback.
                if(linear != null && scrollEnabled != enabled){

                    linear.setEnabled(enabled);

                    scrollEnabled = enabled;

                }
            }
        });
        // Initial empty list and adapter; the adapter reaches lvMain only when a reset or a load
        // sets it.
        orders= new ArrayList<>();
        orderAdapter = new single_item_finish_tab_sp_adapter(getContext(),orders);
        // A refresh runs fillData_refresh, which reports through the swipe spinner rather than the
        // progress dialog.
        linear.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The list and its adapter are both replaced, so the previous rows leave the
                // screen at once, even when the refresh finds no rows or fails.
                orders= new ArrayList<>();
                orderAdapter = new single_item_finish_tab_sp_adapter(getContext(),orders);
                lvMain.setAdapter(orderAdapter);

                fillData_refresh();

            }
        });

        // In right-to-left layouts the whole root view is mirrored around its vertical axis by a
        // 180 degree Y rotation; other directions reset the rotation to 0.
        if (this.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
            //right-to-left
            v.setRotationY(180);
        }  else {
            //left-to-right
            v.setRotationY(0);
        }

        return v;
    }

    /**
     * True only when an active network exists and reports itself connected; a null result from
     * getActiveNetworkInfo yields false. A connected network does not ensure Firestore is
     * reachable, so query failures are handled separately below.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Shows or dismisses pd. fillData turns it on once per load, and several callbacks may turn it
     * off.
     */
    private void showProgress(boolean show) {
        if (show) {
            pd.show();
        } else {
            pd.dismiss();
        }
    }
    /**
     * Runs the full load with the progress dialog. It requires a signed-in user, because getUid is
     * called on getCurrentUser. Each sp_orders document starts its own orders then clients_users
     * lookup, and a row is appended when that chain finishes, so rows appear in completion order.
     * For example, three documents with statuses "2", "3" and "1" start three chains and end with
     * two rows; the third chain adds none.
     */
    void fillData(){
        // The list this load fills. A later load replaces it, and this load's callbacks then stop.
        final ArrayList<orderItem_progress_sp> list = orders;
        // Both panels are hidden at the start so an earlier outcome does not stay on screen during
        // this load.
        nodata.setVisibility(View.INVISIBLE);
        l_network.setVisibility(View.INVISIBLE);
        String userId = mAuth.getCurrentUser().getUid();

        // Offline: show the network panel and a message and stop. No query is sent and the
        // progress dialog is not shown.
        if (!isNetworkAvailable(getContext())) {
            l_network.setVisibility(View.VISIBLE);

            Snackbar mySnackbar = Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG);
            mySnackbar.show();
        }else {
            showProgress(true);
            FirebaseFirestore db = FirebaseFirestore.getInstance();

            // The provider's own sp_orders, newest orderTime first.
            db.collection("sp_orders")
                    .whereEqualTo("spId", userId)
                    .orderBy("orderTime", Query.Direction.DESCENDING)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // The fragment may have left its activity while the query ran.
                            if (getActivity() == null) return;
                            if (task.isSuccessful()) {
                                // nodata is shown up front and hidden again only when a row is
                                // appended, so it stays visible if no document ends with status
                                // "2" or "3".
                                nodata.setVisibility(View.VISIBLE);

                                if (task.getResult().isEmpty()) {
                                    showProgress(false);
                                    nodata.setVisibility(View.VISIBLE);
                                } else {
                                    // Each document starts an independent lookup; the loop does
                                    // not wait for any of them.
                                    for (final DocumentSnapshot document : task.getResult()) {

                                        // The orders document with the same orderNum supplies the
                                        // time, service name, description and image for the row.
                                        FirebaseFirestore.getInstance()
                                                .collection("orders")
                                                .whereEqualTo("orderNum", document.get("orderNum"))
                                                .get()
                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                        if (getActivity() == null) return;
                                                        if (task.isSuccessful()) {
                                                            QuerySnapshot snapshot2 = task.getResult();
                                                            // No matching orders document: this entry is dropped
                                                            // with a no_data message, and the other entries
                                                            // continue.
                                                            if (snapshot2.isEmpty()) {
                                                                showProgress(false);
                                                                Snackbar mySnackbar = Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG);
                                                                mySnackbar.show();
                                                            } else {
                                                                // When several orders documents share the orderNum,
                                                                // only the first is used.
                                                                final DocumentSnapshot order_document = snapshot2.getDocuments().get(0);
                                                                // The client is found by clientId to get the phone
                                                                // number shown in the row.
                                                                FirebaseFirestore.getInstance()
                                                                        .collection("clients_users")
                                                                        .whereEqualTo("userId", document.get("clientId"))
                                                                        .get()
                                                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                                if (getActivity() == null) return;
                                                                                // Runs on every completion of this innermost lookup,
                                                                                // so the dialog closes as soon as the first chain
                                                                                // ends, even while other chains are still running.
                                                                                showProgress(false);
                                                                                if (task.isSuccessful()) {
                                                                                    QuerySnapshot snapshot3 = task.getResult();
                                                                                    // Client not found: no row is added for this order,
                                                                                    // and the message is shown.
                                                                                    if (snapshot3.isEmpty()) {
                                                                                        showProgress(false);
                                                                                        Snackbar mySnackbar = Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG);
                                                                                        mySnackbar.show();
                                                                                    } else {
                                                                                        DocumentSnapshot user_document = snapshot3.getDocuments().get(0);
                                                                                        // After a reset, retry, refresh, onStop or
                                                                                        // onDestroy, orders is a different list, so this
                                                                                        // chain returns here without touching the rows or
                                                                                        // the nodata panel.
                                                                                        if (list != orders) return;
                                                                                        // The name column follows the layout direction. RTL
                                                                                        // uses serviceName_ar and any other direction uses
                                                                                        // serviceName_en. getActivity() is not null here,
                                                                                        // because the callback returns at once when the
                                                                                        // fragment has left its activity.
                                                                                        if (getActivity().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                                                            // Only status "2" and "3" produce rows, and any
                                                                                            // other value is skipped. Every field read below
                                                                                            // must be present, because toString is called on
                                                                                            // each value.
                                                                                            if (document.get("sp_order_status").equals("2")) {
                                                                                                nodata.setVisibility(View.INVISIBLE);

                                                                                                // Argument sources: orderNum, spId, clientId,
                                                                                                // offerId, orderStatus, client_cost and the finish
                                                                                                // time come from sp_orders; orderTime, the service
                                                                                                // name, orderDesc and serviceImage come from orders;
                                                                                                // userPhone comes from clients_users.
                                                                                                orders.add(new orderItem_progress_sp(document.get("orderNum").toString(), document.get("spId").toString(), document.get("clientId").toString(), document.get("offerId").toString(), order_document.get("orderTime").toString(), order_document.get("serviceName_ar").toString(), document.get("orderStatus").toString(), document.get("client_cost").toString(), document.get("sp_service_finish_date_time").toString(), order_document.get("orderDesc").toString(), user_document.get("userPhone").toString(), order_document.get("serviceImage").toString()));
                                                                                                // A new adapter over the same list is set after each
                                                                                                // append, which redraws the whole list with the
                                                                                                // added row.
                                                                                                orderAdapter = new single_item_finish_tab_sp_adapter(getContext(), orders);
                                                                                                lvMain.setAdapter(orderAdapter);
                                                                                            } else if (document.get("sp_order_status").equals("3")) {
                                                                                                nodata.setVisibility(View.INVISIBLE);

                                                                                                // Status "3" rows pass empty strings in place of
                                                                                                // client_cost and sp_service_finish_date_time; every
                                                                                                // other argument matches the status "2" row.
                                                                                                orders.add(new orderItem_progress_sp(document.get("orderNum").toString(), document.get("spId").toString(), document.get("clientId").toString(), document.get("offerId").toString(), order_document.get("orderTime").toString(), order_document.get("serviceName_ar").toString(), document.get("orderStatus").toString(), "", "", order_document.get("orderDesc").toString(), user_document.get("userPhone").toString(), order_document.get("serviceImage").toString()));
                                                                                                orderAdapter = new single_item_finish_tab_sp_adapter(getContext(), orders);
                                                                                                lvMain.setAdapter(orderAdapter);
                                                                                            }

                                                                                        } else {

                                                                                            // The same two status cases as the RTL branch,
                                                                                            // reading serviceName_en instead.
                                                                                            if (document.get("sp_order_status").equals("2")) {
                                                                                                nodata.setVisibility(View.INVISIBLE);

                                                                                                orders.add(new orderItem_progress_sp(document.get("orderNum").toString(), document.get("spId").toString(), document.get("clientId").toString(), document.get("offerId").toString(), order_document.get("orderTime").toString(), order_document.get("serviceName_en").toString(), document.get("orderStatus").toString(), document.get("client_cost").toString(), document.get("sp_service_finish_date_time").toString(), order_document.get("orderDesc").toString(), user_document.get("userPhone").toString(), order_document.get("serviceImage").toString()));
                                                                                                orderAdapter = new single_item_finish_tab_sp_adapter(getContext(), orders);
                                                                                                lvMain.setAdapter(orderAdapter);
                                                                                            } else if (document.get("sp_order_status").equals("3")) {
                                                                                                nodata.setVisibility(View.INVISIBLE);

                                                                                                orders.add(new orderItem_progress_sp(document.get("orderNum").toString(), document.get("spId").toString(), document.get("clientId").toString(), document.get("offerId").toString(), order_document.get("orderTime").toString(), order_document.get("serviceName_en").toString(), document.get("orderStatus").toString(), "", "", order_document.get("orderDesc").toString(), user_document.get("userPhone").toString(), order_document.get("serviceImage").toString()));
                                                                                                orderAdapter = new single_item_finish_tab_sp_adapter(getContext(), orders);
                                                                                                lvMain.setAdapter(orderAdapter);
                                                                                            }
                                                                                        }

                                                                                    }
                                                                                } else {
                                                                                    showProgress(false);
                                                                                    // Show a message matching the failure.
                                                                                    try {
                                                                                        // Rethrowing the task's exception lets the catch
                                                                                        // clauses choose by type. If it is null, throw
                                                                                        // raises a NullPointerException, which the general
                                                                                        // clause handles.
                                                                                        throw task.getException();
                                                                                    } catch (FirebaseNetworkException e) {
                                                                                        // Network failures also bring up the panel with the
                                                                                        // retry button.
                                                                                        l_network.setVisibility(View.VISIBLE);
                                                                                        Snackbar mySnackbar = Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                                                        mySnackbar.show();
                                                                                    } catch (Exception e) {

                                                                                        // Any other failure shows the register_error text.
                                                                                        Snackbar mySnackbar = Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                                                        mySnackbar.show();
                                                                                    }

                                                                                }
                                                                            }
                                                                        });
                                                            }
                                                        } else {
                                                            // The orders lookup failed, so this entry adds no
                                                            // row, and the error is reported the same way as a
                                                            // failed top-level query.
                                                            showProgress(false);

                                                            // Show a message matching the failure.
                                                            try {
                                                                throw task.getException();

                                                            } catch (FirebaseNetworkException e) {
                                                                l_network.setVisibility(View.VISIBLE);
                                                                Snackbar mySnackbar = Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                                mySnackbar.show();
                                                            } catch (Exception e) {

                                                                Snackbar mySnackbar = Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                                mySnackbar.show();
                                                            }

                                                        }
                                                    }
                                                });

                                    }
                                }
                            } else {
                                // The sp_orders query failed: the dialog closes and no per-order
                                // chain starts.
                                showProgress(false);

                                // Show a message matching the failure.
                                try {
                                    throw task.getException();

                                } catch (FirebaseNetworkException e) {
                                    l_network.setVisibility(View.VISIBLE);
                                    Snackbar mySnackbar = Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                    mySnackbar.show();
                                } catch (Exception e) {

                                    Snackbar mySnackbar = Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                    mySnackbar.show();
                                }
                            }
                        }
                    });
        }

    }

    /**
     * Loads when the tab becomes visible while started. The reset comes before the load so rows
     * from a previous visit are not repeated and any pending load is discarded.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;

        if (isVisible && isStarted) {
            orders= new ArrayList<>();
            orderAdapter = new single_item_finish_tab_sp_adapter(getContext(),orders);
            lvMain.setAdapter(orderAdapter);
            fillData();

        }
    }

    /**
     * Covers a visible hint that arrived before the fragment started; the load is deferred to this
     * point.
     */
    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        if (isVisible) {
            orders= new ArrayList<>();
            orderAdapter = new single_item_finish_tab_sp_adapter(getContext(),orders);
            lvMain.setAdapter(orderAdapter);
            fillData();
        }
    }


    /**
     * Clears the rows on stop. The new list also makes pending callbacks add nothing, so the next
     * onStart begins from an empty list.
     */
    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
        orders= new ArrayList<>();
        orderAdapter = new single_item_finish_tab_sp_adapter(getContext(),orders);
        lvMain.setAdapter(orderAdapter);
    }

    /**
     * The same reset as onStop, through the view reference still held in lvMain.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        orders= new ArrayList<>();
        orderAdapter = new single_item_finish_tab_sp_adapter(getContext(),orders);
        lvMain.setAdapter(orderAdapter);
    }

    /**
     * Pull-to-refresh version of fillData with the same three-query chain, status filter and stale
     * check. It reports activity through linear's refresh spinner, never shows the progress
     * dialog, and never shows l_network; it only hides that panel when the device is online. A
     * signed-in user is required here too.
     */
    void fillData_refresh(){
        // The load token compared at the stale check in the innermost callback.
        final ArrayList<orderItem_progress_sp> list = orders;
        // Only nodata is cleared here; l_network keeps its state until the device is found online.
        nodata.setVisibility(View.INVISIBLE);

        String userId = mAuth.getCurrentUser().getUid();
        // Offline: the spinner started by the swipe is stopped, and the list stays empty because
        // onRefresh has already replaced it.
        if (!isNetworkAvailable(getContext())) {
            Snackbar mySnackbar = Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG);
            mySnackbar.show();
            linear.setRefreshing(false);
        }else {
            l_network.setVisibility(View.INVISIBLE);
            FirebaseFirestore db = FirebaseFirestore.getInstance();

            db.collection("sp_orders")
                    .whereEqualTo("spId", userId)
                    .orderBy("orderTime", Query.Direction.DESCENDING)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (getActivity() == null) return;
                            if (task.isSuccessful()) {
                                // As in fillData, nodata stays visible unless some chain appends a
                                // row.
                                nodata.setVisibility(View.VISIBLE);

                                if (task.getResult().isEmpty()) {
                                    linear.setRefreshing(false);
                                    nodata.setVisibility(View.VISIBLE);
                                }else {
                                    // One orders then clients_users chain per document, none of
                                    // them awaited.
                                    for (final DocumentSnapshot document : task.getResult()) {

                                        FirebaseFirestore.getInstance()
                                                .collection("orders")
                                                .whereEqualTo("orderNum", document.get("orderNum"))
                                                .get()
                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                        if (getActivity() == null) return;
                                                        if (task.isSuccessful()) {
                                                            QuerySnapshot snapshot2 = task.getResult();
                                                            // Missing orders document: the spinner stops and
                                                            // this entry is skipped with a no_data message.
                                                            if (snapshot2.isEmpty()) {
                                                                linear.setRefreshing(false);
                                                                Snackbar mySnackbar = Snackbar.make(linear,getString(R.string.no_data), Snackbar.LENGTH_LONG);
                                                                mySnackbar.show();
                                                            }else {
                                                                // Only the first orders document with this orderNum
                                                                // is used.
                                                                final DocumentSnapshot order_document = snapshot2.getDocuments().get(0);
                                                                FirebaseFirestore.getInstance()
                                                                        .collection("clients_users")
                                                                        .whereEqualTo("userId", document.get("clientId"))
                                                                        .get()
                                                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                                if (getActivity() == null) return;
                                                                                // The spinner stops as soon as any chain's last
                                                                                // lookup completes, while other chains may still be
                                                                                // adding rows.
                                                                                linear.setRefreshing(false);
                                                                                if(task.isSuccessful()){
                                                                                    QuerySnapshot snapshot3 = task.getResult();
                                                                                    if (snapshot3.isEmpty()) {
                                                                                        linear.setRefreshing(false);
                                                                                        Snackbar mySnackbar = Snackbar.make(linear,getString(R.string.no_data), Snackbar.LENGTH_LONG);
                                                                                        mySnackbar.show();
                                                                                    }else {
                                                                                        DocumentSnapshot user_document = snapshot3.getDocuments().get(0);
                                                                                        // Rows are added only if orders is still the list
                                                                                        // captured when this refresh started.
                                                                                        if (list != orders) return;
                                                                                        // RTL reads serviceName_ar and other directions read
                                                                                        // serviceName_en, the same rule as in fillData.
                                                                                        if (getActivity().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                                                            if (document.get("sp_order_status").equals("2")){
                                                                                                nodata.setVisibility(View.INVISIBLE);

                                                                                                // Status "2" row, with the client cost and finish
                                                                                                // time taken from sp_orders.
                                                                                                orders.add(new orderItem_progress_sp(document.get("orderNum").toString(),document.get("spId").toString(),document.get("clientId").toString(),document.get("offerId").toString(),order_document.get("orderTime").toString(),order_document.get("serviceName_ar").toString(),document.get("orderStatus").toString(),document.get("client_cost").toString(),document.get("sp_service_finish_date_time").toString(),order_document.get("orderDesc").toString(),user_document.get("userPhone").toString(),order_document.get("serviceImage").toString()));
                                                                                                orderAdapter = new single_item_finish_tab_sp_adapter(getContext(),orders);
                                                                                                lvMain.setAdapter(orderAdapter);
                                                                                            }
                                                                                            else if (document.get("sp_order_status").equals("3")){
                                                                                                nodata.setVisibility(View.INVISIBLE);

                                                                                                // Status "3" row, with empty strings for the cost
                                                                                                // and finish time.
                                                                                                orders.add(new orderItem_progress_sp(document.get("orderNum").toString(),document.get("spId").toString(),document.get("clientId").toString(),document.get("offerId").toString(),order_document.get("orderTime").toString(),order_document.get("serviceName_ar").toString(),document.get("orderStatus").toString(),"","",order_document.get("orderDesc").toString(),user_document.get("userPhone").toString(),order_document.get("serviceImage").toString()));
                                                                                                orderAdapter = new single_item_finish_tab_sp_adapter(getContext(),orders);
                                                                                                lvMain.setAdapter(orderAdapter);
                                                                                            }

                                                                                        }else {

                                                                                            if (document.get("sp_order_status").equals("2")){
                                                                                                nodata.setVisibility(View.INVISIBLE);

                                                                                                orders.add(new orderItem_progress_sp(document.get("orderNum").toString(),document.get("spId").toString(),document.get("clientId").toString(),document.get("offerId").toString(),order_document.get("orderTime").toString(),order_document.get("serviceName_en").toString(),document.get("orderStatus").toString(),document.get("client_cost").toString(),document.get("sp_service_finish_date_time").toString(),order_document.get("orderDesc").toString(),user_document.get("userPhone").toString(),order_document.get("serviceImage").toString()));
                                                                                                orderAdapter = new single_item_finish_tab_sp_adapter(getContext(),orders);
                                                                                                lvMain.setAdapter(orderAdapter);
                                                                                            }
                                                                                            else if (document.get("sp_order_status").equals("3")){
                                                                                                nodata.setVisibility(View.INVISIBLE);

                                                                                                orders.add(new orderItem_progress_sp(document.get("orderNum").toString(),document.get("spId").toString(),document.get("clientId").toString(),document.get("offerId").toString(),order_document.get("orderTime").toString(),order_document.get("serviceName_en").toString(),document.get("orderStatus").toString(),"","",order_document.get("orderDesc").toString(),user_document.get("userPhone").toString(),order_document.get("serviceImage").toString()));
                                                                                                orderAdapter = new single_item_finish_tab_sp_adapter(getContext(),orders);
                                                                                                lvMain.setAdapter(orderAdapter);
                                                                                            }
                                                                                        }

                                                                                    }
                                                                                }else {
                                                                                    linear.setRefreshing(false);
                                                                                    // Show a message matching the failure.
                                                                                    try	{
                                                                                        // Chooses the message by exception type. Unlike
                                                                                        // fillData, a network error here shows only the
                                                                                        // message and not the network panel.
                                                                                        throw task.getException();
                                                                                    }
                                                                                    catch (FirebaseNetworkException e) {
                                                                                        Snackbar mySnackbar = Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                                                        mySnackbar.show();
                                                                                    }
                                                                                    catch (Exception e) {

                                                                                        Snackbar mySnackbar = Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                                                        mySnackbar.show();
                                                                                    }


                                                                                }
                                                                            }
                                                                        });
                                                            }
                                                        } else {
                                                            // The orders lookup failed: the spinner stops and
                                                            // this entry adds no row.
                                                            linear.setRefreshing(false);
                                                            // Show a message matching the failure.
                                                            try	{
                                                                throw task.getException();

                                                            }

                                                            catch (FirebaseNetworkException e) {
                                                                Snackbar mySnackbar = Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                                mySnackbar.show();
                                                            }
                                                            catch (Exception e) {

                                                                Snackbar mySnackbar = Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                                mySnackbar.show();
                                                            }

                                                        }
                                                    }
                                                });

                                    }
                                }
                            } else {
                                // The sp_orders query failed: the spinner stops and no chain
                                // starts.
                                linear.setRefreshing(false);

                                // Show a message matching the failure.
                                try	{
                                    throw task.getException();

                                }

                                catch (FirebaseNetworkException e) {
                                    Snackbar mySnackbar = Snackbar.make(linear,getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                    mySnackbar.show();
                                }
                                catch (Exception e) {

                                    Snackbar mySnackbar = Snackbar.make(linear,getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                    mySnackbar.show();
                                }
                            }
                        }
                    });
        }

    }
    /**
     * Returns the language code stored under My_Lang in the settings preferences and falls back to
     * the system locale's language, for example "en" when nothing is stored and the device
     * language is English. It must be called while the fragment is attached, because getActivity()
     * is dereferenced.
     */
    public String getLocal() {
        // Load current locale. Default is the system language
        String currentLanguage;
        Locale systemLocale = Locale.getDefault();
        currentLanguage = systemLocale.getLanguage();
        // "settings" is the SharedPreferences file name
        SharedPreferences prefs = this.getActivity().getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        currentLanguage = prefs.getString("My_Lang",currentLanguage); // second argument is the default language.
        return currentLanguage;
    }
}
