/*
 * Lists the signed-in client's in-progress orders. Each row combines fields from an `sp_orders`
 * entry, its `orders` document and the provider's `users` record. Loading starts from
 * `setUserVisibleHint` or `onStart` once both flags are true, from the retry button, or from
 * swipe-to-refresh. Each path first swaps in an empty list with `clearList`, then `fillData` or
 * `fillData_refresh` checks connectivity and calls `load` with a flag naming which spinner to
 * stop. `load` chains three queries per row and appends rows as their chains finish. `onStop`
 * clears the list so no rows remain while stopped.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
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
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;

/**
 * The client's in-progress tab: the signed-in client's "sp_orders" entries whose
 * "client_order_status" is "1", each joined with its "orders" document and the provider's "users"
 * document. It loads when the tab is both visible and started, on retry, and on swipe-to-refresh.
 */
public class Client_Main_MyOrders_Tab_Progress extends Fragment {
    /**
     * The swipe-refresh container, which is also the anchor for every Snackbar here.
     */
    SwipeRefreshLayout linear;
    ListView lvMain;
    /**
     * Replaced by a new list on each `clearList`. `load` compares against it to tell stale
     * callbacks apart.
     */
    ArrayList<orderItem_progress_client> orders;
    single_item_progress_tab_client_adapter orderAdapter;
    private FirebaseAuth mAuth;
    LinearLayout nodata, l_network;
    Button retry;
    TransparentProgressDialog pd;

    /**
     * `isVisible` follows `setUserVisibleHint` and `isStarted` follows `onStart` and `onStop`; a
     * load needs both to be true.
     */
    private boolean isVisible, isStarted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The provider's accepted-orders page has the same list and panels.
        View view = inflater.inflate(R.layout.fragment_orders_tab__requested, container, false);
        nodata = view.findViewById(R.id.l_data);
        l_network = view.findViewById(R.id.l_network);
        retry = view.findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry empties the list first so rows of the earlier attempt are not kept.
                clearList();
                fillData();
            }
        });
        pd = new TransparentProgressDialog(getContext(), R.drawable.icon_f1);
        linear = view.findViewById(R.id.linear);
        lvMain = view.findViewById(R.id.lvMain);
        lvMain.setOnScrollListener(new AbsListView.OnScrollListener() {
            // The last value passed to `setEnabled`, so the layout is touched only when it
            // changes.
            private boolean scrollEnabled;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // pull-to-refresh is only allowed while the list is scrolled to the very top
                int topRowVerticalPosition = (lvMain == null || lvMain.getChildCount() == 0) ? 0 : lvMain.getChildAt(0).getTop();
                // For example, the first row at index 0 with top -12 (partly scrolled off) gives
                // false, while top 0 gives true. An empty list counts as being at the top.
                boolean enable = firstVisibleItem == 0 && topRowVerticalPosition >= 0;
                if (linear != null && scrollEnabled != enable) {
                    linear.setEnabled(enable);
                    scrollEnabled = enable;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }
        });

        // Auth comes from the app named "secondary" (the client's session); Firestore uses the
        // default app.
        mAuth = FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary"));

        orders = new ArrayList<>();

        // A refresh clears the list itself and then shows the swipe spinner instead of the dialog.
        linear.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearList();
                fillData_refresh();
            }
        });

        // The host pager is mirrored in RTL, so the page mirrors itself back.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            view.setRotationY(180);
        } else {
            view.setRotationY(0);
        }
        return view;
    }

    /**
     * False when there is no active network, since `getActiveNetworkInfo` returns null then.
     */
    public static boolean isNetworkAvailable(Context con) {
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    private void showProgress(boolean show) {
        if (show) {
            pd.show();
        } else {
            pd.dismiss();
        }
    }

    /**
     * Loads the list with the progress dialog; offline or on a network failure it shows the
     * retry panel.
     */
    void fillData() {
        // Both panels are hidden first so only the outcome of this attempt shows.
        nodata.setVisibility(View.INVISIBLE);
        l_network.setVisibility(View.INVISIBLE);
        if (!isNetworkAvailable(getContext())) {
            // Offline shows the retry panel, and `load` is not called.
            l_network.setVisibility(View.VISIBLE);
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        } else {
            showProgress(true);
            load(false);
        }
    }

    /**
     * Loads the list under the swipe spinner. The refresh listener has already replaced orders.
     */
    void fillData_refresh() {
        nodata.setVisibility(View.INVISIBLE);
        // Unlike `fillData`, an offline refresh leaves the retry panel as it was and stops the
        // swipe spinner at once.
        if (!isNetworkAvailable(getContext())) {
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
            linear.setRefreshing(false);
        } else {
            l_network.setVisibility(View.INVISIBLE);
            load(true);
        }
    }

    /**
     * Three chained queries per row: "sp_orders" for this client with client_order_status "1",
     * newest orderTime first; then "orders" by orderNum; then "users" by spId. Rows are appended
     * as their chains complete.
     */
    void load(final boolean refresh) {
        // A callback of a load that a newer load has replaced finds another list and adds nothing.
        final ArrayList<orderItem_progress_client> list = orders;
        // A signed-in client is required, since `getCurrentUser()` is dereferenced.
        final String current_id = mAuth.getCurrentUser().getUid();
        // Equality filters on two fields with `orderBy` on a third need a composite index in
        // Firestore.
        FirebaseFirestore.getInstance().collection("sp_orders")
                .whereEqualTo("clientId", current_id).whereEqualTo("client_order_status", "1")
                .orderBy("orderTime", Query.Direction.DESCENDING).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // The fragment may have left its activity while the query ran.
                if (getActivity() == null) return;
                if (task.isSuccessful()) {
                    // An empty result stops the spinner and shows the no-data panel.
                    if (task.getResult().isEmpty()) {
                        stopLoading(refresh);
                        nodata.setVisibility(View.VISIBLE);
                    } else {
                        // One inner chain per `sp_orders` entry, all running at once, so rows
                        // arrive in completion order rather than query order. Three entries, for
                        // example, give three `orders` queries and up to three `users` queries.
                        for (final DocumentSnapshot document : task.getResult()) {
                            // The order is found by its `orderNum` field rather than by document
                            // id, and only the first match is used.
                            FirebaseFirestore.getInstance().collection("orders")
                                    .whereEqualTo("orderNum", document.get("orderNum"))
                                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    if (getActivity() == null) return;
                                    if (task.isSuccessful()) {
                                        if (task.getResult().isEmpty()) {
                                            // Each chain that ends calls `stopLoading`. With
                                            // several rows the spinner stops at the first end, and
                                            // later calls repeat it.
                                            stopLoading(refresh);
                                            Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                        } else {
                                            final DocumentSnapshot order_document = task.getResult().getDocuments().get(0);
                                            // The provider's record is looked up by the `spId` of
                                            // the `sp_orders` entry, and the first match is used.
                                            FirebaseFirestore.getInstance().collection("users")
                                                    .whereEqualTo("userId", document.get("spId"))
                                                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                    if (getActivity() == null) return;
                                                    // The spinner stops here whether this last query
                                                    // succeeded or not.
                                                    stopLoading(refresh);
                                                    if (task.isSuccessful()) {
                                                        if (task.getResult().isEmpty()) {
                                                            Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                                        } else {
                                                            DocumentSnapshot user_document = task.getResult().getDocuments().get(0);
                                                            // The service name follows the layout direction.
                                                            String serviceName;
                                                            if (getActivity().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                                serviceName = order_document.get("serviceName_ar").toString();
                                                            } else {
                                                                serviceName = order_document.get("serviceName_en").toString();
                                                            }
                                                            if (list != orders) return;
                                                            // The order time shown comes from the `orders`
                                                            // document, not the `sp_orders` field that ordered
                                                            // the query.
                                                            orders.add(new orderItem_progress_client(document.get("orderNum").toString(),
                                                                    document.get("spId").toString(),
                                                                    document.get("clientId").toString(),
                                                                    document.get("offerId").toString(),
                                                                    order_document.get("orderTime").toString(),
                                                                    serviceName,
                                                                    document.get("orderStatus").toString(),
                                                                    document.get("expectedCost").toString(),
                                                                    document.get("expectedTime").toString(),
                                                                    order_document.get("orderDesc").toString(),
                                                                    user_document.get("userPhone").toString(),
                                                                    order_document.get("serviceImage").toString(),
                                                                    user_document.get("userName").toString()));
                                                            // A new adapter is set after every row, so each row
                                                            // appears as soon as its chain finishes.
                                                            orderAdapter = new single_item_progress_tab_client_adapter(getContext(), orders);
                                                            lvMain.setAdapter(orderAdapter);
                                                        }
                                                    } else {
                                                        showError(task.getException(), refresh);
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        stopLoading(refresh);
                                        // The spinner is stopped before the error is reported, as
                                        // with the other failures.
                                        showError(task.getException(), refresh);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    stopLoading(refresh);
                    showError(task.getException(), refresh);
                }
            }
        });
    }

    /**
     * True stops the swipe spinner and false dismisses the dialog, matching what
     * `fillData_refresh` and `fillData` started.
     */
    private void stopLoading(boolean refresh) {
        if (refresh) {
            linear.setRefreshing(false);
        } else {
            showProgress(false);
        }
    }

    /**
     * A network failure shows error_network (and, outside a refresh, the retry panel); any other
     * failure register_error.
     */
    private void showError(Exception exception, boolean refresh) {
        try {
            // Rethrown so the catch clauses can sort the failure by type.
            throw exception;
        } catch (FirebaseNetworkException e) {
            if (!refresh) {
                l_network.setVisibility(View.VISIBLE);
            }
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        isVisible = visible;
        // Loads when the page becomes visible after it has started; becoming hidden triggers
        // nothing here.
        if (isVisible && isStarted) {
            clearList();
            fillData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        // Covers a visibility hint that arrived before the fragment started.
        if (isVisible) {
            clearList();
            fillData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
        // Stopping drops the rows, and the replaced list makes callbacks of a running load add
        // nothing.
        clearList();
    }

    /** Shows an empty list until the next load fills it. */
    private void clearList() {
        // The new list instance is what makes earlier loads' callbacks fail their `list != orders`
        // check.
        orders = new ArrayList<>();
        orderAdapter = new single_item_progress_tab_client_adapter(getContext(), orders);
        lvMain.setAdapter(orderAdapter);
    }
}
