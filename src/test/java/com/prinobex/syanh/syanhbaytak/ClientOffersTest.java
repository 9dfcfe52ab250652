/*
 * Robolectric tests of the offers screen for a client's new order, built on the static helpers of
 * ClientOrdersTest and on Screens for writing and reading Firestore documents. setUp signs in a
 * client and writes two new orders, 1001 at time 1000 and 1002 at time 500. Because new orders are
 * listed newest first, showOffers() always opens the offers of 1001. Each test then seeds provider
 * profiles with sp() or provider() and offers with offer(), drives the screen, and checks both the
 * rows shown and the fields written back to offers, orders and sp_orders.
 */
package com.prinobex.syanh.syanhbaytak;

import static com.prinobex.syanh.syanhbaytak.ClientOrdersTest.click;
import static com.prinobex.syanh.syanhbaytak.Screens.field;
import static com.prinobex.syanh.syanhbaytak.ClientOrdersTest.list;
import static com.prinobex.syanh.syanhbaytak.ClientOrdersTest.myOrders;
import static com.prinobex.syanh.syanhbaytak.ClientOrdersTest.order;
import static com.prinobex.syanh.syanhbaytak.ClientOrdersTest.provider;
import static com.prinobex.syanh.syanhbaytak.ClientOrdersTest.providerMain;
import static com.prinobex.syanh.syanhbaytak.Screens.put;
import static com.prinobex.syanh.syanhbaytak.ClientOrdersTest.rows;
import static com.prinobex.syanh.syanhbaytak.ClientOrdersTest.signedInClient;
import static com.prinobex.syanh.syanhbaytak.ClientOrdersTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.viewpager.widget.ViewPager;


import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import Database.Sp_Orders;
import Database.UserTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The offers on a client's new order: the all/preferred pages, marking, an offer's details and accepting one. */
@RunWith(RobolectricTestRunner.class)
public class ClientOffersTest {
    /**
     * The uid from signedInClient(), which offer() writes as each offer's client.
     */
    private String clientId;

    @Before
    public void setUp() {
        App.frag_client = 0;
        App.frag_sp = 0;
        clientId = signedInClient();
        order("1001", clientId, "0", 1000);
        order("1002", clientId, "0", 500);
    }

    /**
     * With Ali rated 4.0 and 5.0, his rows are expected to show 4.5; Badr has no ratings and shows
     * 5.0. Badr's offer, at time 2000, is listed above Ali's at 1000. o3 belongs to order 1002 and
     * never appears.
     */
    @Test
    public void allAndPreferredOffersAlsoAfterRefresh() {
        String ali = sp("Ali", "4.0", "5.0");
        String badr = sp("Badr");
        offer("o1", "1001", ali, 1000, "yes", "50", "2");
        offer("o2", "1001", badr, 2000, "no", "", "");
        offer("o3", "1002", badr, 3000, "yes", "", "");

        Activity offers = showOffers(myOrders());
        List<String> all = List.of("Badr | 120 | Within 2 hours | 5.0", "Ali | 120 | Within 2 hours | 4.5");
        assertEquals(all, offerRows(list(offers, 0)));
        tab(offers, 1);
        assertEquals(List.of("Ali | 120 | Within 2 hours | 4.5"), offerRows(list(offers, 1)));

        // Refreshing from the menu must keep the pager on the preferred page and reload both pages
        // with the same rows.
        shadowOf(offers).clickMenuItem(R.id.refersh);
        Screens.idle();
        assertEquals(1, ((ViewPager) offers.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(List.of("Ali | 120 | Within 2 hours | 4.5"), offerRows(list(offers, 1)));
        assertEquals(all, offerRows(list(offers, 0)));
    }

    @Test
    public void starMarksAndUnmarksAPreferredOffer() {
        offer("o1", "1001", sp("Ali"), 1000, "yes", "", "");
        offer("o2", "1001", sp("Badr"), 2000, "no", "", "");
        Activity offers = showOffers(myOrders());

        // Row 0 is Badr's o2, the newer offer. Starring it writes fav "yes", and the preferred
        // page then lists Badr above Ali.
        click(list(offers, 0).getChildAt(0), R.id.fav);
        assertEquals("yes", field("offers", "o2", "fav"));
        tab(offers, 1);
        assertEquals(List.of("Badr", "Ali"), rows(list(offers, 1), R.id.spname));

        // Un-starring on the preferred page writes fav "no", but the row only leaves the page once
        // it reloads, which switching tabs away and back causes.
        click(list(offers, 1).getChildAt(0), R.id.fav);
        assertEquals("no", field("offers", "o2", "fav"));
        tab(offers, 0);
        tab(offers, 1);
        assertEquals(List.of("Ali"), rows(list(offers, 1), R.id.spname));
    }

    @Test
    public void offerDetailsShowVisitCostAndGuaranteeOnlyWhenGivenAndOpenTheRating() {
        String ali = sp("Ali", "4.0", "5.0");
        // Ali's o1, at time 2000, is row 0. Its visit cost "50" and guarantee "2" make sections l1
        // and l2 visible, and the guarantee is expected to read "3 months".
        offer("o1", "1001", ali, 2000, "no", "50", "2");
        offer("o2", "1001", sp("Badr"), 1000, "no", "", "");
        Activity offers = showOffers(myOrders());

        click(list(offers, 0).getChildAt(0), R.id.offer_detail);
        Activity details = Screens.next(offers);
        assertEquals(Client_ShowOffers.class, details.getClass());
        assertEquals("Ali", Screens.text(details, R.id.spname));
        assertEquals("120", Screens.text(details, R.id.expected_cost));
        assertEquals("Within 2 hours", Screens.text(details, R.id.exp_time));
        assertEquals("Offer o1", Screens.text(details, R.id.et_offer_details));
        assertEquals(new Date(2000).toString(), Screens.text(details, R.id.offer_time));
        assertEquals(View.VISIBLE, details.findViewById(R.id.l1).getVisibility());
        assertEquals("50", Screens.text(details, R.id.visitcost));
        assertEquals(View.VISIBLE, details.findViewById(R.id.l2).getVisibility());
        assertEquals("3 months", Screens.text(details, R.id.assurance_value));
        // The rating bar shows the mean of Ali's two ratings, (4.0 + 5.0) / 2 = 4.5.
        assertEquals(4.5f, ((RatingBar) details.findViewById(R.id.rating)).getRating(), 0);

        Screens.click(details, R.id.eval);
        Activity rating = Screens.next(details);
        assertEquals(SP.class, rating.getClass());
        assertEquals("Ali", Screens.text(rating, R.id.spname));
        // The rating screen shows the count of ratings, two here, not their mean.
        assertEquals("2", Screens.text(rating, R.id.ratingnum));

        click(list(offers, 0).getChildAt(1), R.id.offer_detail);
        details = Screens.next(offers);
        assertEquals("Badr", Screens.text(details, R.id.spname));
        // Badr's offer has empty visit cost and guarantee, so both sections are hidden.
        assertEquals(View.GONE, details.findViewById(R.id.l1).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.l2).getVisibility());
    }

    /** The provider has a token, so the push goes out through Volley; it fails here and the job goes on. */
    @Test
    public void acceptFromRowStartsTheOrderForClientAndProvider() {
        String ali = provider("Ali", "55123456", "token-of-ali");
        offer("o1", "1001", ali, 1000, "no", "", "");
        // Client_Main is built through a controller so that it can be paused and stopped behind
        // the offers screen and later restarted, as happens on a device.
        ActivityController<Client_Main> main = Robolectric.buildActivity(Client_Main.class).setup();
        Screens.idle();
        Screens.click(main.get(), R.id.navigation_orders_client);
        Activity offers = showOffers(main.get());
        main.pause().stop();

        click(list(offers, 0).getChildAt(0), R.id.acceptoffer);
        // The accept writes only matter once the screen has finished; pushed() waits for that
        // because the push runs on Volley's own threads.
        pushed(offers);
        assertEquals("1", field("offers", "o1", "offerStatus"));
        assertEquals("1", field("orders", "1001", "orderStatus_pos"));
        // sp_orders/1001 takes the provider, the offer, the client, status "1" in all three status
        // fields and the offer's cost "120".
        assertEquals(List.of(ali, "o1", clientId, "1", "1", "1", "120"), spOrder("1001"));

        assertTrue(offers.isFinishing());
        Activity accepted = Screens.next(offers);
        assertEquals(Client_accept_offer.class, accepted.getClass());
        assertEquals("55123456", Screens.text(accepted, R.id.phone));
        Screens.click(accepted, R.id.call);
        Intent dial = shadowOf(accepted).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:55123456", dial.getDataString());

        Screens.click(accepted, R.id.next);
        assertTrue(accepted.isFinishing());
        // When Client_Main comes back to the front it is expected to land on page 1, where 1001 is
        // now listed, while 1002 stays among the new orders.
        main.restart().resume();
        Screens.idle();
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(List.of("1001"), rows(list(main.get(), 1), R.id.ordernum));
        assertEquals(List.of("1002"), rows(list(main.get(), 0), R.id.ordernum));

        Activity provider = providerMain();
        tab(provider, 1);
        // The provider sees the accepted order on page 1 of his own main screen.
        assertEquals(List.of("1001"), rows(list(provider, 1), R.id.ordernum));
    }

    /** Also with a push through Volley that fails here. */
    @Test
    public void acceptFromDetailsOnlyOnline() {
        String ali = provider("Ali", "55123456", "token-of-ali");
        offer("o1", "1001", ali, 1000, "no", "", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Client_Main_MyOrders_Tab_New_ShowOffers.class);
        intent.putExtra("order_num", "1001");
        ActivityController<Client_Main_MyOrders_Tab_New_ShowOffers> offers =
                Robolectric.buildActivity(Client_Main_MyOrders_Tab_New_ShowOffers.class, intent).setup();
        Screens.idle();
        click(list(offers.get(), 0).getChildAt(0), R.id.offer_detail);
        Activity details = Screens.next(offers.get());
        offers.pause().stop();

        // Offline, accepting from the details screen shows a snackbar and leaves offerStatus at
        // "0".
        Screens.network(false);
        Screens.click(details, R.id.accept_offer);
        assertEquals("No internet connection", Screens.snackbar(details));
        assertEquals("0", field("offers", "o1", "offerStatus"));

        Screens.network(true);
        Screens.click(details, R.id.accept_offer);
        pushed(details);
        assertEquals("1", field("offers", "o1", "offerStatus"));
        assertEquals("1", field("orders", "1001", "orderStatus_pos"));
        assertEquals(List.of(ali, "o1", clientId, "1", "1", "1", "120"), spOrder("1001"));
        // sp_orders.orderTime takes the offer's own time, Date(1000), not the time of accepting.
        assertEquals(new Date(1000), field("sp_orders", "1001", "orderTime"));
        assertTrue(details.isFinishing());
        Activity accepted = Screens.next(details);
        assertEquals(Client_accept_offer.class, accepted.getClass());
        Screens.click(accepted, R.id.next);

        // back under it, the offers screen closes itself and leaves the client on his orders
        offers.restart();
        Screens.idle();
        assertTrue(offers.get().isFinishing());
        assertEquals(2, App.frag_client);
    }

    @Test
    public void offlineTheStarAndAcceptOnARowChangeNothing() {
        offer("o1", "1001", sp("Ali"), 1000, "no", "", "");
        Activity offers = showOffers(myOrders());
        // Offline, both the star and the row's accept button must stop at a snackbar, writing
        // nothing and keeping the screen open.
        Screens.network(false);

        click(list(offers, 0).getChildAt(0), R.id.fav);
        assertEquals("No internet connection", Screens.snackbar(offers));
        click(list(offers, 0).getChildAt(0), R.id.acceptoffer);
        assertEquals("No internet connection", Screens.snackbar(offers));
        assertEquals("no", field("offers", "o1", "fav"));
        assertEquals("0", field("offers", "o1", "offerStatus"));
        assertEquals("0", field("orders", "1001", "orderStatus_pos"));
        assertFalse(offers.isFinishing());
    }

    // ---- helpers ----

    /** The offers screen from the first row of the new orders. */
    private static Activity showOffers(Activity main) {
        // Clicks showoffer on row 0 of the first page, which is order 1001 because new orders are
        // listed newest first.
        click(list(main, 0).getChildAt(0), R.id.showoffer);
        return Screens.next(main);
    }

    /** Waits while the screen's push to the provider is on its way (Volley runs on its own threads). */
    private static void pushed(Activity a) {
        // Idles at most 500 times and stops early once the screen finishes. If it never finishes,
        // the loop simply ends and the assertions that follow fail.
        for (int i = 0; i < 500 && !a.isFinishing(); i++) {
            Screens.idle();
        }
    }

    /** spId, offerId, clientId, orderStatus, sp_order_status, client_order_status, expectedCost of sp_orders/{num}. */
    private static List<String> spOrder(String num) {
        // Each field is cast to String, so a non-string value in one of these fields would throw a
        // ClassCastException here.
        List<String> values = new ArrayList<>();
        for (String name : new String[] {"spId", "offerId", "clientId", "orderStatus", "sp_order_status",
                "client_order_status", "expectedCost"}) {
            values.add((String) field("sp_orders", num, name));
        }
        return values;
    }

    private static List<String> offerRows(ListView list) {
        // Adds each row's rating as a float, for example "Ali | 120 | Within 2 hours | 4.5".
        List<String> rows = rows(list, R.id.spname, R.id.expected_cost, R.id.exp_time);
        List<String> withRating = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            withRating.add(rows.get(i) + " | " + ((RatingBar) row.findViewById(R.id.rating)).getRating());
        }
        return withRating;
    }

    /** A provider's profile, with a finished order rated by a client for each rating given. */
    private static String sp(String name, String... ratings) {
        // The id is the lowercased name and the phone is "5500" followed by the name's length, so
        // "Ali" gives id "ali" and phone "55003".
        String id = name.toLowerCase();
        put("users", id, new UserTable(id, name, "5500" + name.length(), id + "@example.com", "secret1", "male", "no"));
        for (int i = 0; i < ratings.length; i++) {
            // Each rating gets its own order number, id plus index ("ali0", "ali1"), so two
            // ratings create two orders and two sp_orders documents.
            String num = id + i;
            order(num, "someone", "2", 100);
            put("sp_orders", num, new Sp_Orders(id, "x" + num, num, "someone", "2", "", "100", "1", "", "", "",
                    new Date(100), "", "", "2", "0", "0", "", "", "100", new Date(200), "2", "100", "Good", ratings[i]));
        }
        return id;
    }

    /** An offer as ServiceProvider_Send_Offer writes it (OffersTable), expected in 2 hours for 120. */
    private void offer(String id, String num, String spId, long time, String fav, String visitCost, String guarantee) {
        // Every offer costs "120" and has time "2", matching the "120" and "Within 2 hours" shown
        // in the rows; offer status "0" keeps it open.
        put("offers", id, new OffersTable(num, spId, clientId, new Date(time), "120", "2", "Offer " + id,
                visitCost, guarantee, "0", fav));
    }
}
