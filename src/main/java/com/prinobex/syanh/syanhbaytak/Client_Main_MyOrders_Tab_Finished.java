/*
 * Shows the signed-in client's finished orders in a list tab, loading them from Firestore when the
 * tab is both started and visible, on retry, and on pull-to-refresh. fillData and fillData_refresh
 * run the same query chain: all of the client's orders newest first, then for each order whose
 * orderStatus_pos is "2" a lookup in sp_orders and then in users to join provider details, while
 * orders with "3" become rows straight away. Both append to the shared orders list and rebind the
 * ListView to a fresh adapter over it. The lifecycle and refresh handlers swap in a new empty list
 * before loading, and callbacks that find a different list drop their rows. fillData reports
 * progress with a dialog and an offline banner, fillData_refresh with the swipe spinner only.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.LayoutDirection;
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
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A tab fragment whose ListView is rebound to a new adapter over orders after each change to that
 * list.
 */
public class Client_Main_MyOrders_Tab_Finished extends Fragment {
    /**
     * Last value passed to setUserVisibleHint; false until the host first reports the tab as
     * visible. A load needs both this and isStarted.
     */
    private boolean isVisible;
    /**
     * True from onStart until onStop. Since onStart comes after onCreateView, a load gated on it
     * finds lvMain and the other views already assigned.
     */
    private boolean isStarted;
    /**
     * Offline banner. fillData shows it when the device is offline or a query fails with
     * FirebaseNetworkException, and every load hides it first.
     */
    LinearLayout l_network;
    ListView lvMain;
    Button retry;
    /**
     * Rows on screen. It is never cleared in place; resets assign a new list instead, so each
     * callback can compare its captured reference with this field to learn whether its load is
     * still current.
     */
    ArrayList<orderItem_progress_client> orders;
    /**
     * Rebuilt over orders after each added row and each reset, then set on lvMain.
     */
    single_item_finish_tab_client_adapter orderAdapter;
    /**
     * Auth instance of the named secondary app. It supplies the uid that selects the client's
     * orders, while the Firestore calls below use the default app's instance.
     */
    private FirebaseAuth mAuth;
    /**
     * Swipe-to-refresh container. The scroll listener toggles whether a pull is allowed, and
     * fillData_refresh stops its spinner when its queries end.
     */
    SwipeRefreshLayout linear;
    /**
     * Blocking progress dialog used by fillData through showProgress; fillData_refresh never shows
     * it.
     */
    TransparentProgressDialog pd;
    FirebaseApp app;
    /**
     * Empty-state view, shown after a load only when the result holds no document with
     * orderStatus_pos "2" or "3".
     */
    LinearLayout nodata;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_client__main__my_orders__tab__finished, container, false);
        nodata = view.findViewById(R.id.l_data);
        // Built once per view and reused by every fillData call; onDestroy dismisses it.
        pd = new TransparentProgressDialog(getContext(), R.drawable.icon_f1);
        linear = view.findViewById(R.id.linear);
        lvMain = view.findViewById(R.id.lvMain);
        // Lets a pull-to-refresh start only when the list is scrolled fully to the top, so a
        // downward drag in the middle of the list scrolls it instead of refreshing.
        lvMain.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Last enabled state given to the refresh layout. It starts false, so the first
            // onScroll at the top enables refreshing.
            private boolean scrollEnabled;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Top edge of the first shown row relative to the list. It is 0 when there are no
                // rows, so an empty list counts as being at the top. Example: scrolling 10 px into
                // the first row gives -10.
                int topRowVerticalPosition =
                        (lvMain == null || lvMain.getChildCount() == 0) ?
                                0 : lvMain.getChildAt(0).getTop();
                // setEnabled runs only when the at-top test differs from the cached state.
                // Example: firstVisibleItem 0 with a top of 0 enables refresh, and a top of -10 or
                // a firstVisibleItem of 3 disables it.
                if (linear != null && scrollEnabled!=(firstVisibleItem == 0 && topRowVerticalPosition >= 0)) {
                    linear.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                    scrollEnabled=firstVisibleItem == 0 && topRowVerticalPosition >= 0;

                }
            }
        });
        // getInstance throws IllegalStateException unless a FirebaseApp named "secondary" has been
        // initialized before this view is created.
        app = FirebaseApp.getInstance("secondary");
        mAuth = FirebaseAuth.getInstance(app);
        orders = new ArrayList<>();
        // This adapter is not attached here; lvMain gets an adapter only when a load or a reset
        // sets one.
        orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
        //rtl
        if (getResources().getConfiguration().getLayoutDirection() == LayoutDirection.RTL) {
            // In a right-to-left layout direction the whole tab view is mirrored around its
            // vertical axis; otherwise its rotation is set to 0.
            view.setRotationY(180);
        } else {
            view.setRotationY(0);
        }
        // Pull-to-refresh reload. The layout shows its own spinner for this, so the path goes
        // through fillData_refresh rather than the dialog.
        linear.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This starts the reload from an empty list and adapter, so refreshed rows are not
                // added after the old ones and a refresh that finds none leaves no old rows shown.
                orders = new ArrayList<>();
                orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
                lvMain.setAdapter(orderAdapter);
                fillData_refresh();
            }
        });
        l_network=view.findViewById(R.id.l_network);
        retry=view.findViewById(R.id.retry);
        // Does the same reset as a refresh but loads through fillData, so the dialog and the
        // offline banner are used.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orders = new ArrayList<>();
                orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
                lvMain.setAdapter(orderAdapter);
                fillData() ;
            }
        });
        return view;
    }

    /**
     * Reports whether the system has an active network that is connected. It does not test whether
     * Firestore can be reached, so a query may still fail with FirebaseNetworkException, which the
     * load callbacks handle on their own.
     */
    public static boolean isNetworkAvailable (Context activity){
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which makes the result false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }
    /**
     * Called when the tab becomes visible or hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stored even when the tab is hidden, so that a later onStart knows whether to load.
        isVisible = isVisibleToUser;

        // Loads when the tab becomes visible after onStart. Example: if the hint true arrives
        // before onStart, isStarted is false here and onStart does the load. If it arrives while
        // started, the load happens here. A hint of false only records the flag.
        if (isVisible && isStarted) {
            // A fresh empty list and adapter, so the reload starts from no rows and callbacks of
            // any earlier load fail their list check.
            orders = new ArrayList<>();
            orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
            lvMain.setAdapter(orderAdapter);
            fillData();
        }
    }

    /**
     * Calls on every page willing to load
     */
    @Override
    public void onStart() {
        super.onStart();
        // Set before the visibility check, so a hint arriving later while the tab is started can
        // start loads itself.
        isStarted = true;
        // Counterpart of the check in setUserVisibleHint: whichever of the two events comes second
        // starts the load.
        if (isVisible) {
            orders = new ArrayList<>();
            orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
            lvMain.setAdapter(orderAdapter);
            fillData();
        }
    }

    /**
     * Calls on every page willing to unload (destory or hide).
     */
    @Override
    public void onStop() {
        super.onStop();
        // Cleared so that visibility changes while the fragment is stopped do not start loads.
        isStarted = false;
        // Empties the list on stop. Callbacks of a load still running then find a different list
        // and add nothing, and the next onStart loads again from scratch.
        orders = new ArrayList<>();
        orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
        lvMain.setAdapter(orderAdapter);
    }

    /**
     * Calls on every page willing to unload (destory or hide).
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        orders = new ArrayList<>();
        orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
        lvMain.setAdapter(orderAdapter);
        // A load still running when the tab goes would otherwise leave its dialog up.
        pd.dismiss();
    }
    /**
     * Shows or dismisses the fillData dialog; the refresh path uses the layout's spinner instead.
     */
    private void showProgress(final boolean show) {
        if (show) {
            pd.show();

        } else {
            pd.dismiss();
        }
    }

    /**
     * Loads the client's finished orders with the dialog as progress. Rows are appended to the
     * list that is current at call time, so callers reset orders and the adapter first, as each
     * caller here does.
     */
    void fillData() {
        // A callback of a load that a newer load has replaced finds another list and adds nothing.
        final ArrayList<orderItem_progress_client> list = orders;

        // Banners from the previous load are hidden before the new outcome decides which one to
        // show.
        l_network.setVisibility(View.INVISIBLE);
        nodata.setVisibility(View.INVISIBLE);
        // Requires a signed-in user on the secondary app, since getCurrentUser returns null when
        // nobody is signed in.
        String uid = mAuth.getCurrentUser().getUid();
        // Offline: shows the banner and a message and sends no query, so the list stays as the
        // caller left it, empty.
        if (!isNetworkAvailable(getContext())) {
            l_network.setVisibility(View.VISIBLE);
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        }
        else {
            // Dismissed when the order query completes while the fragment is still attached,
            // whether it succeeded or failed.
            showProgress(true);
            // All orders whose clientId is this user, newest orderTime first. Firestore needs a
            // composite index on clientId and orderTime to serve an equality filter combined with
            // an orderBy on another field.
            FirebaseFirestore.getInstance().collection("orders").whereEqualTo("clientId", uid).orderBy("orderTime", Query.Direction.DESCENDING).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // The fragment may have left its activity while the query ran.
                            if (getActivity() == null) return;
                            // The dialog closes as soon as the order query ends, even while
                            // sp_orders and users lookups for status "2" orders are still running,
                            // so those rows appear later without it.
                            showProgress(false);
                            if (task.isSuccessful()) {
                                QuerySnapshot result = task.getResult();
                                // No orders at all: only the empty-state view is shown.
                                if (result.isEmpty()) {
                                    showProgress(false);
                                    nodata.setVisibility(View.VISIBLE);
                                } else {
                                    // Starts visible and is hidden by the first document with
                                    // status "2" or "3". Example: three orders that all have
                                    // status "1" leave it visible and the list empty.
                                    nodata.setVisibility(View.VISIBLE);
                                    // The loop runs to its end before any nested lookup can report
                                    // back on the main thread. So status "3" rows land first, in
                                    // orderTime order, and status "2" rows follow in the order
                                    // their lookups finish. Example: A("2"), B("3"), C("2") shows
                                    // B, then A and C in either order.
                                    for (DocumentSnapshot document : task.getResult()) {
                                        // Compares with the string "3". A status stored as a
                                        // number never matches and is skipped, and a document
                                        // without orderStatus_pos throws NullPointerException
                                        // here. A status other than "2" or "3" adds no row.
                                        if (document.get("orderStatus_pos").equals("3")) {
                                            nodata.setVisibility(View.INVISIBLE);
                                            showProgress(false);
                                            // This return leaves onComplete, ending the loop for
                                            // all remaining documents, since they belong to the
                                            // same stale load.
                                            if (list != orders) return;
                                            // The service name's language follows the layout
                                            // direction: serviceName_ar for right-to-left,
                                            // serviceName_en otherwise.
                                            if (getActivity().getResources().getConfiguration().getLayoutDirection() == LayoutDirection.RTL) {
                                                // A status "3" row is built from the order alone:
                                                // orderNum, clientId, orderTime, service name,
                                                // orderStatus_pos, orderDesc and serviceImage, with
                                                // every provider slot left blank. Each field read
                                                // here must exist, since toString on a missing one
                                                // throws.
                                                orders.add(new orderItem_progress_client(
                                                        document.get("orderNum").toString(),
                                                        "",
                                                        document.get("clientId").toString(),
                                                        "",
                                                        document.get("orderTime").toString(),
                                                        document.get("serviceName_ar").toString(),
                                                        document.get("orderStatus_pos").toString(),
                                                        "",
                                                        "",
                                                        document.get("orderDesc").toString(),
                                                        "",
                                                        document.get("serviceImage").toString(),
                                                        ""));
                                                // The list reaches the screen by setting a new
                                                // adapter over the same orders list on lvMain after
                                                // each added row.
                                                orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
                                                orderAdapter.notifyDataSetChanged();
                                                lvMain.setAdapter(orderAdapter);
                                            } else {
                                                orders.add(new orderItem_progress_client(
                                                        document.get("orderNum").toString(),
                                                        "",
                                                        document.get("clientId").toString(),
                                                        "",
                                                        document.get("orderTime").toString(),
                                                        document.get("serviceName_en").toString(),
                                                        document.get("orderStatus_pos").toString(),
                                                        "",
                                                        "",
                                                        document.get("orderDesc").toString(),
                                                        "",
                                                        document.get("serviceImage").toString(),
                                                        ""));
                                                orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
                                                orderAdapter.notifyDataSetChanged();
                                                lvMain.setAdapter(orderAdapter);
                                            }
                                        } else if (document.get("orderStatus_pos").equals("2")) {
                                            nodata.setVisibility(View.INVISIBLE);
                                            // sp_orders entries carrying this order's orderNum;
                                            // the value is passed exactly as it was read from the
                                            // order.
                                            FirebaseFirestore.getInstance().collection("sp_orders").whereEqualTo("orderNum", document.get("orderNum")).get()
                                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                            if (getActivity() == null) return;
                                                            if (task.isSuccessful()) {
                                                                QuerySnapshot result = task.getResult();
                                                                // No matching sp_orders entry: a message is shown
                                                                // and this order gets no row.
                                                                if (result.isEmpty()) {
                                                                    showProgress(false);
                                                                    Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                                                } else {
                                                                    // Only the first match is used when several entries
                                                                    // share the orderNum.
                                                                    DocumentSnapshot order_document = task.getResult().getDocuments().get(0);
                                                                    // Looks up the provider in users by the spId of that
                                                                    // sp_orders entry.
                                                                    FirebaseFirestore.getInstance().collection("users").whereEqualTo("userId", order_document.get("spId")).get()
                                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                                        @Override
                                                                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                                            if (getActivity() == null) return;
                                                                                            showProgress(false);
                                                                                            if (task.isSuccessful()) {
                                                                                                QuerySnapshot result = task.getResult();
                                                                                                if (result.isEmpty()) {
                                                                                                    showProgress(false);
                                                                                                    Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                                                                                } else {
                                                                                                    // The first matching user supplies the phone and the
                                                                                                    // name.
                                                                                                    DocumentSnapshot snapshot = task.getResult().getDocuments().get(0);
                                                                                                    // Checked only after both lookups, since orders may
                                                                                                    // be replaced while they run.
                                                                                                    if (list != orders) return;
                                                                                                    if (getActivity().getResources().getConfiguration().getLayoutDirection() == LayoutDirection.RTL) {
                                                                                                        // The joined row takes orderNum, spId, clientId,
                                                                                                        // offerId, orderStatus, client_cost and
                                                                                                        // sp_service_finish_date_time from sp_orders,
                                                                                                        // orderTime, service name, orderDesc and
                                                                                                        // serviceImage from the order, and userPhone and
                                                                                                        // userName from users. Each of these fields must
                                                                                                        // exist.
                                                                                                        orders.add(new orderItem_progress_client(
                                                                                                                order_document.get("orderNum").toString(),
                                                                                                                order_document.get("spId").toString(),
                                                                                                                order_document.get("clientId").toString(),
                                                                                                                order_document.get("offerId").toString(),
                                                                                                                document.get("orderTime").toString(),
                                                                                                                document.get("serviceName_ar").toString(),
                                                                                                                order_document.get("orderStatus").toString(),
                                                                                                                order_document.get("client_cost").toString(),
                                                                                                                order_document.get("sp_service_finish_date_time").toString(),
                                                                                                                document.get("orderDesc").toString(),
                                                                                                                snapshot.get("userPhone").toString(),
                                                                                                                document.get("serviceImage").toString(),
                                                                                                                snapshot.get("userName").toString()));
                                                                                                        orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
                                                                                                        orderAdapter.notifyDataSetChanged();
                                                                                                        lvMain.setAdapter(orderAdapter);
                                                                                                    } else {
                                                                                                        orders.add(new orderItem_progress_client(
                                                                                                                order_document.get("orderNum").toString(),
                                                                                                                order_document.get("spId").toString(),
                                                                                                                order_document.get("clientId").toString(),
                                                                                                                order_document.get("offerId").toString(),
                                                                                                                document.get("orderTime").toString(),
                                                                                                                document.get("serviceName_en").toString(),
                                                                                                                order_document.get("orderStatus").toString(),
                                                                                                                order_document.get("client_cost").toString(),
                                                                                                                order_document.get("sp_service_finish_date_time").toString(),
                                                                                                                document.get("orderDesc").toString(),
                                                                                                                snapshot.get("userPhone").toString(),
                                                                                                                document.get("serviceImage").toString(),
                                                                                                                snapshot.get("userName").toString()));
                                                                                                        orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
                                                                                                        orderAdapter.notifyDataSetChanged();
                                                                                                        lvMain.setAdapter(orderAdapter);
                                                                                                    }
                                                                                                }
                                                                                            } else {
                                                                                                showProgress(false);
                                                                                                // Rethrowing the task's exception lets the catch
                                                                                                // clauses pick the message by its type.
                                                                                                try {
                                                                                                    throw task.getException();

                                                                                                } catch (FirebaseNetworkException e) {
                                                                                                    // Network failure: the banner plus the network
                                                                                                    // message.
                                                                                                    l_network.setVisibility(View.VISIBLE);
                                                                                                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                                                                                                } catch (Exception e) {
                                                                                                    // Any other failure gets the generic error message
                                                                                                    // and no banner.
                                                                                                    Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();

                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }

                                                                            );

                                                                }
                                                            } else {
                                                                // The sp_orders lookup failed, so this order gets no
                                                                // row; rows of other orders are not affected.
                                                                showProgress(false);
                                                                try {
                                                                    throw task.getException();

                                                                } catch (FirebaseNetworkException e) {
                                                                    l_network.setVisibility(View.VISIBLE);
                                                                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                                                                } catch (Exception e) {
                                                                    Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();

                                                                }
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                }
                            } else {
                                // The order query failed: no rows are added and the list stays
                                // empty, and the same dispatch by exception type chooses the
                                // message.
                                showProgress(false);
                                try {
                                    throw task.getException();

                                } catch (FirebaseNetworkException e) {
                                    l_network.setVisibility(View.VISIBLE);
                                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                                } catch (Exception e) {
                                    Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();

                                }
                            }
                        }

                    });
        }

    }



    /**
     * Same query chain and row building as fillData, driven by pull-to-refresh. Progress is the
     * layout's spinner, not the dialog, l_network is never shown, and adapters are set without
     * notifyDataSetChanged.
     */
    void fillData_refresh() {
        // Captured for the same stale-load check as in fillData.
        final ArrayList<orderItem_progress_client> list = orders;

            l_network.setVisibility(View.INVISIBLE);
            nodata.setVisibility(View.INVISIBLE);

        String uid = mAuth.getCurrentUser().getUid();
        // Offline: only a message, then the spinner started by the pull is stopped; no banner and
        // no query.
        if (!isNetworkAvailable(getContext())) {
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        linear.setRefreshing(false);
    }
        else {
        FirebaseFirestore.getInstance().collection("orders").whereEqualTo("clientId", uid).orderBy("orderTime", Query.Direction.DESCENDING).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (getActivity() == null) return;
                        // Stops the spinner once the order query ends, before any status "2"
                        // lookups finish.
                        linear.setRefreshing(false);
                        if (task.isSuccessful()) {
                            QuerySnapshot result = task.getResult();
                            if (result.isEmpty()) {
                                linear.setRefreshing(false);
                                nodata.setVisibility(View.VISIBLE);
                            } else {
                                nodata.setVisibility(View.VISIBLE);
                                for (DocumentSnapshot document : task.getResult()) {
                                    // Status handling, row order and the empty-state rule are the
                                    // same as in fillData.
                                    if (document.get("orderStatus_pos").equals("3")) {
                                        nodata.setVisibility(View.INVISIBLE);
                                        linear.setRefreshing(false);
                                        if (list != orders) return;
                                        if (getActivity().getResources().getConfiguration().getLayoutDirection() == LayoutDirection.RTL) {
                                            orders.add(new orderItem_progress_client(
                                                    document.get("orderNum").toString(),
                                                    "",
                                                    document.get("clientId").toString(),
                                                    "",
                                                    document.get("orderTime").toString(),
                                                    document.get("serviceName_ar").toString(),
                                                    document.get("orderStatus_pos").toString(),
                                                    "",
                                                    "",
                                                    document.get("orderDesc").toString(),
                                                    "",
                                                    document.get("serviceImage").toString(),
                                                    ""));
                                            orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
                                            lvMain.setAdapter(orderAdapter);
                                        } else {
                                            orders.add(new orderItem_progress_client(
                                                    document.get("orderNum").toString(),
                                                    "",
                                                    document.get("clientId").toString(),
                                                    "",
                                                    document.get("orderTime").toString(),
                                                    document.get("serviceName_en").toString(),
                                                    document.get("orderStatus_pos").toString(),
                                                    "",
                                                    "",
                                                    document.get("orderDesc").toString(),
                                                    "",
                                                    document.get("serviceImage").toString(),
                                                    ""));
                                            orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
                                            lvMain.setAdapter(orderAdapter);
                                        }
                                    } else if (document.get("orderStatus_pos").equals("2")) {
                                        nodata.setVisibility(View.INVISIBLE);
                                        // Provider lookup for a status "2" order, as in fillData.
                                        FirebaseFirestore.getInstance().collection("sp_orders").whereEqualTo("orderNum", document.get("orderNum")).get()
                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                        if (getActivity() == null) return;
                                                        if (task.isSuccessful()) {
                                                            QuerySnapshot result = task.getResult();
                                                            // No sp_orders match: a message only, and no row for
                                                            // this order.
                                                            if (result.isEmpty()) {
                                                                linear.setRefreshing(false);
                                                               Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                                            } else {
                                                                DocumentSnapshot order_document = task.getResult().getDocuments().get(0);


                                                                FirebaseFirestore.getInstance().collection("users").whereEqualTo("userId", order_document.get("spId")).get()
                                                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                                    @Override
                                                                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                                        if (getActivity() == null) return;
                                                                                        linear.setRefreshing(false);
                                                                                        if (task.isSuccessful()) {
                                                                                            QuerySnapshot result = task.getResult();
                                                                                            if (result.isEmpty()) {
                                                                                                linear.setRefreshing(false);
                                                                                                Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                                                                            } else {
                                                                                                DocumentSnapshot snapshot = task.getResult().getDocuments().get(0);
                                                                                                if (list != orders) return;
                                                                                                if (getActivity().getResources().getConfiguration().getLayoutDirection() == LayoutDirection.RTL) {
                                                                                                    orders.add(new orderItem_progress_client(
                                                                                                            order_document.get("orderNum").toString(),
                                                                                                            order_document.get("spId").toString(),
                                                                                                            order_document.get("clientId").toString(),
                                                                                                            order_document.get("offerId").toString(),
                                                                                                            document.get("orderTime").toString(),
                                                                                                            document.get("serviceName_ar").toString(),
                                                                                                            order_document.get("orderStatus").toString(),
                                                                                                            order_document.get("client_cost").toString(),
                                                                                                            order_document.get("sp_service_finish_date_time").toString(),
                                                                                                            document.get("orderDesc").toString(),
                                                                                                            snapshot.get("userPhone").toString(),
                                                                                                            document.get("serviceImage").toString(),
                                                                                                            snapshot.get("userName").toString()));
                                                                                                    orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
                                                                                                    lvMain.setAdapter(orderAdapter);
                                                                                                } else {
                                                                                                    orders.add(new orderItem_progress_client(
                                                                                                            order_document.get("orderNum").toString(),
                                                                                                            order_document.get("spId").toString(),
                                                                                                            order_document.get("clientId").toString(),
                                                                                                            order_document.get("offerId").toString(),
                                                                                                            document.get("orderTime").toString(),
                                                                                                            document.get("serviceName_en").toString(),
                                                                                                            order_document.get("orderStatus").toString(),
                                                                                                            order_document.get("client_cost").toString(),
                                                                                                            order_document.get("sp_service_finish_date_time").toString(),
                                                                                                            document.get("orderDesc").toString(),
                                                                                                            snapshot.get("userPhone").toString(),
                                                                                                            document.get("serviceImage").toString(),
                                                                                                            snapshot.get("userName").toString()));
                                                                                                    orderAdapter = new single_item_finish_tab_client_adapter(getContext(), orders);
                                                                                                    lvMain.setAdapter(orderAdapter);
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            // Failure in the users lookup: a message chosen by
                                                                                            // exception type, and no banner even for a network
                                                                                            // error.
                                                                                            linear.setRefreshing(false);
                                                                                            try {
                                                                                                throw task.getException();

                                                                                            } catch (FirebaseNetworkException e) {
                                                                                                Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                                                                                            } catch (Exception e) {
                                                                                                Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();

                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }

                                                                        );

                                                            }
                                                        } else {
                                                            linear.setRefreshing(false);
                                                            try {
                                                                throw task.getException();

                                                            } catch (FirebaseNetworkException e) {
                                                                Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                                                            } catch (Exception e) {
                                                                Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();

                                                            }
                                                        }
                                                    }
                                                });

                                    }
                                }
                            }
                        } else {
                            // The order query failed: a message chosen by exception type; this
                            // path does not show l_network.
                            linear.setRefreshing(false);
                            try {
                                throw task.getException();

                            } catch (FirebaseNetworkException e) {
                                Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();

                            } catch (Exception e) {
                                Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();

                            }
                        }
                    }
                });
    }
    }

    /**
     * Returns the language code saved under My_Lang in the settings preferences, or the device's
     * default language when none is saved. Example: with no saved value on a device set to French
     * it returns "fr". Needs an attached activity, since getActivity is used directly.
     */
    public String getLocal(){
        String lang = Locale.getDefault().getLanguage();
        SharedPreferences preferences_language= getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String language = preferences_language.getString("My_Lang", lang);
        return language;
    }
}
