/*
 * Shows the signed-in service provider's requested orders in a pull-to-refresh list, built from
 * three chained Firestore lookups for each row. A load runs when the tab is both started and
 * user-visible (in onStart or setUserVisibleHint, whichever comes second), when the retry button
 * is pressed, or on a swipe. Each trigger first swaps in a fresh orders list and adapter. fillData
 * reports progress through a modal dialog and the network panel, while fillData_refresh uses the
 * swipe spinner and snackbars only. onStop and onDestroy replace orders again, so the rows vanish
 * and any load still running stops adding to the list.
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

public class OrdersTab_Requested extends Fragment {
    /**
     * Swipe container around the list; it is also the anchor view for every snackbar in this
     * fragment.
     */
    SwipeRefreshLayout linear;
    ListView lvMain;
    /**
     * The list the current adapter shows. Every load trigger, onStop and onDestroy reassign it
     * rather than clear it, and the load callbacks compare their captured list against it to tell
     * whether they are stale.
     */
    ArrayList<orderItem_progress_sp> orders;
    single_item_progress_tab_sp_adapter orderAdapter;
    private FirebaseAuth mAuth;
    /**
     * nodata is shown when the sp_orders query returns no documents; l_network is shown when the
     * device is offline or a lookup in fillData fails with a network error.
     */
    LinearLayout nodata, l_network;
    Button retry;

    /**
     * isVisible mirrors the last user-visible hint, and isStarted is true between onStart and
     * onStop; a load needs both.
     */
    private boolean isVisible,isStarted;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.fragment_orders_tab__requested, container, false);
        nodata = (LinearLayout)view.findViewById(R.id.l_data);
        l_network = (LinearLayout)view.findViewById(R.id.l_network);
        retry = (Button)view.findViewById(R.id.retry);
        // Retry clears the rows the way a swipe does, but it reloads through fillData, so it uses
        // the modal dialog and network panel rather than the swipe spinner.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orders = new ArrayList<orderItem_progress_sp>();
                orderAdapter = new single_item_progress_tab_sp_adapter(getContext(), orders);
                lvMain.setAdapter(orderAdapter);

                fillData();
            }
        });
        // The dialog has to exist before showProgress is called; it is created here once for each
        // view.
        pd = new TransparentProgressDialog(getContext(),R.drawable.icon_f1);
        linear = (SwipeRefreshLayout)view.findViewById(R.id.linear);
        lvMain = (ListView) view.findViewById(R.id.lvMain);
        lvMain.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Last value passed to setEnabled, so only changes reach the swipe layout. It starts
            // false, so a first scroll event that computes false makes no call at all.
            private boolean scrollEnabled;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Top edge in pixels of the first attached row, or 0 when lvMain has no children.
                // Example: with the first row scrolled 12 px up this gives -12, so enable is false
                // even though firstVisibleItem is 0.
                int topRowVerticalPosition = (lvMain == null || lvMain.getChildCount() == 0) ? 0 : lvMain.getChildAt(0).getTop();
                // pull-to-refresh is only allowed while the list is scrolled to the very top
                boolean enable = firstVisibleItem == 0 && topRowVerticalPosition >= 0;
                if (linear != null && scrollEnabled != enable) {
                    linear.setEnabled(enable);
                    scrollEnabled = enable;
                }            }

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }
        });


        mAuth = FirebaseAuth.getInstance();

        // The adapter is built here but is attached to lvMain only in onStart, setUserVisibleHint,
        // retry or refresh.
        orders = new ArrayList<orderItem_progress_sp>();
        orderAdapter = new single_item_progress_tab_sp_adapter(getContext(), orders);

        // The backing list and the adapter are both replaced here, so the previous rows leave
        // lvMain at once, even when the refresh finds no rows or fails.
        linear.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                orders = new ArrayList<orderItem_progress_sp>();
                orderAdapter = new single_item_progress_tab_sp_adapter(getContext(), orders);
                lvMain.setAdapter(orderAdapter);
                fillData_refresh();
            }
        });

        // In a right-to-left layout direction the whole view is mirrored by a 180-degree rotation
        // around the Y axis; otherwise the rotation is reset to 0.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            view.setRotationY(180);
        }else{
            view.setRotationY(0);
        }
        return view;
    }

    /**
     * Returns true only when an active network exists and reports that it is connected; a null
     * NetworkInfo gives false. It checks for a local connection, not whether Firestore can be
     * reached.
     */
    public static boolean isNetworkAvailable(Context con) {
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            return true;
        } else {
            return false;
        }

    }

    TransparentProgressDialog pd;
    /**
     * Shows or dismisses the dialog created in onCreateView, so it may only be called once the
     * view exists.
     */
    private void showProgress(boolean show) {
        if(show){
            pd.show();
        }else{
            pd.dismiss();
        }
    }
    
    void fillData(){
        // The list this load fills. A later load replaces it, and this load's callbacks then stop.
        final ArrayList<orderItem_progress_sp> list = orders;
        nodata.setVisibility(LinearLayout.INVISIBLE);
        l_network.setVisibility(View.INVISIBLE);

        // Needs a signed-in user, since getUid is called directly on the result of getCurrentUser.
        final String current_id =  mAuth.getCurrentUser().getUid();

        // When offline, no query is sent: the network panel with its retry button is shown
        // instead, and the dialog is not opened.
        if(!isNetworkAvailable(getContext())){
            l_network.setVisibility(View.VISIBLE);
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        }else {
            showProgress(true);
            // First lookup: the provider's sp_orders documents whose spId equals the user's uid
            // and whose sp_order_status equals the string "1", newest orderTime first.
            FirebaseFirestore.getInstance().collection("sp_orders").
                    whereEqualTo("spId", current_id).whereEqualTo("sp_order_status","1")
                    .orderBy("orderTime", Query.Direction.DESCENDING).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    // The fragment may have left its activity while the query ran.
                    if (getActivity() == null) return;
                    if (task.isSuccessful()) {
                        // No matching documents: the dialog closes and the empty-state panel
                        // appears, and the list stays empty.
                        if (task.getResult().isEmpty()) {
                            showProgress(false);
                            nodata.setVisibility(View.VISIBLE);
                        } else {
                            // Each document starts its own lookup chain, so N documents give N
                            // orders queries and up to N clients_users queries in flight at once.
                            // Rows are appended as these chains finish, in the order they
                            // complete.
                            for(final DocumentSnapshot document: task.getResult()){
                                // Second lookup: the orders record with the same orderNum. When
                                // several records match, only the first one returned is used.
                                FirebaseFirestore.getInstance().collection("orders").
                                        whereEqualTo("orderNum", document.get("orderNum")).
                                        get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (getActivity() == null) return;
                                        if (task.isSuccessful()) {
                                            QuerySnapshot document_order_userId = task.getResult();
                                            // No orders record for this orderNum: the dialog
                                            // closes, a no_data snackbar shows and this row is
                                            // skipped, while the other documents' chains go on.
                                            if (document_order_userId.isEmpty()) {
                                                showProgress(false);
                                                Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                            } else {

                                                final DocumentSnapshot order_document = document_order_userId.getDocuments().get(0);
                                                // Third lookup: the clients_users record whose
                                                // userId matches the sp_orders document's clientId;
                                                // the first result is used.
                                                FirebaseFirestore.getInstance().collection("clients_users").
                                                        whereEqualTo("userId", document.get("clientId")).
                                                        get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                        if (getActivity() == null) return;
                                                        // The dialog closes when the first clients_users
                                                        // lookup finishes, whether or not it succeeded, so
                                                        // rows from slower chains can still appear after the
                                                        // dialog is gone.
                                                        showProgress(false);

                                                        if (task.isSuccessful()) {
                                                            QuerySnapshot document_user = task.getResult();
                                                            if (document_user.isEmpty()) {
                                                                showProgress(false);
                                                                Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                                            } else {
                                                                DocumentSnapshot user_document = document_user.getDocuments().get(0);
                                                                // The staleness check happens only here, just before
                                                                // the add. A stale load can therefore still close
                                                                // the dialog and show snackbars, but it never adds
                                                                // rows to a newer list.
                                                                if (list != orders) return;

                                                                // Layout direction picks the service name:
                                                                // serviceName_ar for right-to-left, serviceName_en
                                                                // otherwise, and both branches read every other
                                                                // field the same way. The ids, status, expected cost
                                                                // and expected time come from sp_orders; the time,
                                                                // description and image come from orders; the phone
                                                                // number comes from clients_users.
                                                                if (getActivity().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                                    orders.add(new orderItem_progress_sp(document.get("orderNum").toString(),
                                                                            document.get("spId").toString(),
                                                                            document.get("clientId").toString(),
                                                                            document.get("offerId").toString(),
                                                                            order_document.get("orderTime").toString(),
                                                                            order_document.get("serviceName_ar").toString(),document.get("orderStatus").toString(),
                                                                            document.get("expectedCost").toString(),document.get("expectedTime").toString(),
                                                                            order_document.get("orderDesc").toString(),
                                                                            user_document.get("userPhone").toString(),
                                                                            order_document.get("serviceImage").toString()));
                                                                    // A new adapter is built and attached after each
                                                                    // added row. With three sp_orders documents, the
                                                                    // list is rebuilt three times and grows by one row
                                                                    // each time.
                                                                    orderAdapter = new single_item_progress_tab_sp_adapter(getContext(), orders);
                                                                    lvMain.setAdapter(orderAdapter);

                                                                }else{
                                                                    orders.add(new orderItem_progress_sp(document.get("orderNum").toString(),
                                                                            document.get("spId").toString(),
                                                                            document.get("clientId").toString(),
                                                                            document.get("offerId").toString(),
                                                                            order_document.get("orderTime").toString(),
                                                                            order_document.get("serviceName_en").toString(),document.get("orderStatus").toString(),
                                                                            document.get("expectedCost").toString(),document.get("expectedTime").toString(),
                                                                            order_document.get("orderDesc").toString(),
                                                                            user_document.get("userPhone").toString(),
                                                                            order_document.get("serviceImage").toString()));
                                                                    orderAdapter = new single_item_progress_tab_sp_adapter(getContext(), orders);
                                                                    lvMain.setAdapter(orderAdapter);
                                                                }
                                                            }
                                                        } else {
                                                            showProgress(false);
                                                            // Rethrows the task's exception so the catch clauses
                                                            // can choose the message by its type. A
                                                            // FirebaseNetworkException shows the network panel
                                                            // and error_network; any other exception shows
                                                            // register_error.
                                                            try {
                                                                throw task.getException();
                                                            } catch(FirebaseNetworkException e) {
                                                                l_network.setVisibility(View.VISIBLE);
                                                                Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                            } catch(Exception e) {
                                                                Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        } else {
                                            showProgress(false);
                                            // Same dispatch by exception type as the clients_users
                                            // failure, here for a failed orders lookup.
                                            try {
                                                throw task.getException();
                                            } catch(FirebaseNetworkException e) {
                                                l_network.setVisibility(View.VISIBLE);
                                                Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                            } catch(Exception e) {
                                                Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                });
                            }
                        }

                    } else {
                        // If the first query fails, the load ends with no rows.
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
     * Loads when the tab becomes visible while it is already started. The isStarted check also
     * ensures lvMain exists, since onStart runs after onCreateView. If the visible hint arrives
     * before onStart, nothing loads here and onStart does the loading instead.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        isVisible = visible;
        if (isVisible && isStarted) {
            orders = new ArrayList<orderItem_progress_sp>();
            orderAdapter = new single_item_progress_tab_sp_adapter(getContext(), orders);
            lvMain.setAdapter(orderAdapter);

            fillData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        // Counterpart of setUserVisibleHint: it loads here if the visible hint arrived before
        // start.
        if (isVisible) {
            orders = new ArrayList<orderItem_progress_sp>();
            orderAdapter = new single_item_progress_tab_sp_adapter(getContext(), orders);
            lvMain.setAdapter(orderAdapter);
            fillData();
        }
    }


    /**
     * Swapping in an empty list hides the rows while the tab is stopped. It also makes the running
     * load's pending callbacks find list != orders, so they add nothing. The next visible start
     * reloads from scratch.
     */
    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
        orders = new ArrayList<orderItem_progress_sp>();
        orderAdapter = new single_item_progress_tab_sp_adapter(getContext(), orders);
        lvMain.setAdapter(orderAdapter);
    }


    /**
     * Same reset as onStop, done at destroy time.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        orders = new ArrayList<orderItem_progress_sp>();
        orderAdapter = new single_item_progress_tab_sp_adapter(getContext(), orders);
        lvMain.setAdapter(orderAdapter);
    }


    /**
     * Swipe variant of fillData, with the same lookup chain and the same row building. Progress is
     * shown by the SwipeRefreshLayout spinner, which the swipe gesture has already started, so its
     * callbacks stop it with setRefreshing(false) instead of touching the dialog. This path only
     * ever hides the network panel; it never shows it.
     */
    void fillData_refresh(){
        final ArrayList<orderItem_progress_sp> list = orders;
        nodata.setVisibility(LinearLayout.INVISIBLE);

        final String current_id =  mAuth.getCurrentUser().getUid();

        // When offline, the spinner stops and a snackbar shows; l_network keeps whatever
        // visibility it already had.
        if(!isNetworkAvailable(getContext())){
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
            linear.setRefreshing(false);
        }else {
            l_network.setVisibility(View.INVISIBLE);

            FirebaseFirestore.getInstance().collection("sp_orders").
                    whereEqualTo("spId", current_id).whereEqualTo("sp_order_status","1")
                    .orderBy("orderTime", Query.Direction.DESCENDING).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (getActivity() == null) return;
                    if (task.isSuccessful()) {
                        if (task.getResult().isEmpty()) {
                            linear.setRefreshing(false);
                            nodata.setVisibility(View.VISIBLE);

                        } else {
                            for(final DocumentSnapshot document: task.getResult()){
                                FirebaseFirestore.getInstance().collection("orders").
                                        whereEqualTo("orderNum", document.get("orderNum")).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (getActivity() == null) return;
                                        if (task.isSuccessful()) {
                                            QuerySnapshot document_order_userId = task.getResult();
                                            if (document_order_userId.isEmpty()) {
                                                linear.setRefreshing(false);
                                                Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                            } else {
                                                final DocumentSnapshot order_document =  document_order_userId.getDocuments().get(0);
                                                FirebaseFirestore.getInstance().collection("clients_users").
                                                        whereEqualTo("userId", document.get("clientId"))
                                                        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                        if (getActivity() == null) return;
                                                        // The spinner stops when the first clients_users
                                                        // lookup completes, just as the dialog does in
                                                        // fillData.
                                                        linear.setRefreshing(false);
                                                        if (task.isSuccessful()) {
                                                            QuerySnapshot document_user = task.getResult();
                                                            if (document_user.isEmpty()) {
                                                                linear.setRefreshing(false);
                                                                Snackbar.make(linear, getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                                                            } else {
                                                                DocumentSnapshot user_document = document_user.getDocuments().get(0);
                                                                // Same stale-list guard as in fillData: a superseded
                                                                // refresh adds no row.
                                                                if (list != orders) return;
                                                                if (getActivity().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {

                                                                    orders.add(new orderItem_progress_sp(document.get("orderNum").toString(),
                                                                            document.get("spId").toString(),
                                                                            document.get("clientId").toString(),
                                                                            document.get("offerId").toString(),
                                                                            order_document.get("orderTime").toString(),
                                                                            order_document.get("serviceName_ar").toString(),document.get("orderStatus").toString(),
                                                                            document.get("expectedCost").toString(),document.get("expectedTime").toString(),
                                                                            order_document.get("orderDesc").toString(),
                                                                            user_document.get("userPhone").toString(),order_document.get("serviceImage").toString()));
                                                                    // Rebuilds and reattaches the adapter for each row,
                                                                    // as fillData does.
                                                                    orderAdapter = new single_item_progress_tab_sp_adapter(getContext(), orders);
                                                                    lvMain.setAdapter(orderAdapter);
                                                                }else{
                                                                    orders.add(new orderItem_progress_sp(document.get("orderNum").toString(),
                                                                            document.get("spId").toString(),
                                                                            document.get("clientId").toString(),
                                                                            document.get("offerId").toString(),
                                                                            order_document.get("orderTime").toString(),
                                                                            order_document.get("serviceName_en").toString(),document.get("orderStatus").toString(),
                                                                            document.get("expectedCost").toString(),document.get("expectedTime").toString(),
                                                                            order_document.get("orderDesc").toString(),
                                                                            user_document.get("userPhone").toString(),order_document.get("serviceImage").toString()));
                                                                    orderAdapter = new single_item_progress_tab_sp_adapter(getContext(), orders);
                                                                    lvMain.setAdapter(orderAdapter);
                                                                }
                                                            }
                                                        } else {
                                                            linear.setRefreshing(false);
                                                            try {
                                                                throw task.getException();
                                                            } catch(FirebaseNetworkException e) {
                                                                Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                            } catch(Exception e) {
                                                                Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        } else {
                                            linear.setRefreshing(false);
                                            try {
                                                throw task.getException();
                                            } catch(FirebaseNetworkException e) {
                                                Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                            } catch(Exception e) {
                                                Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                });
                            }
                        }



                    } else {
                        // If the first query fails, the spinner stops; in this path errors appear
                        // only as snackbars.
                        linear.setRefreshing(false);
                        try {
                            throw task.getException();
                        } catch(FirebaseNetworkException e) {
                            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                        } catch(Exception e) {
                            Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the language code saved as "My_Lang" in the private "settings" preferences, or the
     * device default language when none is saved. It needs an attached activity, since getActivity
     * supplies the preferences.
     */
    public String getLocal(){
        String local_def = Locale.getDefault().getLanguage();
        SharedPreferences prfs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String local_new = prfs.getString("My_Lang",local_def);
        return local_new;
    }
}
