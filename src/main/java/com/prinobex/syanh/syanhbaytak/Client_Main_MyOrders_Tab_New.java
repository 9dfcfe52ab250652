/*
 * Lists the signed-in client's orders whose orderStatus_pos is "0", each with a count of that
 * client's offers whose offerStatus is "0". A load works on three parallel lists. It queries the
 * orders collection and fills orders and order_ids from the result. It then queries the offers
 * collection and appends one count per order id in the same order. Last, it binds a new adapter
 * over orders and the counts. fillData runs when the fragment is both started and marked visible,
 * or from the retry button, and uses a dialog and a retry panel. fillData_refresh serves
 * pull-to-refresh with the swipe spinner instead. Every load remembers the orders list it began
 * with and drops its results once a reset has replaced that list.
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
import android.widget.Toast;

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

public class Client_Main_MyOrders_Tab_New extends Fragment
{

    /**
     * Progress dialog driven by fillData through showProgress; fillData_refresh never uses it.
     */
    TransparentProgressDialog pd;
    /**
     * Panel shown when the orders query succeeds with no documents; each load hides it first.
     */
    LinearLayout nodata;
    /**
     * Retry panel, shown by fillData when there is no network or a query fails with
     * FirebaseNetworkException; its retry button starts a fresh fillData.
     */
    LinearLayout l_network;
    Button retry;
    /**
     * Pull-to-refresh container; the list's scroll listener turns it on and off, and
     * fillData_refresh stops its spinner on each path that ends a load while the fragment is
     * attached.
     */
    SwipeRefreshLayout linear;

    ListView lvMain;
    /**
     * Kept in step by index: orders[i] and order_ids[i] come from the same order document, and
     * order_offers_count[i] holds that order's offer count as a string. Every reset replaces all
     * three together, and a replaced orders list is how pending callbacks tell they are stale.
     */
    ArrayList <OrderItem> orders;
    ArrayList <String> order_ids;
    ArrayList<String> order_offers_count;
    /**
     * Named app used to obtain FirebaseAuth; the Firestore queries go through
     * FirebaseFirestore.getInstance(), the default app's instance.
     */
    FirebaseApp app;

    private FirebaseAuth mAuth;

    /**
     * isVisible and isStarted gate loading: a load starts only when both are true, from whichever
     * of setUserVisibleHint and onStart makes the pair true.
     */
    private boolean isVisible;
    private boolean isStarted;

    /**
     * Rebuilt on each reset and after each completed load, always over the current orders and
     * order_offers_count lists.
     */
    single_item_new_tab_client_adapter orderAdapter;


    /**
     * Inflates the layout, finds the views, creates empty lists and wires the scroll gate, refresh
     * and retry handlers; no data is loaded here, since loading waits for onStart and the
     * visibility hint.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_client__main__my_orders__tab__new, container, false);
        nodata = view.findViewById(R.id.l_data);
        pd = new TransparentProgressDialog(getContext(), R.drawable.icon_f1);
        orders = new ArrayList<>();

        linear = view.findViewById(R.id.linear);
        lvMain = view.findViewById(R.id.lvMain);
        lvMain.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            // Last enabled state pushed to the refresh layout, so setEnabled is called only when
            // that state changes; it starts as false.
            private boolean scrollEnabled;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // pull-to-refresh is only allowed while the list is scrolled to its very top
                int topChildTop = (lvMain == null || lvMain.getChildCount() == 0)
                        ? 0
                        : lvMain.getChildAt(0).getTop();
                boolean topOfFirstItem = firstVisibleItem == 0;
                // Example: with item 0 first and its top at -12 pixels the list is partly scrolled
                // and refresh is disabled; at a top of 0, or with an empty list counted as 0, it
                // is enabled.
                boolean topOfFirstItemVisible = topChildTop >= 0;
                boolean enabling = topOfFirstItem && topOfFirstItemVisible;
                if (linear!= null && (scrollEnabled != enabling) )
                {
                    linear.setEnabled(enabling);
                    scrollEnabled = enabling;
                }
            }
        });

        // getInstance throws if no app named "secondary" has been initialized before this view is
        // created.
        app = FirebaseApp.getInstance("secondary");
        mAuth = FirebaseAuth.getInstance(app);

        order_ids = new ArrayList<>();
        order_offers_count = new ArrayList<>();

        // Rotating 180 degrees about the Y axis mirrors the whole fragment view horizontally in
        // right-to-left layouts; 0 keeps it as laid out.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
        {
            view.setRotationY(180);
        }
        else
        {
            view.setRotationY(0);
        }
        linear.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The lists and the adapter are replaced here, so the old rows go at once and a
                // refresh that finds no orders shows none.
                orders = new ArrayList<>();
                order_ids = new ArrayList<>();
                order_offers_count = new ArrayList<>();
                orderAdapter = new single_item_new_tab_client_adapter(getContext(), orders, order_offers_count);
                lvMain.setAdapter(orderAdapter);

                fillData_refresh();

            }
        });
        l_network = view.findViewById(R.id.l_network);
        retry = view.findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same reset as a refresh, but the load goes through fillData, so it uses the
                // dialog and can show the retry panel again.
                orders = new ArrayList<>();
                order_ids = new ArrayList<>();
                order_offers_count = new ArrayList<>();
                orderAdapter = new single_item_new_tab_client_adapter(getContext(), orders, order_offers_count);
                lvMain.setAdapter(orderAdapter);
                fillData();
            }
        });

        return view;
    }

    /**
     * Reports whether the system's active network exists and is connected; returns false when
     * there is no active network at all.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows or hides the shared dialog; fillData's callbacks call it with false on each exit path
     * that runs while attached.
     */
    private void showProgress(boolean isShowing)
    {
        if (isShowing) {
            pd.show();
        } else {
            pd.dismiss();
        }
    }

    /**
     * Loads open orders and their offer counts into the current lists. Callers reset the lists and
     * the adapter first, because rows are appended. Needs a signed-in user, whose uid filters both
     * queries.
     */
    void fillData()
    {
        // A callback of a load that a newer load has replaced finds another list and adds nothing.
        final ArrayList<OrderItem> list = orders;
        // Both panels are hidden up front, so only the outcome of this load can show one again.
        l_network.setVisibility(View.INVISIBLE);
        nodata.setVisibility(View.INVISIBLE);

        final String clientId = mAuth.getCurrentUser().getUid();

        // Without a network no query is sent and no dialog is shown; the retry panel and a
        // snackbar are the whole outcome.
        if (!isNetworkAvailable(getContext()))
        {
            l_network.setVisibility(View.VISIBLE);
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        }
        else
        {
            showProgress(true);

            // Orders of this client whose orderStatus_pos is the string "0", newest orderTime
            // first; that order is the order in which rows appear.
            FirebaseFirestore.getInstance().collection("orders")
                    .whereEqualTo("clientId", clientId)
                    .whereEqualTo("orderStatus_pos", "0")
                    .orderBy("orderTime", Query.Direction.DESCENDING)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task)
                        {
                            // The fragment may have left its activity while the query ran.
                            if (getActivity() == null) return;
                            if (task.isSuccessful())
                            {
                                // An empty result ends the load here without an offers query,
                                // leaving the reset adapter empty and showing the no-data panel.
                                if (task.getResult().isEmpty())
                                {
                                    showProgress(false);
                                    nodata.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    // A replaced load stops here, before its offers query, so it
                                    // hides the dialog itself.
                                    if (list != orders) { showProgress(false); return; }
                                    for (DocumentSnapshot d: task.getResult())
                                    {
                                        // order_ids and orders are appended in the same pass, so
                                        // their indexes stay aligned for the offer counting below.
                                        order_ids.add(d.get("orderNum").toString());

                                        String[] status_array = getResources().getStringArray(R.array.order_status);
                                        // orderStatus_pos is parsed as an index into the
                                        // order_status array; the query returns only "0", so this
                                        // reads status_array[0].
                                        String order_status = status_array[Integer.parseInt(d.get("orderStatus_pos").toString())];
                                        String service_id = d.get("serviceId").toString();

                                        // The layout direction picks the service name:
                                        // right-to-left takes serviceName_ar, otherwise
                                        // serviceName_en; every other field is the same in both
                                        // branches.
                                        if (getActivity().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                                        {
                                            orders.add(new OrderItem(
                                                    d.get("serviceImage").toString(),
                                                    d.get("orderTime").toString(),
                                                    d.get("serviceName_ar").toString(),
                                                    order_status,
                                                    d.get("orderNum").toString(),
                                                    d.get("orderDesc").toString()
                                            ));
                                        }
                                        else
                                        {
                                            orders.add(new OrderItem(
                                                    d.get("serviceImage").toString(),
                                                    d.get("orderTime").toString(),
                                                    d.get("serviceName_en").toString(),
                                                    order_status,
                                                    d.get("orderNum").toString(),
                                                    d.get("orderDesc").toString()
                                            ));
                                        }
                                    }

                                    //get offers..
                                    FirebaseFirestore.getInstance().collection("offers")
                                            .whereEqualTo("clientId", clientId)
                                            .whereEqualTo("offerStatus", "0")
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                                    {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task)
                                        {
                                            if (getActivity() == null) return;
                                            // The dialog is dismissed before the outcome is
                                            // examined, so success, failure and a stale result all
                                            // close it.
                                            showProgress(false);

                                            if (task.isSuccessful())
                                            {
                                                if (list != orders) return;
                                                // With no offers each order still gets a "0", so the
                                                // counts list ends as long as orders.
                                                if (task.getResult().isEmpty())
                                                {
                                                    //no offers
                                                    for (String o_id: order_ids)
                                                    {
                                                        order_offers_count.add("0");
                                                    }
                                                }
                                                else
                                                {
                                                    // One query fetched all of this client's open
                                                    // offers, and each order id scans all of them.
                                                    // Example: ids [A, B] and offers for A, A and C give
                                                    // counts ["2", "0"], and the offer for C matches no
                                                    // order.
                                                    for (String o_id: order_ids)
                                                    {
                                                        int offers_count = 0;
                                                        for (DocumentSnapshot d: task.getResult())
                                                        {
                                                            // String.equals against the raw field value, so an
                                                            // offer counts only when its orderNum field is a
                                                            // String equal to the id.
                                                            if (o_id.equals(d.get("orderNum")))
                                                            {
                                                                offers_count++;
                                                            }
                                                        }
                                                        order_offers_count.add("" + offers_count);
                                                    }
                                                }
                                                //fill adapter..
                                                orderAdapter = new single_item_new_tab_client_adapter(getContext(), orders, order_offers_count);
                                                // The adapter is bound only now, after both lists
                                                // are complete; until then the list shows the empty
                                                // adapter from the reset.
                                                lvMain.setAdapter(orderAdapter);
                                            }
                                            else
                                            {
                                                showProgress(false);

                                                try
                                                {
                                                    // Rethrowing the task's exception lets the catch
                                                    // clauses choose by type: a network failure also
                                                    // shows the retry panel, and anything else shows a
                                                    // generic error snackbar.
                                                    throw task.getException();
                                                }
                                                catch(FirebaseNetworkException e)
                                                {
                                                    l_network.setVisibility(View.VISIBLE);
                                                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                }
                                                catch(Exception e)
                                                {
                                                    Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                }
                                            }

                                        }
                                    });
                                }
                            }
                            else
                            {
                                showProgress(false);

                                try
                                {
                                    // Same dispatch as for the offers query; here any other error
                                    // also shows the exception's message in a toast.
                                    throw task.getException();
                                }
                                catch(FirebaseNetworkException e)
                                {
                                    l_network.setVisibility(View.VISIBLE);
                                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                }
                                catch(Exception e)
                                {
                                    Toast.makeText(getContext(), task.getException().getMessage(), Toast.LENGTH_LONG).show();
                                    Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Records the visibility hint; becoming visible while started resets the lists and adapter and
     * reloads, so each return to this tab fetches fresh data.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;

        if (isVisible && isStarted)
        {
            orders = new ArrayList<>();
            order_ids = new ArrayList<>();
            order_offers_count = new ArrayList<>();
            orderAdapter = new single_item_new_tab_client_adapter(getContext(), orders, order_offers_count);
            lvMain.setAdapter(orderAdapter);
            fillData();
        }
    }

    /**
     * Marks the fragment started and reloads if it is already marked visible, which covers coming
     * back to the screen while this tab is shown.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        isStarted = true;

        if (isVisible)
        {
            orders = new ArrayList<>();
            order_ids = new ArrayList<>();
            order_offers_count = new ArrayList<>();
            orderAdapter = new single_item_new_tab_client_adapter(getContext(), orders, order_offers_count);
            lvMain.setAdapter(orderAdapter);
            fillData();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        isStarted = false;

        // The next start reloads from scratch. Callbacks of a load still pending find these new
        // lists in place of theirs and add nothing.
        orders = new ArrayList<>();
        order_ids = new ArrayList<>();
        order_offers_count = new ArrayList<>();
        orderAdapter = new single_item_new_tab_client_adapter(getContext(), orders, order_offers_count);
        lvMain.setAdapter(orderAdapter);

    }

    /**
     * Leaves the list bound to a new empty adapter, the same reset onStop performs.
     */
    @Override
    public void onDestroy()
    {

        super.onDestroy();

        orders = new ArrayList<>();
        order_ids = new ArrayList<>();
        order_offers_count = new ArrayList<>();
        orderAdapter = new single_item_new_tab_client_adapter(getContext(), orders, order_offers_count);
        lvMain.setAdapter(orderAdapter);
    }

    /**
     * Same two queries as fillData, but progress is shown by the swipe spinner, no dialog is used,
     * and failures never show the retry panel. The caller resets the lists and the adapter.
     */
    void fillData_refresh()
    {
        // Captured for the same staleness check fillData uses; onRefresh has just reset orders, so
        // this is that fresh list.
        final ArrayList<OrderItem> list = orders;
        nodata.setVisibility(View.INVISIBLE);
        final String clientId = mAuth.getCurrentUser().getUid();

        // Unlike fillData, a missing network leaves the retry panel as it was, shows a snackbar
        // and stops the spinner.
        if (!isNetworkAvailable(getContext()))
        {
            Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
            linear.setRefreshing(false);
        }
        else
        {
            // The retry panel is hidden only once a query is about to be sent.
            l_network.setVisibility(View.INVISIBLE);
            FirebaseFirestore.getInstance().collection("orders")
                    .whereEqualTo("clientId", clientId)
                    .whereEqualTo("orderStatus_pos", "0")
                    .orderBy("orderTime", Query.Direction.DESCENDING)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task)
                        {
                            if (getActivity() == null) return;
                            if (task.isSuccessful())
                            {
                                if (task.getResult().isEmpty())
                                {
                                    linear.setRefreshing(false);
                                    nodata.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    // A replaced refresh stops its spinner and returns before
                                    // adding rows or querying offers.
                                    if (list != orders) { linear.setRefreshing(false); return; }
                                    for (DocumentSnapshot d: task.getResult())
                                    {
                                        order_ids.add(d.get("orderNum").toString());

                                        String[] status_array = getResources().getStringArray(R.array.order_status);
                                        String order_status = status_array[Integer.parseInt(d.get("orderStatus_pos").toString())];
                                        String service_id = d.get("serviceId").toString();

                                        if (getActivity().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                                        {
                                            orders.add(new OrderItem(
                                                    d.get("serviceImage").toString(),
                                                    d.get("orderTime").toString(),
                                                    d.get("serviceName_ar").toString(),
                                                    order_status,
                                                    d.get("orderNum").toString(),
                                                    d.get("orderDesc").toString()
                                            ));
                                        }
                                        else
                                        {
                                            orders.add(new OrderItem(
                                                    d.get("serviceImage").toString(),
                                                    d.get("orderTime").toString(),
                                                    d.get("serviceName_en").toString(),
                                                    order_status,
                                                    d.get("orderNum").toString(),
                                                    d.get("orderDesc").toString()
                                            ));
                                        }
                                    }

                                    //get offers..
                                    FirebaseFirestore.getInstance().collection("offers")
                                            .whereEqualTo("clientId", clientId)
                                            .whereEqualTo("offerStatus", "0")
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                                    {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task)
                                        {
                                            if (getActivity() == null) return;
                                            // The spinner stops before the result is examined, so
                                            // each outcome that reaches this point ends it.
                                            linear.setRefreshing(false);

                                            if (task.isSuccessful())
                                            {
                                                if (list != orders) return;
                                                if (task.getResult().isEmpty())
                                                {
                                                    //no offers
                                                    for (String o_id: order_ids)
                                                    {
                                                        order_offers_count.add("0");
                                                    }
                                                }
                                                else
                                                {
                                                    for (String o_id: order_ids)
                                                    {
                                                        int offers_count = 0;
                                                        for (DocumentSnapshot d: task.getResult())
                                                        {
                                                            if (o_id.equals(d.get("orderNum")))
                                                            {
                                                                offers_count++;
                                                            }
                                                        }
                                                        order_offers_count.add("" + offers_count);
                                                    }
                                                }
                                                //fill adapter..
                                                orderAdapter = new single_item_new_tab_client_adapter(getContext(), orders, order_offers_count);
                                                lvMain.setAdapter(orderAdapter);
                                            }
                                            else
                                            {
                                                linear.setRefreshing(false);

                                                try
                                                {
                                                    throw task.getException();
                                                }
                                                catch(FirebaseNetworkException e)
                                                {
                                                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                }
                                                catch(Exception e)
                                                {
                                                    Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                                }
                                            }

                                        }
                                    });
                                }
                            }
                            else
                            {
                                linear.setRefreshing(false);

                                try
                                {
                                    // Failures here never show the retry panel; a network error
                                    // and any other error differ only in the snackbar text.
                                    throw task.getException();
                                }
                                catch(FirebaseNetworkException e)
                                {
                                    Snackbar.make(linear, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                }
                                catch(Exception e)
                                {
                                    Snackbar.make(linear, getString(R.string.register_error), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Returns the language saved under "My_Lang" in the "settings" preferences, falling back to
     * the device language.
     */
    public String getLocal()
    {
        String lang = Locale.getDefault().getLanguage();
        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The stored value wins; the device language is used only when "My_Lang" has never been
        // saved.
        lang = settings.getString("My_Lang", lang);
        return lang;
    }
}
