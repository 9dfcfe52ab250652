/*
 * Robolectric tests of the client's new orders — the list, the details screen with its map, and
 * cancelling — together with the static helpers that ClientOffersTest reuses. Data goes into
 * Firestore through put(). The client signs in on the "secondary" FirebaseAuth and providers on
 * the default one, so a client and a provider can be signed in at the same time. Lists are read
 * through their adapters rather than through their laid-out children, and native graphics mode is
 * on so that the map can be drawn into a bitmap and its pixels compared.
 */
package com.prinobex.syanh.syanhbaytak;

import static com.prinobex.syanh.syanhbaytak.Screens.field;
import static com.prinobex.syanh.syanhbaytak.Screens.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import Database.OrderTable;
import Database.Order_SubServices;
import Database.UserTable;
import Database.User_Region_Table;
import Database.User_Service_Table;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The client's new orders: the list, an order's details and cancelling it. Shared helpers for ClientOffersTest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientOrdersTest {
    /**
     * The uid of the client signed in by setUp, used by order() calls and by offer() below.
     */
    private String clientId;

    @Before
    public void setUp() {
        App.frag_client = 0;
        App.frag_sp = 0;
        clientId = signedInClient();
    }

    /** A client account on the "secondary" app, signed in, with its clients_users document; returns its uid. */
    static String signedInClient() {
        // Creating the account also signs it in, and it stays signed in for the rest of the test.
        FirebaseAuth auth = FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary"));
        auth.createUserWithEmailAndPassword("client@example.com", "secret1");
        Screens.idle();
        String uid = auth.getCurrentUser().getUid();
        put("clients_users", uid, new UserTable(uid, "Mona", "55001122", "client@example.com", "", "female", "no"));
        return uid;
    }

    @Test
    public void newOrdersNewestFirstWithOpenOfferCounts() {
        // 1003 has status "1" and 1004 belongs to another client, so only 1002 and 1001 are
        // listed, newest first. Of the three offers on 1001, o3 has status "1", so the badge
        // counts 2.
        order("1001", clientId, "0", 1000);
        order("1002", clientId, "0", 2000);
        order("1003", clientId, "1", 3000);
        order("1004", "another", "0", 4000);
        offer("o1", "1001", "sp1", "0");
        offer("o2", "1001", "sp2", "0");
        offer("o3", "1001", "sp3", "1");

        Activity main = myOrders();
        assertEquals(List.of("1002 | 0", "1001 | 2"), rows(list(main, 0), R.id.ordernum, R.id.badge_notification_2));

        order("1005", clientId, "0", 5000);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list(main, 0).getParent();
        // Order 1005 shows up only after a pull, at the top because its time, 5000, is the newest.
        Screens.pull(swipe);
        assertEquals(List.of("1005 | 0", "1002 | 0", "1001 | 2"), rows(list(main, 0), R.id.ordernum, R.id.badge_notification_2));

        // shown again while a pull is on its way: each order once, and the pull's spinner stops
        ViewPager pager = main.findViewById(R.id.viewpager);
        // A pull that is still running when the page is left and shown again must neither
        // duplicate rows nor leave the spinner running.
        Screens.startPull(swipe);
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(0, false);
        Screens.idle();
        assertEquals(List.of("1005 | 0", "1002 | 0", "1001 | 2"), rows(list(main, 0), R.id.ordernum, R.id.badge_notification_2));
        assertFalse(swipe.isRefreshing());

        // a pull that finds no new orders any more shows no rows, only the no-data panel
        order("1001", clientId, "1", 1000);
        order("1002", clientId, "1", 2000);
        order("1005", clientId, "1", 5000);
        Screens.pull(swipe);
        assertEquals(List.of(), rows(list(main, 0), R.id.ordernum));
        assertEquals(View.VISIBLE, page(main, 0).getView().findViewById(R.id.l_data).getVisibility());
    }

    @Test
    public void orderDetailsShowTheOrderAndSwitchTheMapAndOpenTheOffers() {
        // Sub-services ac_install and ac_maintenance are shown on the details screen one per line.
        order("1001", clientId, "0", 1000, "ac_install", "ac_maintenance");
        offer("o1", "1001", provider("Ali", "55123456", "no"), "0");
        Activity main = myOrders();

        click(list(main, 0).getChildAt(0), R.id.orderdetails);
        Activity details = Screens.next(main);

        assertEquals(Client_Order_Details.class, details.getClass());
        assertEquals("1001", Screens.text(details, R.id.ordernum));
        assertEquals("New", Screens.text(details, R.id.orderstatus));
        assertEquals("Air conditioning", Screens.text(details, R.id.servicename));
        assertEquals("Doha", Screens.text(details, R.id.text_region_value));
        assertEquals("AC installation\nAC maintenance", Screens.text(details, R.id.text_subservice_value));
        assertEquals("Order 1001", Screens.text(details, R.id.text_desc_value));
        assertEquals("Afternoon (12 pm – 4 pm)", Screens.text(details, R.id.text_time_value));
        assertEquals("West Bay, Doha", Screens.text(details, R.id.text_location_value));
        // the map: the order's location as a dot in the middle, on the normal map
        assertEquals(0xFFE53935, map(details, true));
        assertEquals(0xFFEDE9E0, map(details, false));

        // The type button switches the map's look, and a second click brings back the first look.
        Screens.click(details, R.id.type);
        assertEquals(0xFF3B4A3A, map(details, false));
        Screens.click(details, R.id.type);
        assertEquals(0xFFEDE9E0, map(details, false));

        // The offers opened from the details screen list the provider's offer for this order.
        Screens.click(details, R.id.show_offers);
        Activity offers = Screens.next(details);
        assertEquals(Client_Main_MyOrders_Tab_New_ShowOffers.class, offers.getClass());
        assertEquals(List.of("Ali"), rows(list(offers, 0), R.id.spname));
    }

    @Test
    public void cancelFromRowMovesTheOrderToFinishedAndOffProvidersNewOrders() {
        provider("Ali", "55123456", "no");
        order("1001", clientId, "0", 1000);
        // Before the cancel, the order is among the provider's new orders, since he serves "ac" in
        // "doha" as every order() does.
        assertEquals(List.of("1001"), rows(list(providerMain(), 0), R.id.ordernum));

        Activity main = myOrders();
        click(list(main, 0).getChildAt(0), R.id.deleteorder);
        // The first positive answer confirms the cancel, which sets orderStatus_pos to "3". The
        // second dismisses the follow-up dialog, after which the orders screen finishes and
        // reopens Client_Main.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", field("orders", "1001", "orderStatus_pos"));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(main.isFinishing());
        Activity again = Screens.next(main);
        assertEquals(Client_Main.class, again.getClass());
        Screens.click(again, R.id.navigation_orders_client);
        assertEquals(List.of(), rows(list(again, 0), R.id.ordernum));
        tab(again, 2);
        // The cancelled order moves to page 2 and is shown with the status "Cancelled".
        assertEquals(List.of("1001 | Cancelled"), rows(list(again, 2), R.id.ordernum, R.id.orderstatus));
        // left for the first tab while a pull is on its way: the finished tab's page goes, the app stays up
        Screens.startPull((SwipeRefreshLayout) list(again, 2).getParent());
        ((ViewPager) again.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        Screens.idle();
        assertEquals(List.of(), rows(list(providerMain(), 0), R.id.ordernum));
    }

    @Test
    public void cancelFromDetailsOnlyWhenConfirmedAndOnline() {
        order("1001", clientId, "0", 1000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Client_Order_Details.class);
        intent.putExtra("order_num", "1001");
        // The details screen reads order_num and status from its intent, so both extras are set
        // here just as the list sets them.
        intent.putExtra("status", "New");
        Activity details = Screens.open(intent);

        Screens.click(details, R.id.cancel_order);
        // Answering negative leaves the order at status "0".
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0", field("orders", "1001", "orderStatus_pos"));

        Screens.network(false);
        // Offline, even a confirmed cancel stops at a snackbar and leaves the status at "0".
        Screens.click(details, R.id.cancel_order);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("No internet connection", Screens.snackbar(details));
        assertEquals("0", field("orders", "1001", "orderStatus_pos"));

        Screens.network(true);
        Screens.click(details, R.id.cancel_order);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", field("orders", "1001", "orderStatus_pos"));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Client_Main.class, Screens.next(details).getClass());
    }

    // ---- helpers ----

    /** Client_Main with its orders tab chosen in the bottom navigation. */
    static Activity myOrders() {
        // Opens Client_Main and chooses its orders item, so page 0 holds the new orders.
        Activity main = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Client_Main.class));
        Screens.click(main, R.id.navigation_orders_client);
        return main;
    }

    static Activity providerMain() {
        return Screens.open(new Intent(RuntimeEnvironment.getApplication(), ServiceProvider_Main.class));
    }

    static void tab(Activity a, int i) {
        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(i).view.performClick();
        Screens.idle();
    }

    static Fragment page(Activity a, int i) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        // instantiateItem is relied on to return the fragment the pager already holds for that
        // position.
        return (Fragment) pager.getAdapter().instantiateItem(pager, i);
    }

    static ListView list(Activity a, int page) {
        // Every page is expected to keep its list under the id lvMain.
        return page(a, page).getView().findViewById(R.id.lvMain);
    }

    /** Each row as the texts of the given views, joined by " | ". */
    static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        // A list with no adapter yet gives an empty result. Each row is built with getView(i,
        // null, list), so rows not laid out on screen are read too. rows(list, ordernum, badge)
        // gives, for example, "1002 | 0".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : ids) {
                text.append(text.length() == 0 ? "" : " | ").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }

    static void click(View row, int id) {
        // Idles after the click so the Firebase work and screen starts it triggers finish before
        // the caller looks at the results.
        row.findViewById(id).performClick();
        Screens.idle();
    }

    /** The colour of the map of the details screen in its middle or its corner. */
    private static int map(Activity details, boolean middle) {
        View map = ((FragmentActivity) details).getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Draws the map view into a bitmap of its own size; the centre pixel is at (width/2,
        // height/2), and (1, 1) is taken as the corner.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return middle ? bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2) : bitmap.getPixel(1, 1);
    }

    /** A provider signed in on the default app, serving ac in doha, as registration leaves him. */
    static String provider(String name, String phone, String token) {
        // Providers sign in on the default FirebaseAuth, while the client uses "secondary", so
        // both stay signed in together.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String email = name.toLowerCase() + "@example.com";
        auth.createUserWithEmailAndPassword(email, "secret1");
        Screens.idle();
        String uid = auth.getCurrentUser().getUid();
        // A token of "no" is used for providers without a push token; any other value, such as
        // "token-of-ali", is stored as the provider's token.
        put("users", uid, new UserTable(uid, name, phone, email, "secret1", "male", token));
        // Ids of the form uid-ac and uid-doha link the provider to service "ac" and region "doha",
        // the same service and region that order() writes.
        put("user_services", uid + "-ac", new User_Service_Table(uid, "ac"));
        put("user_regions", uid + "-doha", new User_Region_Table(uid, "doha"));
        return uid;
    }

    /** An order as Client_FillOrder7_ConfirmOrder2 writes it, preferred time "afternoon". */
    static void order(String num, String client, String status, long time, String... subServices) {
        // Writing an existing order number again replaces that order, which the list tests use to
        // change an order's status.
        put("orders", num, new OrderTable(num, client, "ac", "تكييف", "Air conditioning",
                "android.resource://com.prinobex.syanh.syanhbaytak/drawable/logo", "doha", "الدوحة", "Doha",
                new Date(time), "Order " + num, "1", status, "25.2854", "51.531", "West Bay, Doha"));
        for (String id : subServices) {
            // Each sub-service is written as its own order_subServices document, keyed by order
            // number and sub-service id.
            put("order_subServices", num + "-" + id, new Order_SubServices(num, id));
        }
    }

    private void offer(String id, String num, String spId, String status) {
        // Offers here take the current time, cost "150" and fav "no"; only their status varies,
        // which controls whether they count in the new-orders badge.
        put("offers", id, new OffersTable(num, spId, clientId, new Date(), "150", "2", "Offer " + id, "", "", status, "no"));
    }


}
