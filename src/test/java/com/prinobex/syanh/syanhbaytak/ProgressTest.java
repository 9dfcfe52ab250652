/*
 * Tests orders in progress for both sides: the client's and the provider's home tabs, row buttons,
 * detail and offer screens, and cancelling with a reason. Before every test, setUp creates a
 * provider on the default auth app and a client on the "secondary" app, then seeds order 1001 in
 * its accepted state. Cancelling goes through a list dialog and a confirmation alert, and
 * assertCancelled checks both the sp_orders and orders documents. The package-visible static
 * helpers seed data, find rows in nested fragments, wait for alerts and bring back a host screen,
 * so other test classes in the package can call them.
 */
package com.prinobex.syanh.syanhbaytak;

import static com.prinobex.syanh.syanhbaytak.Screens.doc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;

import Database.OrderTable;
import Database.Order_SubServices;
import Database.Sp_Orders;
import Database.UserTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Orders in progress: the client's and the provider's lists, details and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
    /**
     * The two uids created in setUp, passed to accepted and into the test intents.
     */
    String client, sp;

    @Before
    public void setUp() {
        App.frag_client = 0;
        App.frag_sp = 0;
        // Both accounts have to exist before the order is seeded, because accepted stores their
        // uids.
        sp = provider();
        client = client();
        accepted("1001", client, sp, 1000);
    }

    @Test
    public void clientSeesOrderInProgressItsDetailsAndOffer() {
        Activity home = fromLauncher(R.id.but_client);
        assertEquals(Client_Main.class, home.getClass());
        Screens.click(home, R.id.navigation_orders_client);
        // Tab 1 is the in-progress page, and its first row is the seeded order.
        tab(home, 1);

        View row = row(home, Client_Main_MyOrders_Tab_Progress.class, 0);
        assertEquals("Sami Saleh", text(row, R.id.sp));
        // Cost "150" and time position "2" come from the seeded offer, so exp_time is element 2 of
        // expected_time_to_reach_client.
        assertEquals("150", text(row, R.id.expected_cost));
        assertEquals(home.getResources().getStringArray(R.array.expected_time_to_reach_client)[2], text(row, R.id.exp_time));
        row.findViewById(R.id.call).performClick();
        // The row's call button dials the provider's phone as a tel: URI.
        assertEquals("tel:55512345", shadowOf(home).getNextStartedActivity().getData().toString());

        row.findViewById(R.id.orderdetails).performClick();
        Activity details = Screens.next(home);
        assertEquals(ClientOrderDetailsProgress.class, details.getClass());
        assertEquals("1001", Screens.text(details, R.id.ordernum));
        assertEquals("Fix the split unit", Screens.text(details, R.id.text_desc_value));
        assertEquals("AC installation", Screens.text(details, R.id.text_subservice_value));
        // The status shown is element 1 of order_status, the position the seeded order carries.
        assertEquals(details.getResources().getStringArray(R.array.order_status)[1], Screens.text(details, R.id.orderstatus));

        Screens.click(details, R.id.show_offer);
        Activity offer = Screens.next(details);
        assertEquals("Sami Saleh", Screens.text(offer, R.id.spname));
        assertEquals("150", Screens.text(offer, R.id.expected_cost));
        assertEquals("New compressor", Screens.text(offer, R.id.et_offer_details));
    }

    @Test
    public void clientCancelsFromRowAndFromDetails() {
        // A second order with the later time 2000 takes row 0, so the list shows newer orders
        // first.
        accepted("1002", client, sp, 2000);
        Activity home = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Client_Main.class));
        Screens.click(home, R.id.navigation_orders_client);
        tab(home, 1);

        // The row's finish button asks "completed?"; its other answer cancels, with a reason.
        View row = row(home, Client_Main_MyOrders_Tab_Progress.class, 0);
        assertEquals("1002", text(row, R.id.ordernum));
        row.findViewById(R.id.service_finish).performClick();
        // The negative answer to the finish question leads to the reason list. Reason 1 is picked,
        // then the ok_cancel alert is confirmed.
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
        pick(1);
        alert(R.string.ok_cancel);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertCancelled("1002", "client", "1");

        // The cancel opened the home screen again, and that new instance is the one read next.
        home = Screens.next(home);
        Screens.click(home, R.id.navigation_orders_client);
        tab(home, 1);
        row(home, Client_Main_MyOrders_Tab_Progress.class, 0).findViewById(R.id.orderdetails).performClick();
        Activity details = Screens.next(home);
        Screens.click(details, R.id.cancel_order);
        pick(0);
        alert(R.string.ok_cancel);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertCancelled("1001", "client", "0");

        home = Screens.next(details);
        Screens.click(home, R.id.navigation_orders_client);
        // Tab 2 lists finished orders, and both cancelled orders show order_status[3], matching
        // the "3" stored by the cancel.
        tab(home, 2);
        String cancelled = home.getResources().getStringArray(R.array.order_status)[3];
        assertEquals(cancelled, text(row(home, Client_Main_MyOrders_Tab_Finished.class, 0), R.id.orderstatus));
        assertEquals(cancelled, text(row(home, Client_Main_MyOrders_Tab_Finished.class, 1), R.id.orderstatus));
        // The provider's home shows the same two cancellations, since it reads the same documents.
        Activity spHome = Screens.open(new Intent(home, ServiceProvider_Main.class));
        tab(spHome, 2);
        assertEquals(cancelled, text(row(spHome, OrdersTab_Finished.class, 0), R.id.orderstatus));
        assertEquals(cancelled, text(row(spHome, OrdersTab_Finished.class, 1), R.id.orderstatus));
    }

    @Test
    public void mapTypeWaitsForTheOrderToLoad() {
        // With the network off the order never loads, so pressing the map-type button on each
        // details screen must not close it.
        Screens.network(false);
        for (Class<?> screen : new Class<?>[] {ClientOrderDetailsProgress.class, SpOrderDetailsProgress.class,
                ClientOrderDetailsFinish.class, SPOrderDetailsFinish.class}) {
            Activity details = Screens.open(new Intent(RuntimeEnvironment.getApplication(), screen)
                    .putExtra("orderNum", "1001").putExtra("status", "2"));
            Screens.click(details, R.id.type);
            assertEquals(false, details.isFinishing());
        }
    }

    @Test
    public void providerSeesAcceptedOrderItsDetailsAndOffer() {
        Activity home = fromLauncher(R.id.but_provider);
        assertEquals(ServiceProvider_Main.class, home.getClass());
        // On the provider's home, tab 1 lists orders whose offers were accepted.
        tab(home, 1);

        View row = row(home, OrdersTab_Requested.class, 0);
        assertEquals("1001", text(row, R.id.ordernum));
        row.findViewById(R.id.call).performClick();
        // From the provider's side, the call button dials the client's phone.
        assertEquals("tel:55598765", shadowOf(home).getNextStartedActivity().getData().toString());
        row.findViewById(R.id.orderdetails).performClick();
        Activity details = Screens.next(home);
        assertEquals(SpOrderDetailsProgress.class, details.getClass());
        assertEquals("55598765", Screens.text(details, R.id.text_pone_value));
        assertEquals("Air conditioning", Screens.text(details, R.id.servicename));
        Screens.click(details, R.id.show_offer);
        assertEquals("New compressor", Screens.text(Screens.next(details), R.id.et_offer_details));
    }

    @Test
    public void providerCancelsFromDetails() {
        // Keeps the controller so the home screen can be brought back after details finishes.
        ActivityController<ServiceProvider_Main> home = host(ServiceProvider_Main.class);
        tab(home.get(), 1);
        row(home.get(), OrdersTab_Requested.class, 0).findViewById(R.id.orderdetails).performClick();
        Activity details = Screens.next(home.get());
        Screens.click(details, R.id.cancel_order);
        pick(2);
        alert(R.string.ok_cancel);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // The provider's cancel records "sp" as cancel_user with reason 2, and the details screen
        // finishes.
        assertCancelled("1001", "sp", "2");
        assertEquals(true, details.isFinishing());
        back(home);
        // When the home screen returns it has moved its pager to page 2, where the order appears
        // cancelled.
        assertEquals(2, ((ViewPager) home.get().findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(home.get().getResources().getStringArray(R.array.order_status)[3],
                text(row(home.get(), OrdersTab_Finished.class, 0), R.id.orderstatus));
    }

    @Test
    public void providerCannotCancelOnceClientFinished() {
        // Marks the client's side as finished (status "2") directly in sp_orders, before the
        // provider tries to cancel.
        FirebaseFirestore.getInstance().batch().update(FirebaseFirestore.getInstance().collection("sp_orders").document("1001"),
                "client_order_status", "2", "orderStatus", "2", "client_cost", "150").commit();
        Screens.idle();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SpOrderDetailsProgress.class)
                .putExtra("orderNum", "1001").putExtra("spId", sp).putExtra("clientId", client)
                .putExtra("offerId", "offer1001").putExtra("clientPhone", "55598765").putExtra("status", "1");
        Activity details = Screens.open(i);
        Screens.click(details, R.id.cancel_order);
        // Both the details screen and the tracking screen refuse with
        // require_service_finish_not_cancel, and the statuses stay at "1" in both collections.
        alert(R.string.require_service_finish_not_cancel);

        Activity track = Screens.open(new Intent(details, ServiceProvider_Track_Order.class)
                .putExtra("orderNum", "1001").putExtra("clientidfinal", client));
        Screens.click(track, R.id.cancel_order_complete);
        alert(R.string.require_service_finish_not_cancel);
        assertEquals("1", doc("sp_orders", "1001").get("sp_order_status"));
        assertEquals("1", doc("orders", "1001").get("orderStatus_pos"));
    }

    private void assertCancelled(String order, String by, String reason) {
        // A cancel must set all three status fields of sp_orders to "3", record who cancelled and
        // the reason position, and set orderStatus_pos of the order to "3".
        DocumentSnapshot s = doc("sp_orders", order);
        assertEquals("3", s.get("sp_order_status"));
        assertEquals("3", s.get("client_order_status"));
        assertEquals("3", s.get("orderStatus"));
        assertEquals(by, s.get("cancel_user"));
        assertEquals(reason, s.get("cancel_reason"));
        assertEquals("3", doc("orders", order).get("orderStatus_pos"));
    }

    /** A first start from the launcher: English, then the client's or the provider's button (already signed in). */
    private static Activity fromLauncher(int side) {
        // Tapping English, then the side's button, leads to that side's home screen because the
        // account is already signed in.
        Activity a = Screens.launch();
        Screens.click(a, R.id.but_en);
        a = Screens.land(a);
        Screens.click(a, side);
        return Screens.land(Screens.next(a));
    }

    /** The provider's account on the default app and users/{uid}, as registration and login write them; signed in. */
    static String provider() {
        return account(FirebaseAuth.getInstance(), "users", "sami@mail.com", "Sami Saleh", "55512345");
    }

    /** The client's account on the "secondary" app and clients_users/{uid}; signed in. */
    static String client() {
        return account(FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary")), "clients_users",
                "cara@mail.com", "Cara Client", "55598765");
    }

    private static String account(FirebaseAuth auth, String users, String email, String name, String phone) {
        // Every account uses the same password. The idle lets creation finish, so getCurrentUser
        // is set before its uid is read.
        auth.createUserWithEmailAndPassword(email, "secret1");
        Screens.idle();
        String uid = auth.getCurrentUser().getUid();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The profile document stores the current messaging token in its last field.
        db.batch().set(db.collection(users).document(uid), new UserTable(uid, name, phone, email, "", "",
                FirebaseInstanceId.getInstance().getToken())).commit();
        Screens.idle();
        return uid;
    }

    /** orders/{n} and its sub-service as the order steps write them, with the provider's offer accepted. */
    static void accepted(String n, String client, String sp, long time) {
        // One batch writes four documents: the order, its sub-service under an auto id, the offer
        // "offer"+n and the sp_orders entry n. All of them share orderTime, cost "150" and time
        // position "2".
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Date orderTime = new Date(time);
        db.batch().set(db.collection("orders").document(n), new OrderTable(n, client, "ac", "تكييف", "Air conditioning",
                        "android.resource://com.prinobex.syanh.syanhbaytak/drawable/logo", "doha", "الدوحة", "Doha",
                        orderTime, "Fix the split unit", "1", "1", "25.28", "51.52", "Doha, West Bay"))
                .set(db.collection("order_subServices").document(), new Order_SubServices(n, "ac_install"))
                .set(db.collection("offers").document("offer" + n), new OffersTable(n, sp, client, orderTime, "150", "2",
                        "New compressor", "", "", "1", "no"))
                .set(db.collection("sp_orders").document(n), new Sp_Orders(sp, "offer" + n, n, client, "1",
                        orderTime.toString(), "150", "2", "New compressor", "", "", orderTime, "", "", "1", "", "", "", "",
                        "", "", "1", "", "", ""))
                .commit();
        // Idles after the commit so the seeded documents can be read before any screen opens.
        Screens.idle();
    }


    /** Selects a tab of the screen's TabLayout. */
    static void tab(Activity a, int position) {
        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // Idles so the selected page's fragment and list have loaded before rows are read.
        Screens.idle();
    }

    /** Row of a page's list, as its adapter shows it. */
    static View row(Activity a, Class<? extends Fragment> page, int position) {
        // Finds the page anywhere in the fragment tree. An index past the end fails with the page
        // name instead of an adapter error.
        ListView list = find(((FragmentActivity) a).getSupportFragmentManager().getFragments(), page).getView().findViewById(R.id.lvMain);
        if (position >= list.getAdapter().getCount()) fail("no row " + position + " in " + page.getSimpleName());
        return list.getAdapter().getView(position, null, list);
    }

    private static Fragment find(java.util.List<Fragment> fragments, Class<? extends Fragment> page) {
        for (Fragment f : fragments) {
            if (page.isInstance(f)) return f;
            // Searches depth-first, and reads the child manager only of fragments that are added.
            // Returns null when no fragment matches.
            Fragment inner = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), page) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Picks an item of the latest list dialog (the cancel reasons). */
    static void pick(int position) {
        ((AlertDialog) Screens.dialog()).getListView().performItemClick(null, position, position);
        // Idles so whatever the picked reason opens is shown before the next step looks for it.
        Screens.idle();
    }

    /** Waits (the push goes out through Volley on its own threads) for the alert with this message. */
    static void alert(int message) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        // Retries up to 2000 idle rounds, and stops once the latest dialog is a showing
        // AlertDialog whose message equals the text.
        for (int i = 0; i < 2000; i++) {
            Dialog d = Screens.dialog();
            TextView m = d instanceof AlertDialog && d.isShowing() ? d.findViewById(android.R.id.message) : null;
            if (m != null && text.contentEquals(m.getText())) return;
            Screens.idle();
        }
        fail("no dialog: " + text);
    }

    /** A home screen that others open on top of, kept with its controller to come back to. */
    static <T extends Activity> ActivityController<T> host(Class<T> screen) {
        // setup() runs create, start and resume, so the home screen is fully shown before others
        // open on top.
        ActivityController<T> c = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
        Screens.idle();
        return c;
    }

    /** The screens opened on a host have finished: it comes back. */
    static void back(ActivityController<?> host) {
        // Runs pause, stop, restart, start and resume in order, like returning from a covering
        // screen, so the home screen's restart and resume code runs again.
        host.pause().stop().restart().start().resume();
        Screens.idle();
    }
}
