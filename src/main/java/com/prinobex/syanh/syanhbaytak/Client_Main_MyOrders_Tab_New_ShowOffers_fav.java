/*
 * Lists the open offers (offerStatus "0") made on the order whose number the host activity's
 * intent carries, optionally narrowed to favourites, in a swipe-to-refresh list. A load starts
 * when the tab is both started and visible, when retry is tapped, or on a swipe. Each load swaps
 * in a fresh list and adapter and queries the offers newest first. For every offer it then runs a
 * chain of three lookups (provider history, provider profile, order), whose last step appends one
 * row and rebinds the adapter. fillData reports progress with a dialog and fillData_refresh with
 * the swipe spinner. Both share the offers field, and a chain whose captured list is no longer the
 * current one drops its row.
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
 * Tab listing the offers on one order, only the favourite ones when the "fav" argument is true
 * (Client_PageAdapter_offers sets it). Each row joins the offer with its provider's
 * name, the order's orderTime and an evaluation averaged from the provider's orders in status "2".
 */
public class Client_Main_MyOrders_Tab_New_ShowOffers_fav extends Fragment
{
    /**
     * Shared by all pending offer chains, which append to it. Reassigning it starts a new result
     * set; chains of an earlier load still in flight find another list and append nothing.
     */
    ArrayList<OfferItem> offers;
    ListView lv;
    /**
     * Rebuilt over the current offers list whenever a load starts, a reset happens or a row is
     * appended. Each assignment in this class is followed by setAdapter, so lvMain shows the
     * adapter last assigned here.
     */
    single_item_show_offers_client_adapter offerAdapter;
    /**
     * Retry panel holding the retry button. It is made visible when no network is found before
     * fillData queries, or when some lookups fail with FirebaseNetworkException. It is hidden
     * again only at the start of fillData.
     */
    LinearLayout l_network;
    /**
     * Swipe container around the list. It is also the anchor view for every Snackbar, its spinner
     * is what fillData_refresh stops, and the scroll listener turns its gesture off unless the
     * list is scrolled to the top.
     */
    SwipeRefreshLayout coor;
    /**
     * Panel shown when the offers query returns no documents; both load methods hide it before
     * they query.
     */
    LinearLayout nodata;

    /**
     * Progress dialog used only by fillData, through showProgress. It is created in onCreateView,
     * so showProgress must not run before the view exists.
     */
    TransparentProgressDialog pd;
    /**
     * The list that the adapters are bound to. It is assigned in onCreateView, so the lifecycle
     * methods that call setAdapter on it rely on the view having been created first.
     */
    ListView lvMain;

    /**
     * Auth instance of the FirebaseApp named "secondary". The Firestore queries below go through
     * the default Firestore instance, not through this app.
     */
    private FirebaseAuth mAuth;
    /**
     * FirebaseApp.getInstance throws IllegalStateException when no app with that name has been
     * initialized, so the "secondary" app must exist before this fragment's view is created.
     */
    FirebaseApp app;

    /**
     * With isStarted, gates loading: a load runs only when the tab has been made visible to the
     * user and the fragment is between onStart and onStop. Whichever of the two events arrives
     * last triggers it.
     */
    private boolean isVisible;
    private boolean isStarted;
    /**
     * Button inside the retry panel; its click starts a full fillData with a fresh list.
     */
    Button retry;

    @Override
    public void setUserVisibleHint(boolean visible)
    {
        // Visibility hints can arrive before the view exists. Only the flag is recorded then, and
        // onStart performs the load later.
        super.setUserVisibleHint(visible);

        isVisible = visible;
        // The isStarted check keeps this branch from touching lvMain until onStart has run, which
        // comes after onCreateView. Becoming hidden only records the flag; the rows stay until
        // onStop.
        if (isVisible && isStarted) {
            // Replacing the list before the query makes rows from any earlier load still in flight
            // be dropped, and the new empty adapter clears the screen while the query runs.
            offers = new ArrayList<>();
            offerAdapter = new single_item_show_offers_client_adapter(getContext(), offers);
            lvMain.setAdapter(offerAdapter);
            fillData();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Set before the visibility check so that a later setUserVisibleHint(true) can load. When
        // the tab is already visible, the load starts here instead.
        isStarted = true;
        if (isVisible) {
            offers = new ArrayList<>();
            offerAdapter = new single_item_show_offers_client_adapter(getContext(), offers);
            lvMain.setAdapter(offerAdapter);
            fillData();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Clearing the flag stops setUserVisibleHint from starting loads while the fragment is
        // stopped.
        isStarted = false;
        // The new empty list and adapter blank the screen. Any chain still in flight then sees
        // list != offers and discards its row instead of adding it to this list.
        offers = new ArrayList<>();
        offerAdapter = new single_item_show_offers_client_adapter(getContext(), offers);
        lvMain.setAdapter(offerAdapter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Same reset as onStop: the list is emptied and callbacks that finish after this point
        // find a different list than the one they captured.
        offers = new ArrayList<>();
        offerAdapter = new single_item_show_offers_client_adapter(getContext(), offers);
        lvMain.setAdapter(offerAdapter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The views looked up below all come from this layout; the load methods and the scroll
        // listener use them through the fields.
        final View view = inflater.inflate(R.layout.fragment_client__main__my_orders__tab__new__show_offers_fav, container, false);
        nodata=view.findViewById(R.id.l_data);
        // The dialog is built once per view, with a drawable, and reused by every fillData call
        // through showProgress.
        pd = new TransparentProgressDialog(getContext(), R.drawable.icon_f1);
        // offers exists from here on. No adapter is attached until a load or a lifecycle reset
        // sets one.
        offers = new ArrayList<>();
        coor=view.findViewById(R.id.coor);

        lvMain = (ListView) view.findViewById(R.id.lvMain);
        lvMain.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            // Last state written to coor. It starts false, so the first onScroll with the list at
            // the top switches the swipe gesture on.
            private boolean scrollEnabled;

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {}

            @Override
            public void onScroll(final AbsListView view,
                                 final int firstVisibleItem, final int visibleItemCount,
                                 final int totalItemCount)
            {
                // Pixel offset of the first visible child's top from the list's top edge. An empty
                // list counts as 0, which means at the top.
                final int topRowVerticalPosition =
                        (lvMain == null || lvMain.getChildCount() == 0) ?
                                0 : lvMain.getChildAt(0).getTop();
                // Example: firstVisibleItem 0 with a top of 0 gives true, so pulling down
                // refreshes. After scrolling down 20 pixels the top is -20, which gives false, and
                // the pull gesture scrolls the list instead of refreshing.
                final boolean enable = firstVisibleItem == 0 && topRowVerticalPosition >= 0;
                // Writes only when the state changes, so setEnabled isn't called on every scroll
                // frame.
                if (coor != null && scrollEnabled != enable)
                {
                    coor.setEnabled(enable);
                    scrollEnabled = enable;
                }
            }
        });
        app = FirebaseApp.getInstance("secondary");
        // The load methods read the current user of this instance.
        mAuth = FirebaseAuth.getInstance(app);

        coor.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                // The list and the adapter are replaced here, so the earlier rows go at once. If
                // the query comes back empty, only the no-data panel shows.
                offers = new ArrayList<>();
                offerAdapter = new single_item_show_offers_client_adapter(getContext(), offers);
                lvMain.setAdapter(offerAdapter);
                // Uses the spinner path, so the progress dialog is not shown over the swipe
                // animation.
                fillData_refresh();
            }
        });


        // In RTL the whole fragment view is mirrored horizontally.
        if(getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
            // A 180-degree turn about the vertical axis flips the view left to right. The else
            // branch sets it back to 0 for left-to-right layouts.
            view.setRotationY(180);
        }
        else{
            view.setRotationY(0);
        }
        ////////////////////NO NETWORK/////////////////////
        l_network=view.findViewById(R.id.l_network);
        // Only fillData hides the retry panel again, and this click goes through fillData.
        retry=view.findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Retry starts a fresh result set, the same way the lifecycle paths do. fillData
                // hides the retry panel first and shows it again if the network is still down.
                offers = new ArrayList<>();
                offerAdapter = new single_item_show_offers_client_adapter(getContext(), offers);
                lvMain.setAdapter(offerAdapter);
                fillData();
            }
        });


        return view;
    }

    public static boolean isNetworkAvailable(Context context)
    {
        // getSystemService is asked for the connectivity service of the given context, so the
        // caller must pass a non-null, live context.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which yields false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Checks only that an active network exists and reports itself connected. It does not
        // prove the Firestore backend is reachable, so the query callbacks still handle
        // FirebaseNetworkException on their own.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    ///////////////////////progress/////////////////////
    private void showProgress(final boolean show)
    {
        // Calling dismiss on a dialog that is not showing does nothing. That matters here because
        // a load can dismiss several times: once per chain and in each error branch. The dialog is
        // shown only once, at the start of fillData.
        if(show)
        {
            pd.show();
        }
        else
        {
            pd.dismiss();
        }
    }
    /**
     * Loads the offers (offerStatus "0"; fav "yes" when the "fav" argument is true) for the order
     * named in the intent. Each offer row gets the provider's name, the order's orderTime and an
     * evaluation. Progress is shown with the dialog.
     */
    void fillData()
    {
        // A callback of a load that a newer load has replaced finds another list and adds nothing.
        final ArrayList<OfferItem> list = offers;
        // Both panels are hidden up front, so a previous no-data or network state doesn't stay on
        // screen under the new load.
        l_network.setVisibility(View.INVISIBLE);
        nodata.setVisibility(View.INVISIBLE);
        // getCurrentUser returns null when nobody is signed in on the secondary app, and getUid
        // then throws NullPointerException. A signed-in user is therefore a precondition of every
        // load.
        mAuth.getCurrentUser().getUid();
        // With no connection, no query runs. The retry panel and a Snackbar appear and the
        // progress dialog is never shown.
        if(!isNetworkAvailable(getContext()))
        {
            l_network.setVisibility(View.VISIBLE);
            Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.error_network), Snackbar.LENGTH_LONG);
            snackbar1.show();
        }
        else
        {
            // Shown once for the whole load. It is closed by the first callback that reaches a
            // dismiss, not by the last row.
            showProgress(true);
            // The activity must have been started with an "order_num" string extra. getStringExtra
            // returns null otherwise, and the toString call throws NullPointerException.
            Query query = FirebaseFirestore.getInstance().collection("offers").whereEqualTo("orderNum",getActivity().getIntent().getStringExtra("order_num").toString())
                    .whereEqualTo("offerStatus","0");
            // getArguments must be non-null here. A missing "fav" key reads as false, so the tab
            // then lists every open offer of the order.
            if (getArguments().getBoolean("fav")) query = query.whereEqualTo("fav","yes");
            // Firestore requires a composite index for equality filters combined with orderBy on a
            // different field; without it the task fails and lands in the error branch at the end.
            // The descending order fixes only the order in which the per-offer chains start.
            query.orderBy("offerTime", Query.Direction.DESCENDING)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task)
                        {
                            // The fragment may have left its activity while the query ran.
                            if (getActivity() == null) return;
                            // A successful query with zero documents is still a success; only an
                            // exception makes it unsuccessful.
                            if (task.isSuccessful())
                            {
                                // No matching offers: the progress dialog is closed and
                                // the no-data panel is shown. No inner lookups start.
                                if (task.getResult().isEmpty())
                                {
                                    // Nothing else will dismiss the dialog in this case, because
                                    // no chain was started.
                                    showProgress(false);
                                    nodata.setVisibility(View.VISIBLE);
                                } else
                                {
                                    // One independent chain is launched per offer document. The
                                    // chains run concurrently and each appends its row when its
                                    // own last lookup finishes, so the rows need not end up in
                                    // offerTime order.
                                    for (final DocumentSnapshot document : task.getResult())
                                    {
                                        ////////NOW WE WILL GIVE EVALUATION TO EVERY SP DEPENDING ON HIS TREATMENT WITH PREVIOUS ORDERS
                                        FirebaseFirestore.getInstance().collection("sp_orders").whereEqualTo("orderStatus", "2").whereEqualTo("spId", document.get("spId").toString()).get()
                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                                                {
                                                    @Override
                                                    public void onComplete(@NonNull Task<QuerySnapshot> task)
                                                    {
                                                        // Each callback repeats this guard because
                                                        // getString, getContext and the views need an
                                                        // attached fragment. getString throws
                                                        // IllegalStateException once the fragment has no
                                                        // host.
                                                        if (getActivity() == null) return;
                                                        // Reads every finished order of the offer's
                                                        // provider. The provider's spId must be present on
                                                        // the offer document, since toString on a missing
                                                        // field throws.
                                                        if (task.isSuccessful())
                                                        {
                                                            // The provider has no orders in status "2". The row
                                                            // later gets the fixed evaluation "5" instead of an
                                                            // average.
                                                            if (task.getResult().isEmpty())
                                                            {
                                                                // Looks up the provider's profile by userId. Only
                                                                // the first matching document is read, so duplicate
                                                                // profiles are ignored.
                                                                FirebaseFirestore.getInstance().collection("users").whereEqualTo("userId", document.get("spId").toString()).get()
                                                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                                                                        {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<QuerySnapshot> task)
                                                                            {
                                                                                // The guard also covers the time spent in the
                                                                                // earlier lookups of this chain.
                                                                                if (getActivity() == null) return;
                                                                                if (task.isSuccessful())
                                                                                {
                                                                                    QuerySnapshot result = task.getResult();
                                                                                    // A provider with no profile document gives no row
                                                                                    // for this offer. The other offers' chains carry on.
                                                                                    if (result.isEmpty())
                                                                                    {
                                                                                        // A Snackbar appears once for each offer whose
                                                                                        // provider has no profile, so several can queue up
                                                                                        // in one load.
                                                                                        showProgress(false);
                                                                                        Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.no_data), Snackbar.LENGTH_LONG);
                                                                                        snackbar1.show();
                                                                                    } else
                                                                                    {
                                                                                        // userName must exist on the profile document,
                                                                                        // because toString on a missing field throws.
                                                                                        String s_spname_retrieval = result.getDocuments().get(0).get("userName").toString();
                                                                                        // Reads the order by orderNum to get its orderTime.
                                                                                        // When several documents match, only the first is
                                                                                        // used.
                                                                                        FirebaseFirestore.getInstance().collection("orders").whereEqualTo("orderNum", document.get("orderNum").toString()).get()
                                                                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                                                                                                {
                                                                                                    @Override
                                                                                                    public void onComplete(@NonNull Task<QuerySnapshot> task)
                                                                                                    {
                                                                                                        // Last lookup of the chain for an offer with no
                                                                                                        // finished orders.
                                                                                                        if (getActivity() == null) return;
                                                                                                        // Every chain that reaches here closes the dialog.
                                                                                                        // With several offers, it therefore closes when the
                                                                                                        // first chain finishes its order lookup, while later
                                                                                                        // rows may still be arriving.
                                                                                                        showProgress(false);
                                                                                                        if (task.isSuccessful())
                                                                                                        {
                                                                                                            QuerySnapshot result1 = task.getResult();
                                                                                                            // An order number with no order document gives no
                                                                                                            // row for this offer, only a no_data Snackbar.
                                                                                                            if (result1.isEmpty())
                                                                                                            {
                                                                                                                showProgress(false);
                                                                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.no_data), Snackbar.LENGTH_LONG);
                                                                                                                snackbar1.show();
                                                                                                            } else
                                                                                                            {
                                                                                                                // Read before the staleness check; it may be null if
                                                                                                                // the field is absent, and it is passed on without
                                                                                                                // conversion.
                                                                                                                Object orderTime = result1.getDocuments().get(0).get("orderTime");
                                                                                                                // A reload, refresh, onStop or onDestroy has
                                                                                                                // replaced offers since this load began. Appending
                                                                                                                // would mix old rows into the new result set, so the
                                                                                                                // row is dropped.
                                                                                                                if (list != offers) return;
                                                                                                                // Every listed field must exist on the offer
                                                                                                                // document, because toString() on a missing field
                                                                                                                // throws. orderTime is passed through as the raw object
                                                                                                                // read from the order document.
                                                                                                                offers.add(new OfferItem(document.getId(), document.get("offerTime").toString()
                                                                                                                        , document.get("expectedCost").toString(), document.get("expectedTime").toString()
                                                                                                                        , document.get("offer_desc").toString()
                                                                                                                        , document.get("spId").toString()
                                                                                                                        , document.get("orderNum").toString(), document.get("clientId").toString(), document.get("fav").toString(), document.get("offerStatus").toString(),
                                                                                                                        document.get("assurance_time").toString(), document.get("visit_cost").toString(), s_spname_retrieval, orderTime, "5"));
                                                                                                                // A new adapter over the same growing list is bound
                                                                                                                // after each append. With three offers, the list is
                                                                                                                // bound three times, holding one, two and then three
                                                                                                                // rows.
                                                                                                                offerAdapter = new single_item_show_offers_client_adapter(getContext(), offers);
                                                                                                                lvMain.setAdapter(offerAdapter);

                                                                                                            }
                                                                                                        } else
                                                                                                        {
                                                                                                            // The dialog may already be closed by another chain;
                                                                                                            // dismissing it again does nothing.
                                                                                                            showProgress(false);
                                                                                                            try
                                                                                                            {
                                                                                                                // Rethrowing the task's exception lets the catch
                                                                                                                // clauses choose the message by type. A network
                                                                                                                // failure shows error_network and the retry panel;
                                                                                                                // anything else shows register_error.
                                                                                                                throw task.getException();
                                                                                                            } catch (FirebaseNetworkException e)
                                                                                                            {
                                                                                                                // Showing the panel gives the user the retry button,
                                                                                                                // which restarts the whole load rather than just
                                                                                                                // this offer.
                                                                                                                l_network.setVisibility(View.VISIBLE);
                                                                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                                                                                snackbar1.show();
                                                                                                            } catch (Exception e)
                                                                                                            {
                                                                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                                                                                snackbar1.show();
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                });
                                                                                    }
                                                                                } else
                                                                                {
                                                                                    // Failure of the profile lookup for an offer with no
                                                                                    // history. It is handled the same way as a failure
                                                                                    // of the order lookup.
                                                                                    showProgress(false);
                                                                                    try
                                                                                    {
                                                                                        // The same type dispatch as the other failure
                                                                                        // branches.
                                                                                        throw task.getException();
                                                                                    } catch (FirebaseNetworkException e)
                                                                                    {
                                                                                        l_network.setVisibility(View.VISIBLE);
                                                                                        Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                                                        snackbar1.show();
                                                                                    } catch (Exception e)
                                                                                    {
                                                                                        Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                                                        snackbar1.show();
                                                                                    }
                                                                                }
                                                                            }
                                                                        });

                                                            } else
                                                            {
                                                                // Averages client_eval_percent_for_Sp over the
                                                                // provider's status "2" orders. Example: values 80,
                                                                // 90 and 100 give a sum of 270 and a count of 3, so
                                                                // eval_p is "90.0". Values 75 and 80 give "77.5".
                                                                // count is at least 1 here because the result was
                                                                // not empty.
                                                                float sum = 0.0f;
                                                                int count = 0;
                                                                for (DocumentSnapshot document2 : task.getResult())
                                                                {
                                                                    count++;
                                                                    // Every finished order needs this field, and its
                                                                    // text must parse as a float. A missing field throws
                                                                    // NullPointerException and text such as "abc" throws
                                                                    // NumberFormatException inside the callback, so no
                                                                    // row is added for that offer.
                                                                    sum += Float.parseFloat(document2.get("client_eval_percent_for_Sp").toString());
                                                                }
                                                                // String.valueOf(float) keeps a decimal part, so a
                                                                // whole-number average reads as "90.0", not "90".
                                                                final String eval_p = String.valueOf(sum / count);
                                                                ///////////////////////now we will get user profile
                                                                FirebaseFirestore.getInstance().collection("users").whereEqualTo("userId", document.get("spId").toString()).get()
                                                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                                                                        {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<QuerySnapshot> task)
                                                                            {
                                                                                // The average is already computed; a detached
                                                                                // fragment still drops the rest of the chain here.
                                                                                if (getActivity() == null) return;
                                                                                if (task.isSuccessful())
                                                                                {
                                                                                    QuerySnapshot result = task.getResult();
                                                                                    // Same rule as in the no-history branch: without a
                                                                                    // profile document the offer has no row.
                                                                                    if (result.isEmpty())
                                                                                    {
                                                                                        showProgress(false);
                                                                                        Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.no_data), Snackbar.LENGTH_LONG);
                                                                                        snackbar1.show();
                                                                                    } else
                                                                                    {
                                                                                        // userName is required on the profile document for
                                                                                        // the same reason as in the no-history branch.
                                                                                        String s_spname_retrieval = result.getDocuments().get(0).get("userName").toString();
                                                                                        // Same order lookup as in the no-history branch.
                                                                                        // Only the first matching order's orderTime is used.
                                                                                        FirebaseFirestore.getInstance().collection("orders").whereEqualTo("orderNum", document.get("orderNum").toString()).get()
                                                                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                                                                                                {
                                                                                                    @Override
                                                                                                    public void onComplete(@NonNull Task<QuerySnapshot> task)
                                                                                                    {
                                                                                                        if (getActivity() == null) return;
                                                                                                        // As in the other branch, the first chain to reach
                                                                                                        // this point closes the dialog for the whole load.
                                                                                                        showProgress(false);
                                                                                                        if (task.isSuccessful())
                                                                                                        {
                                                                                                            QuerySnapshot result1 = task.getResult();
                                                                                                            // No order document: a no_data Snackbar, and no row
                                                                                                            // for this offer.
                                                                                                            if (result1.isEmpty())
                                                                                                            {
                                                                                                                showProgress(false);
                                                                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.no_data), Snackbar.LENGTH_LONG);
                                                                                                                snackbar1.show();
                                                                                                            } else
                                                                                                            {
                                                                                                                Object orderTime = result1.getDocuments().get(0).get("orderTime");
                                                                                                                // Same staleness check: a replaced offers list means
                                                                                                                // this row belongs to an abandoned load.
                                                                                                                if (list != offers) return;
                                                                                                                // Builds the same row as the no-history branch,
                                                                                                                // except that the last argument is the computed
                                                                                                                // average eval_p instead of "5".
                                                                                                                offers.add(new OfferItem(document.getId(), document.get("offerTime").toString()
                                                                                                                        , document.get("expectedCost").toString(), document.get("expectedTime").toString()
                                                                                                                        , document.get("offer_desc").toString()
                                                                                                                        , document.get("spId").toString()
                                                                                                                        , document.get("orderNum").toString(), document.get("clientId").toString(), document.get("fav").toString(), document.get("offerStatus").toString(),
                                                                                                                        document.get("assurance_time").toString(), document.get("visit_cost").toString(), s_spname_retrieval, orderTime, eval_p));
                                                                                                                // The list is bound again, as after every append.
                                                                                                                offerAdapter = new single_item_show_offers_client_adapter(getContext(), offers);
                                                                                                                lvMain.setAdapter(offerAdapter);

                                                                                                            }
                                                                                                        } else
                                                                                                        {
                                                                                                            // Order lookup failed after the provider's average
                                                                                                            // was computed. The average is discarded along with
                                                                                                            // the row.
                                                                                                            showProgress(false);
                                                                                                            try
                                                                                                            {
                                                                                                                // The same type dispatch as the other failure
                                                                                                                // branches: network failures also reveal the retry
                                                                                                                // panel.
                                                                                                                throw task.getException();
                                                                                                            } catch (FirebaseNetworkException e)
                                                                                                            {
                                                                                                                l_network.setVisibility(View.VISIBLE);
                                                                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                                                                                snackbar1.show();
                                                                                                            } catch (Exception e)
                                                                                                            {
                                                                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                                                                                snackbar1.show();
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                });
                                                                                    }
                                                                                } else
                                                                                {
                                                                                    // Profile lookup failed for a provider with history.
                                                                                    // It is handled like the other profile failure.
                                                                                    showProgress(false);
                                                                                    try
                                                                                    {
                                                                                        // The same type dispatch as the other failure
                                                                                        // branches: network failures also reveal the retry
                                                                                        // panel.
                                                                                        throw task.getException();
                                                                                    } catch (FirebaseNetworkException e)
                                                                                    {
                                                                                        l_network.setVisibility(View.VISIBLE);
                                                                                        Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                                                        snackbar1.show();
                                                                                    } catch (Exception e)
                                                                                    {
                                                                                        Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                                                        snackbar1.show();
                                                                                    }
                                                                                }
                                                                            }
                                                                        });
                                                            }
                                                        } else
                                                        {
                                                            ///Failed///
                                                            showProgress(false);
                                                            // Failure of the provider-history lookup. In this
                                                            // branch a network failure shows only the Snackbar
                                                            // and leaves the retry panel as it was.
                                                            try
                                                            {
                                                                // Exceptions other than FirebaseNetworkException
                                                                // fall through to register_error.
                                                                throw task.getException();
                                                            } catch (FirebaseNetworkException e)
                                                            {
                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                                snackbar1.show();
                                                            } catch (Exception e) {
                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                                snackbar1.show();
                                                            }

                                                        }
                                                    }
                                                });

                                    }

                                }
                            }else
                            {
                                // The offers query itself failed, so no chain started and this is
                                // the only place the dialog is closed for this load.
                                showProgress(false);
                                try
                                {
                                    // A network failure here also shows the retry panel, so the
                                    // user can start the load again.
                                    throw task.getException();
                                } catch (FirebaseNetworkException e)
                                {
                                    l_network.setVisibility(View.VISIBLE);
                                    Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                    snackbar1.show();
                                } catch (Exception e) {
                                    Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                    snackbar1.show();
                                }
                            }
                        }
                    });
        }
    }
    /**
     * Runs the same query and per-offer chains as fillData, started by the swipe. Progress is the
     * SwipeRefreshLayout spinner rather than the dialog. The retry panel is not hidden at the
     * start and is not shown when the network is missing.
     */
    void fillData_refresh()
    {
        // Captured before any query, so the callbacks can tell whether a later reset has replaced
        // offers.
        final ArrayList<OfferItem> list = offers;
        // Only the no-data panel is cleared. A retry panel shown by an earlier failure stays
        // visible during the refresh.
        nodata.setVisibility(View.INVISIBLE);
        // The same signed-in-user precondition as in fillData applies.
        mAuth.getCurrentUser().getUid();
        // Without a connection only a Snackbar appears, and the spinner started by the user's
        // swipe is stopped. The list stays as the empty one onRefresh attached.
        if(!isNetworkAvailable(getContext()))
        {
            Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.error_network), Snackbar.LENGTH_LONG);
            snackbar1.show();
            coor.setRefreshing(false);
        }
        else
        {
            // Needs the same "order_num" extra, the same arguments and the same composite index as
            // the query in fillData.
            Query query = FirebaseFirestore.getInstance().collection("offers").whereEqualTo("orderNum",getActivity().getIntent().getStringExtra("order_num").toString())
                    .whereEqualTo("offerStatus","0");
            if (getArguments().getBoolean("fav")) query = query.whereEqualTo("fav","yes");
            query.orderBy("offerTime", Query.Direction.DESCENDING)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task)
                        {
                            // A refresh that finishes after the fragment has left its activity
                            // leaves the spinner as it is.
                            if (getActivity() == null) return;
                            if (task.isSuccessful())
                            {
                                // An empty result stops the spinner and shows the no-data panel
                                // over the empty adapter that onRefresh attached.
                                if (task.getResult().isEmpty())
                                {
                                    // Stopping the spinner here is required because no chain will
                                    // run to stop it.
                                    coor.setRefreshing(false);
                                    nodata.setVisibility(View.VISIBLE);
                                } else
                                {
                                    // As in fillData, one concurrent chain per offer. The rows
                                    // arrive in the order the chains finish.
                                    for (final DocumentSnapshot document : task.getResult())
                                    {
                                        ////////NOW WE WILL GIVE EVALUATION TO EVERY SP DEPENDING ON HIS TREATMENT WITH PREVIOUS ORDERS
                                        FirebaseFirestore.getInstance().collection("sp_orders").whereEqualTo("orderStatus", "2").whereEqualTo("spId", document.get("spId").toString()).get()
                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                                                {
                                                    @Override
                                                    public void onComplete(@NonNull Task<QuerySnapshot> task)
                                                    {
                                                        if (getActivity() == null) return;
                                                        if (task.isSuccessful())
                                                        {
                                                            // No finished orders for this provider: the row's
                                                            // evaluation is the fixed "5", as in fillData.
                                                            if (task.getResult().isEmpty())
                                                            {
                                                                // The provider's profile is read by userId, and only
                                                                // its first match counts.
                                                                FirebaseFirestore.getInstance().collection("users").whereEqualTo("userId", document.get("spId").toString()).get()
                                                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                                                                        {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<QuerySnapshot> task)
                                                                            {
                                                                                if (getActivity() == null) return;
                                                                                if (task.isSuccessful())
                                                                                {
                                                                                    QuerySnapshot result = task.getResult();
                                                                                    if (result.isEmpty())
                                                                                    {
                                                                                        // No profile: the spinner stops and the offer gets
                                                                                        // no row.
                                                                                        coor.setRefreshing(false);
                                                                                        Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.no_data), Snackbar.LENGTH_LONG);
                                                                                        snackbar1.show();
                                                                                    } else
                                                                                    {
                                                                                        // userName must be present on the profile document.
                                                                                        String s_spname_retrieval = result.getDocuments().get(0).get("userName").toString();
                                                                                        // Reads the order to get orderTime; only the first
                                                                                        // matching document is used.
                                                                                        FirebaseFirestore.getInstance().collection("orders").whereEqualTo("orderNum", document.get("orderNum").toString()).get()
                                                                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                                                                                                {
                                                                                                    @Override
                                                                                                    public void onComplete(@NonNull Task<QuerySnapshot> task)
                                                                                                    {
                                                                                                        if (getActivity() == null) return;
                                                                                                        // As with the dialog in fillData, the first chain to
                                                                                                        // reach its order lookup stops the spinner for the
                                                                                                        // whole refresh. Later calls to setRefreshing(false)
                                                                                                        // find it already stopped.
                                                                                                        coor.setRefreshing(false);
                                                                                                        if (task.isSuccessful())
                                                                                                        {
                                                                                                            QuerySnapshot result1 = task.getResult();
                                                                                                            // No order document: a Snackbar, and no row for this
                                                                                                            // offer.
                                                                                                            if (result1.isEmpty())
                                                                                                            {
                                                                                                                coor.setRefreshing(false);
                                                                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.no_data), Snackbar.LENGTH_LONG);
                                                                                                                snackbar1.show();
                                                                                                            } else
                                                                                                            {
                                                                                                                Object orderTime = result1.getDocuments().get(0).get("orderTime");
                                                                                                                // Same staleness check as in fillData: a newer
                                                                                                                // refresh, retry or lifecycle reset makes this row
                                                                                                                // be dropped.
                                                                                                                if (list != offers) return;
                                                                                                                offers.add(new OfferItem(document.getId(), document.get("offerTime").toString()
                                                                                                                        , document.get("expectedCost").toString(), document.get("expectedTime").toString()
                                                                                                                        , document.get("offer_desc").toString()
                                                                                                                        , document.get("spId").toString()
                                                                                                                        , document.get("orderNum").toString(), document.get("clientId").toString(), document.get("fav").toString(), document.get("offerStatus").toString(),
                                                                                                                        document.get("assurance_time").toString(), document.get("visit_cost").toString(), s_spname_retrieval, orderTime, "5"));
                                                                                                                // The list is bound again after each append, as in
                                                                                                                // fillData.
                                                                                                                offerAdapter = new single_item_show_offers_client_adapter(getContext(), offers);
                                                                                                                lvMain.setAdapter(offerAdapter);

                                                                                                            }
                                                                                                        } else
                                                                                                        {
                                                                                                            // The spinner may already be stopped by another
                                                                                                            // chain.
                                                                                                            coor.setRefreshing(false);
                                                                                                            try
                                                                                                            {
                                                                                                                // The same type dispatch: network failures get
                                                                                                                // error_network, everything else register_error.
                                                                                                                throw task.getException();
                                                                                                            } catch (FirebaseNetworkException e)
                                                                                                            {
                                                                                                                // A network failure in the refresh path also shows
                                                                                                                // the retry panel.
                                                                                                                l_network.setVisibility(View.VISIBLE);
                                                                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                                                                                snackbar1.show();
                                                                                                            } catch (Exception e)
                                                                                                            {
                                                                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                                                                                snackbar1.show();
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                });
                                                                                    }
                                                                                } else
                                                                                {
                                                                                    // Failure of the profile lookup for a provider
                                                                                    // without history.
                                                                                    coor.setRefreshing(false);
                                                                                    try
                                                                                    {
                                                                                        // A network failure here also reveals the retry
                                                                                        // panel, as in the order lookup above.
                                                                                        throw task.getException();
                                                                                    } catch (FirebaseNetworkException e)
                                                                                    {
                                                                                        l_network.setVisibility(View.VISIBLE);
                                                                                        Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                                                        snackbar1.show();
                                                                                    } catch (Exception e)
                                                                                    {
                                                                                        Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                                                        snackbar1.show();
                                                                                    }
                                                                                }
                                                                            }
                                                                        });

                                                            } else
                                                            {
                                                                // Same averaging as in fillData. For two finished
                                                                // orders rated 60 and 70, the evaluation is "65.0".
                                                                float sum = 0.0f;
                                                                int count = 0;
                                                                for (DocumentSnapshot document2 : task.getResult())
                                                                {
                                                                    count++;
                                                                    // The same field rule applies: a missing or
                                                                    // non-numeric client_eval_percent_for_Sp throws and
                                                                    // no row is added.
                                                                    sum += Float.parseFloat(document2.get("client_eval_percent_for_Sp").toString());
                                                                }
                                                                // Kept as text, so the adapter receives a value such
                                                                // as "65.0".
                                                                final String eval_p = String.valueOf(sum / count);
                                                                ///////////////////////now we will get user profile
                                                                FirebaseFirestore.getInstance().collection("users").whereEqualTo("userId", document.get("spId").toString()).get()
                                                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                                                                        {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<QuerySnapshot> task)
                                                                            {
                                                                                // The guard also covers time spent in the history
                                                                                // lookup.
                                                                                if (getActivity() == null) return;
                                                                                if (task.isSuccessful())
                                                                                {
                                                                                    QuerySnapshot result = task.getResult();
                                                                                    // No profile document: a no_data Snackbar, and no
                                                                                    // row for this offer.
                                                                                    if (result.isEmpty())
                                                                                    {
                                                                                        coor.setRefreshing(false);
                                                                                        Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.no_data), Snackbar.LENGTH_LONG);
                                                                                        snackbar1.show();
                                                                                    } else
                                                                                    {
                                                                                        // userName must be present on the profile document.
                                                                                        String s_spname_retrieval = result.getDocuments().get(0).get("userName").toString();
                                                                                        // Only the first matching order's orderTime is used.
                                                                                        FirebaseFirestore.getInstance().collection("orders").whereEqualTo("orderNum", document.get("orderNum").toString()).get()
                                                                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                                                                                                {
                                                                                                    @Override
                                                                                                    public void onComplete(@NonNull Task<QuerySnapshot> task)
                                                                                                    {
                                                                                                        if (getActivity() == null) return;
                                                                                                        // The first chain to get here stops the spinner.
                                                                                                        coor.setRefreshing(false);
                                                                                                        if (task.isSuccessful())
                                                                                                        {
                                                                                                            QuerySnapshot result1 = task.getResult();
                                                                                                            // No order document: a no_data Snackbar, and no row
                                                                                                            // for this offer.
                                                                                                            if (result1.isEmpty())
                                                                                                            {
                                                                                                                coor.setRefreshing(false);
                                                                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.no_data), Snackbar.LENGTH_LONG);
                                                                                                                snackbar1.show();
                                                                                                            } else
                                                                                                            {
                                                                                                                Object orderTime = result1.getDocuments().get(0).get("orderTime");
                                                                                                                // Drops the row if offers has been replaced since
                                                                                                                // this refresh began.
                                                                                                                if (list != offers) return;
                                                                                                                // Same row as in fillData's history branch, carrying
                                                                                                                // the computed eval_p.
                                                                                                                offers.add(new OfferItem(document.getId(), document.get("offerTime").toString()
                                                                                                                        , document.get("expectedCost").toString(), document.get("expectedTime").toString()
                                                                                                                        , document.get("offer_desc").toString()
                                                                                                                        , document.get("spId").toString()
                                                                                                                        , document.get("orderNum").toString(), document.get("clientId").toString(), document.get("fav").toString(), document.get("offerStatus").toString(),
                                                                                                                        document.get("assurance_time").toString(), document.get("visit_cost").toString(), s_spname_retrieval, orderTime, eval_p));
                                                                                                                // The list is bound again after each append.
                                                                                                                offerAdapter = new single_item_show_offers_client_adapter(getContext(), offers);
                                                                                                                lvMain.setAdapter(offerAdapter);

                                                                                                            }
                                                                                                        } else
                                                                                                        {
                                                                                                            // Order lookup failed for a provider with history.
                                                                                                            coor.setRefreshing(false);
                                                                                                            try
                                                                                                            {
                                                                                                                // Dispatches on the exception type to pick the
                                                                                                                // Snackbar text.
                                                                                                                throw task.getException();
                                                                                                            } catch (FirebaseNetworkException e)
                                                                                                            {
                                                                                                                // In this branch a network failure gives only the
                                                                                                                // Snackbar; the retry panel stays as it was.
                                                                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                                                                                snackbar1.show();
                                                                                                            } catch (Exception e)
                                                                                                            {
                                                                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                                                                                snackbar1.show();
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                });
                                                                                    }
                                                                                } else
                                                                                {
                                                                                    // Profile lookup failed for a provider with history.
                                                                                    coor.setRefreshing(false);
                                                                                    try
                                                                                    {
                                                                                        // Network failures here also produce only a
                                                                                        // Snackbar.
                                                                                        throw task.getException();
                                                                                    } catch (FirebaseNetworkException e)
                                                                                    {
                                                                                        Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                                                        snackbar1.show();
                                                                                    } catch (Exception e)
                                                                                    {
                                                                                        Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                                                        snackbar1.show();
                                                                                    }
                                                                                }
                                                                            }
                                                                        });
                                                            }
                                                        } else
                                                        {
                                                            ///Failed///
                                                            coor.setRefreshing(false);
                                                            // Failure of the provider-history lookup during a
                                                            // refresh.
                                                            try
                                                            {
                                                                // The same dispatch as elsewhere, without showing
                                                                // the retry panel.
                                                                throw task.getException();
                                                            } catch (FirebaseNetworkException e)
                                                            {
                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                                snackbar1.show();
                                                            } catch (Exception e) {
                                                                Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                                snackbar1.show();
                                                            }

                                                        }
                                                    }
                                                });

                                    }

                                }
                            }else
                            {
                                // The offers query itself failed during a refresh. No chain
                                // started, so the spinner is stopped here.
                                coor.setRefreshing(false);
                                try
                                {
                                    // The error message is chosen by exception type. The retry
                                    // panel is not shown in this path.
                                    throw task.getException();
                                } catch (FirebaseNetworkException e)
                                {
                                    Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                    snackbar1.show();
                                } catch (Exception e) {
                                    Snackbar snackbar1 = Snackbar.make(coor, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                    snackbar1.show();
                                }
                            }
                        }
                    });
        }
    }

    public String getLocal()
    {
        // Fallback when nothing has been saved, e.g. "en" on a device set to English.
        String def= Locale.getDefault().getLanguage();
        // getActivity must be non-null, so this works only while the fragment is attached.
        SharedPreferences lang_pref= getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String lang_s = lang_pref.getString("My_Lang",def);
        // Returns the stored "My_Lang" value if present, otherwise the device's default language
        // code.
        return lang_s;
    }
}
