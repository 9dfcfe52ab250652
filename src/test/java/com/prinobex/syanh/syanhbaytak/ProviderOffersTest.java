/*
 * Plays the provider's part once a client's order exists in Firestore. Each test seeds a signed-in
 * provider, orders with sub-services and, in some tests, finished orders, then drives the
 * provider's home under Robolectric. Native graphics are on so the order-details map can be drawn
 * into a bitmap. In these tests the new-orders tab lists an order only when its service and region
 * match the provider's, newest first. The tab reloads through the menu's Refresh, a pull or a tab
 * switch, including loads that overlap. Offers are checked in the offers collection, on the
 * changed row and on the shown-offer screen, with rows read from a ListView that the helpers lay
 * out themselves.
 */
package com.prinobex.syanh.syanhbaytak;

import static com.prinobex.syanh.syanhbaytak.Screens.docs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import Database.OrderTable;
import Database.Order_SubServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The provider's side of a client's new order: the new-orders tab, the order's details, the offer and its push. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProviderOffersTest {

    @Before
    public void setUp() {
        // Static fields on App can outlive one test in the sandbox, so each test starts from zero.
        App.frag_sp = 0;
        App.frag_client = 0;
    }

    @Test
    public void newOrderShowsForMatchingProviderOnlyAndReloadsOnRefreshAndPull() {
        // The other provider signs up first and is signed out, which leaves ali as the signed-in
        // provider; the other's plumbing order 1003 later shows the listing is per provider.
        provider("other@example.com", "plumbing", "doha");
        FirebaseAuth.getInstance().signOut();
        String ali = provider("ali@example.com", "ac", "doha");
        // Of the three orders only 1001 matches ali on both "ac" and "doha": 1002 is in lusail and
        // 1003 is plumbing.
        order("1001", new Date(1000), "ac", "doha", "ac_install");
        order("1002", new Date(2000), "ac", "lusail", "ac_install");
        order("1003", new Date(3000), "plumbing", "doha", "plumbing_leaks");
        Activity home = providerHome();
        List<View> rows = rows(home);
        assertEquals(1, rows.size());
        assertEquals("1001", text(rows.get(0), R.id.ordernum));
        assertEquals("Air conditioning", text(rows.get(0), R.id.servicename));
        assertEquals("New order", text(rows.get(0), R.id.orderstatus));
        assertEquals("Send offer", text(rows.get(0), R.id.showoffer));

        // Order 1004 has time 4000, later than 1001's 1000, and after Refresh it heads the list,
        // so rows run newest first.
        order("1004", new Date(4000), "ac", "doha", "ac_install");
        shadowOf(home).clickMenuItem(R.id.refersh);
        Screens.idle();
        assertEquals("1004", text(rows(home).get(0), R.id.ordernum));
        assertEquals(2, rows(home).size());

        order("1005", new Date(5000), "ac", "doha", "ac_install");
        // The pull acts on the visible tab's SwipeRefreshLayout, whose id is linear.
        Screens.pull(newTab(home).getView().findViewById(R.id.linear));
        assertEquals("1005", text(rows(home).get(0), R.id.ordernum));
        assertEquals(3, rows(home).size());

        // the tab is shown again while a pull still loads: two loads overlap, each order is listed once
        SwipeRefreshLayout swipe = newTab(home).getView().findViewById(R.id.linear);
        // startPull begins a load without waiting for it, and selecting tab 1 then tab 0 shows the
        // new-orders tab again, which starts a second load over the first.
        Screens.startPull(swipe);
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(1).select();
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(0).select();
        Screens.idle();
        // Three rows in time order with no repeats, and the spinner stopped, after both loads
        // answered.
        assertEquals(Arrays.asList("1005", "1004", "1001"), orderNums(rows(home)));
        assertFalse(swipe.isRefreshing());

        // Refresh replaces the pages while a pull's queries are on their way: the old page's answers don't crash
        Screens.startPull(newTab(home).getView().findViewById(R.id.linear));
        shadowOf(home).clickMenuItem(R.id.refersh);
        Screens.idle();
        assertEquals(Arrays.asList("1005", "1004", "1001"), orderNums(rows(home)));

        // on the Finished tab, Refresh stays there and lists an order finished since the tab loaded
        String client = ProgressTest.client();
        ProgressTest.accepted("1006", client, ali, 6000);
        FinishTest.finished("1006", "4.0");
        // The pager moves to tab 2 before 1007 is finished, so only the Refresh below can list it.
        ProgressTest.tab(home, 2);
        ProgressTest.accepted("1007", client, ali, 7000);
        FinishTest.finished("1007", "5.0");
        shadowOf(home).clickMenuItem(R.id.refersh);
        Screens.idle();
        // After Refresh the pager is still on item 2, the Finished tab.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("1007", text(ProgressTest.row(home, OrdersTab_Finished.class, 0), R.id.ordernum));
        assertEquals("1006", text(ProgressTest.row(home, OrdersTab_Finished.class, 1), R.id.ordernum));

        FirebaseAuth.getInstance().signOut();
        // Signs in as the other provider with the password that provider() gives every account.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("other@example.com", "secret1");
        Screens.idle();
        // ServiceProvider_Main is opened straight from an intent, which skips the launcher.
        home = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ServiceProvider_Main.class));
        assertEquals(Arrays.asList("1003"), orderNums(rows(home)));

        // taken meanwhile: a pull lists nothing
        FirebaseFirestore.getInstance().batch().update(FirebaseFirestore.getInstance().collection("orders").document("1003"),
                "orderStatus_pos", "1").commit();
        // With orderStatus_pos set to "1", order 1003 is gone after the pull, although its service
        // and region still match.
        Screens.pull(newTab(home).getView().findViewById(R.id.linear));
        assertEquals(0, rows(home).size());
    }

    @Test
    public void orderDetailsShowTheClientsOrderAndItsPlaceOnTheMap() {
        provider("ali@example.com", "ac", "doha");
        // Two sub-services are seeded, so the details screen has two names to list.
        order("1001", new Date(1000), "ac", "doha", "ac_install", "ac_maintenance");
        Activity home = providerHome();
        // The only row's orderdetails button opens the details of order 1001.
        rows(home).get(0).findViewById(R.id.orderdetails).performClick();
        Activity details = Screens.next(home);
        assertEquals("1001", Screens.text(details, R.id.ordernum));
        assertEquals("Air conditioning", Screens.text(details, R.id.servicename));
        assertEquals("Doha", Screens.text(details, R.id.text_region_value));
        // The sub-service text holds one name per line.
        List<String> subServices = Arrays.asList(Screens.text(details, R.id.text_subservice_value).split("\n"));
        Collections.sort(subServices); // each name comes when its own look-up does
        assertEquals(Arrays.asList("AC installation", "AC maintenance"), subServices);
        assertEquals("The unit drips water", Screens.text(details, R.id.text_desc_value));
        assertEquals("Afternoon (12 pm – 4 pm)", Screens.text(details, R.id.text_time_value));
        // The location line is the last string passed to OrderTable in order().
        assertEquals("West Bay, Doha", Screens.text(details, R.id.text_location_value));
        assertEquals("New order", Screens.text(details, R.id.orderstatus));
        assertEquals("Send offer", Screens.text(details, R.id.send_offer));
        // the map is centred on the client's place, where its marker is drawn
        View map = ((AppCompatActivity) details).getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The bitmap is as large as the map's view; drawing it into a Canvas gives real pixels
        // only because the class runs with native graphics.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        // The pixel at the centre of the map must equal this exact ARGB value.
        assertEquals(0xFFE53935, bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2));

        Screens.click(details, R.id.send_offer);
        assertEquals(ServiceProvider_Send_Offer.class, Screens.next(details).getClass());
    }

    @Test
    public void sendOfferSavesItAndTheRowThenShowsItWithNameAndRating() {
        String uid = provider("ali@example.com", "ac", "doha");
        // Two finished orders rated 4 and 3 are seeded for this provider; the 3.5 checked at the
        // end is their mean.
        finishedOrder(uid, "4");
        finishedOrder(uid, "3");
        order("1001", new Date(1000), "ac", "doha", "ac_install");
        Activity home = providerHome();
        // On a new order the showoffer button, labelled Send offer, opens the offer screen.
        rows(home).get(0).findViewById(R.id.showoffer).performClick();
        Activity offer = Screens.next(home);
        assertEquals("1001", Screens.text(offer, R.id.ordernum));
        fillOffer(offer);
        Screens.click(offer, R.id.send_offer);

        // The whole offers collection is read, so exactly one document means the send wrote only
        // this offer.
        List<DocumentSnapshot> offers = docs(FirebaseFirestore.getInstance().collection("offers"));
        assertEquals(1, offers.size());
        DocumentSnapshot saved = offers.get(0);
        assertEquals("1001", saved.get("orderNum"));
        assertEquals(uid, saved.get("spId"));
        // "client1" comes from the order, since order() writes every order for client1.
        assertEquals("client1", saved.get("clientId"));
        assertEquals("120", saved.get("expectedCost"));
        // "2" and the assurance "1" below come from the spinner positions 2 and 1 that fillOffer
        // selects.
        assertEquals("2", saved.get("expectedTime"));
        assertEquals("Gas refill and cleaning", saved.get("offer_desc"));
        assertEquals("50", saved.get("visit_cost"));
        assertEquals("1", saved.get("assurance_time"));
        // A new offer starts with offerStatus "0" and fav "no".
        assertEquals("0", saved.get("offerStatus"));
        assertEquals("no", saved.get("fav"));
        // offerTime is read back as a Date, so it is stored as a timestamp and not as a string.
        assertTrue(saved.get("offerTime") instanceof Date);

        // After sending, the offer screen's next screen is the provider's home again.
        home = Screens.next(offer);
        assertEquals(ServiceProvider_Main.class, home.getClass());
        View row = rows(home).get(0);
        // The same order's row now reads Offer sent and its button reads Show my offer.
        assertEquals("Offer sent", text(row, R.id.orderstatus));
        assertEquals("Show my offer", text(row, R.id.showoffer));
        row.findViewById(R.id.showoffer).performClick();
        Activity shown = Screens.next(home);
        assertEquals("Ali Hassan", Screens.text(shown, R.id.spname));
        assertEquals(3.5f, ((RatingBar) shown.findViewById(R.id.rating)).getRating(), 0.01f);
        assertEquals("120", Screens.text(shown, R.id.expected_cost));
        // The saved "2" reads as Within 2 hours and the saved assurance "1" reads as 1 month.
        assertEquals("Within 2 hours", Screens.text(shown, R.id.exp_time));
        assertEquals("50", Screens.text(shown, R.id.visitcost));
        assertEquals("1 month", Screens.text(shown, R.id.assurance_value));
        assertEquals("Gas refill and cleaning", Screens.text(shown, R.id.et_offer_details));
    }

    @Test
    public void sendOfferRefusesEmptyFieldsAndNoNetwork() {
        provider("ali@example.com", "ac", "doha");
        order("1001", new Date(1000), "ac", "doha", "ac_install");
        // The offer screen is opened directly with only the order_num and order_time extras, the
        // latter as the Date's toString.
        Activity offer = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ServiceProvider_Send_Offer.class)
                .putExtra("order_num", "1001").putExtra("order_time", new Date(1000).toString()));
        // Sending the empty form marks the description's own error, the cost's TextInputLayout
        // error and the expected-time spinner.
        Screens.click(offer, R.id.send_offer);
        assertEquals("Offer details are required", ((TextView) offer.findViewById(R.id.et_offer_details)).getError().toString());
        assertEquals("Expected cost is required",
                ((TextInputLayout) offer.findViewById(R.id.et_cost_til)).getError().toString());
        TextView time = (TextView) ((Spinner) offer.findViewById(R.id.sp_expected_time)).getSelectedView();
        // With no time chosen, the spinner's selected view shows its text in Color.RED.
        assertEquals(Color.RED, time.getCurrentTextColor());

        fillOffer(offer);
        ((Spinner) offer.findViewById(R.id.sp_expected_time)).setSelection(0);
        Screens.click(offer, R.id.send_offer);
        ((Spinner) offer.findViewById(R.id.sp_expected_time)).setSelection(2);
        // The spinner is back at position 2, so the form is valid and only the network is off.
        Screens.network(false);
        Screens.click(offer, R.id.send_offer);
        assertEquals("No internet connection", Screens.snackbar(offer));
        // No offer was saved by either click, and no screen was started.
        assertEquals(0, docs(FirebaseFirestore.getInstance().collection("offers")).size());
        assertNull(Screens.next(offer));
    }

    @Test
    public void pushToTheClientThatFailsStillReturnsToProviderHome() throws Exception {
        provider("ali@example.com", "ac", "doha");
        order("1001", new Date(1000), "ac", "doha", "ac_install");
        // A clients_users record gives the offer screen client1's device token to push to; the
        // test name says that push fails.
        Map<String, Object> client = new HashMap<>();
        client.put("userId", "client1");
        client.put("token", "client-device-token");
        FirebaseFirestore.getInstance().batch().set(FirebaseFirestore.getInstance().collection("clients_users").document("client1"), client).commit();
        Screens.idle();
        Activity offer = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ServiceProvider_Send_Offer.class)
                .putExtra("order_num", "1001").putExtra("order_time", new Date(1000).toString()));
        fillOffer(offer);
        Screens.click(offer, R.id.send_offer);
        // The cap of 200 idle passes stops a push that never answers from hanging the test, and
        // the assert below then reports the failure.
        for (int i = 0; i < 200 && !offer.isFinishing(); i++) {
            Screens.idle(); // Volley's error listener comes from its own thread through the main looper
        }
        assertTrue(offer.isFinishing());
        // The offer is saved whether or not the push succeeds.
        assertEquals(1, docs(FirebaseFirestore.getInstance().collection("offers")).size());
        Activity home = Screens.next(offer);
        assertEquals(ServiceProvider_Main.class, home.getClass());
        assertEquals("Offer sent", text(rows(home).get(0), R.id.orderstatus));
    }

    /** Fills every field of the offer: description, cost, expected time, visit cost and guarantee. */
    private static void fillOffer(Activity offer) {
        // These values are what the send test reads back: cost 120, visit cost 50, expected time
        // from spinner position 2 and assurance from position 1.
        Screens.type(offer, R.id.et_offer_details, "Gas refill and cleaning");
        Screens.type(offer, R.id.et_cost, "120");
        ((Spinner) offer.findViewById(R.id.sp_expected_time)).setSelection(2);
        Screens.type(offer, R.id.et_visit_cost, "50");
        ((Spinner) offer.findViewById(R.id.sp_assurance_time)).setSelection(1);
    }

    /** A provider as registration leaves one, signed in: users/{uid}, one service and one region. */
    private static String provider(String email, String service, String region) {
        // Creating the user signs it in; unlike the account helper in ProviderAccountTest, this
        // one stays signed in so providerHome skips the login.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        Screens.idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("userId", uid);
        user.put("userName", "Ali Hassan");
        user.put("userPhone", "0097455123456");
        user.put("userEmail", email);
        user.put("token", "no");
        Map<String, Object> userService = new HashMap<>();
        userService.put("user_service_userId", uid);
        userService.put("user_service_serviceId", service);
        Map<String, Object> userRegion = new HashMap<>();
        userRegion.put("user_region_userId", uid);
        userRegion.put("user_region_regionId", region);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // A single batch writes all three documents, and user_services and user_regions get
        // generated ids.
        db.batch().set(db.collection("users").document(uid), user)
                .set(db.collection("user_services").document(), userService)
                .set(db.collection("user_regions").document(), userRegion).commit();
        Screens.idle();
        return uid;
    }

    /** A client's new order as Client_FillOrder7_ConfirmOrder2 writes it, with its sub-services. */
    private static void order(String orderNum, Date time, String service, String region, String... subServices) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The order's document id is orderNum; "ac" maps to Air conditioning and any other service
        // to Plumbing, while "doha" maps to Doha and any other region to Lusail.
        WriteBatch batch = db.batch().set(db.collection("orders").document(orderNum),
                new OrderTable(orderNum, "client1", service, "خدمة", service.equals("ac") ? "Air conditioning" : "Plumbing",
                        "android.resource://com.prinobex.syanh.syanhbaytak/drawable/logo", region, "منطقة",
                        region.equals("doha") ? "Doha" : "Lusail", time, "The unit drips water", "1", "0",
                        "25.3213", "51.5310", "West Bay, Doha"));
        // Each sub-service id becomes its own order_subServices document with a generated id, in
        // the same batch as the order.
        for (String id : subServices) {
            batch.set(db.collection("order_subServices").document(), new Order_SubServices(orderNum, id));
        }
        batch.commit();
        Screens.idle();
    }

    /** An order this provider finished, rated by its client. */
    private static void finishedOrder(String uid, String percent) {
        // An sp_orders document with orderStatus "2" carries the client's rating for this
        // provider.
        Map<String, Object> spOrder = new HashMap<>();
        spOrder.put("spId", uid);
        spOrder.put("orderStatus", "2");
        spOrder.put("client_eval_percent_for_Sp", percent);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.batch().set(db.collection("sp_orders").document(), spOrder).commit();
        Screens.idle();
    }

    /** From the launcher, in English, to the provider's home (a signed-in provider passes the login). */
    private static Activity providerHome() {
        Activity a = Screens.launch();
        Screens.click(a, R.id.but_en);
        a = Screens.land(a);
        Screens.click(a, R.id.but_provider);
        // The provider button's next screen goes through Screens.land, which is where a signed-in
        // provider ends up.
        return Screens.land(Screens.next(a));
    }

    /** The new-orders tab the pager shows. */
    private static OrdersTab_New newTab(Activity home) {
        // Refresh can replace the pages and leave old OrdersTab_New fragments behind, so only the
        // one that is added and visible to the user counts.
        for (Fragment f : ((AppCompatActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof OrdersTab_New && f.isAdded() && f.getUserVisibleHint()) {
                return (OrdersTab_New) f;
            }
        }
        throw new AssertionError("no new-orders tab");
    }

    private static List<View> rows(Activity home) {
        ListView list = newTab(home).getView().findViewById(R.id.lvMain);
        // A height of 4000 lets every row in these tests be laid out, since rows below the
        // laid-out height do not become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> orderNums(List<View> rows) {
        List<String> nums = new ArrayList<>();
        for (View row : rows) {
            nums.add(text(row, R.id.ordernum));
        }
        return nums;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

}
