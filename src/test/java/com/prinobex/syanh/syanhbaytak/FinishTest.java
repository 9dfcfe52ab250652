/*
 * Drives the order-completion flow end to end under Robolectric. Each test starts from order
 * "1001", which ProgressTest.accepted seeds for a provider and a client made by ProgressTest. The
 * test then walks the provider's track screen or the client's finish screen and checks both the
 * views and the documents in the "orders" and "sp_orders" collections. The helpers finished() and
 * cancelled() write the fields those screens write, so the finished-tab tests start from a settled
 * order without replaying either flow. timeline() and assertStep() read the track screen's state,
 * and every direct write goes through update(), which calls Screens.idle() after its commit.
 */
package com.prinobex.syanh.syanhbaytak;

import static com.prinobex.syanh.syanhbaytak.ProgressTest.alert;
import static com.prinobex.syanh.syanhbaytak.ProgressTest.back;
import static com.prinobex.syanh.syanhbaytak.Screens.doc;
import static com.prinobex.syanh.syanhbaytak.ProgressTest.host;
import static com.prinobex.syanh.syanhbaytak.ProgressTest.row;
import static com.prinobex.syanh.syanhbaytak.ProgressTest.tab;
import static com.prinobex.syanh.syanhbaytak.ProgressTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Tracking, finishing and rating an accepted order, and the finished orders on both sides. */
@RunWith(RobolectricTestRunner.class)
public class FinishTest {
    /**
     * Ids returned by ProgressTest.client() and ProgressTest.provider(); they go into every seeded
     * order and into the intent extras of both track screens.
     */
    String client, sp;

    @Before
    public void setUp() {
        // App.frag_client and App.frag_sp are static, so they keep their values from test to test
        // in one JVM; setting them back to 0 makes every test start from the same state.
        App.frag_client = 0;
        App.frag_sp = 0;
        sp = ProgressTest.provider();
        client = ProgressTest.client();
        // Order "1001" is the one every test works on; orders "1002" and "1003" are seeded only
        // inside the tests that need them.
        ProgressTest.accepted("1001", client, sp, 1000);
    }

    @Test
    public void providerTracksOrderToItsFinalCost() {
        ActivityController<ServiceProvider_Main> home = host(ServiceProvider_Main.class);
        tab(home.get(), 1);
        // Tracking is opened from the first row of the requested tab (tab 1), and Screens.next
        // returns the activity that click started.
        row(home.get(), OrdersTab_Requested.class, 0).findViewById(R.id.order_status_follow).performClick();
        Activity track = Screens.next(home.get());
        // The expected timeline is built from the string resources instead of literals, so the
        // asserts hold in whatever language the app runs.
        String call = track.getString(R.string.ques_call_text), answer = track.getString(R.string.ques_answer_text),
                visit = track.getString(R.string.ques_time_text), complete = track.getString(R.string.ques_compete_text),
                cost = track.getString(R.string.ques_cost_text), yes = track.getString(R.string.yes);
        assertStep(track, R.id.ques1_call);
        // Before any answer the timeline is the five questions joined by "|", none with a " / "
        // part, and only the call block shows.
        assertEquals(call + "|" + answer + "|" + visit + "|" + complete + "|" + cost, timeline(track));

        Screens.click(track, R.id.yes_call);
        assertStep(track, R.id.ques2_answer);
        // Answering yes to the call turns that step into "yes / call question" while the remaining
        // four stay bare.
        assertEquals(yes + " / " + call + "|" + answer + "|" + visit + "|" + complete + "|" + cost, timeline(track));
        Screens.click(track, R.id.yes_answer);
        assertStep(track, R.id.ques3_time);
        Screens.click(track, R.id.select_time);
        ((TimePickerDialog) Screens.dialog()).updateTime(17, 8);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("5:08 PM", Screens.text(track, R.id.selected_time));
        Screens.click(track, R.id.select_date);
        // The date dialog is accepted with whatever date it opens on, so the expected visit text
        // is read back from the screen rather than fixed.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // The shown date and time joined by two spaces is the form the timeline uses for the visit
        // step once it is done.
        String when = Screens.text(track, R.id.selected_date) + "  " + Screens.text(track, R.id.selected_time);
        Screens.click(track, R.id.send_time);
        assertEquals("5:08 PM", doc("sp_orders", "1001").get("sp_time"));
        assertStep(track, R.id.ques4_complete);
        assertEquals(yes + " / " + call + "|" + yes + " / " + answer + "|" + when + " / " + visit + "|" + complete + "|" + cost,
                timeline(track));

        // Refused until the client has finished.
        Screens.click(track, R.id.yes_complete);
        // The refusal arrives as a service_not_finished alert; dismissing it leaves the screen on
        // the completion step.
        alert(R.string.service_not_finished);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertStep(track, R.id.ques4_complete);
        // clientFinishes records a client cost of "150"; the provider's cost sent at the end must
        // equal it, as the "120" case in the next test shows.
        clientFinishes("150", "Quick and clean", 4);

        Screens.click(track, R.id.yes_complete);
        assertStep(track, R.id.ques5_cost);
        Screens.type(track, R.id.desc, "150");
        Screens.click(track, R.id.send_cost);
        // A matching cost sets sp_order_status to "2", stores sp_cost, and closes the track
        // activity.
        assertEquals("2", doc("sp_orders", "1001").get("sp_order_status"));
        assertEquals("150", doc("sp_orders", "1001").get("sp_cost"));
        assertTrue(track.isFinishing());
        back(home);
        // Back on the provider's main screen, the pager is on item 2, the finished tab, whose
        // first row shows entry 2 of R.array.order_status and the cost.
        assertEquals(2, ((ViewPager) home.get().findViewById(R.id.viewpager)).getCurrentItem());
        View done = row(home.get(), OrdersTab_Finished.class, 0);
        assertEquals(track.getResources().getStringArray(R.array.order_status)[2], text(done, R.id.orderstatus));
        assertEquals("150", text(done, R.id.cost));
    }

    @Test
    public void trackNeedsVisitTimeAndDateAndTheClientsCost() {
        // These are the same values finished() writes for the call and answer steps, so the track
        // screen opens at the visit-time step and send_time can be pressed at once.
        update("sp_orders", "1001", "sp_call", "0", "sp_answer", "0");
        Activity track = Screens.open(trackIntent());
        Screens.click(track, R.id.send_time);
        // Sending with neither value chosen puts an error on both the time field and the date
        // field.
        assertEquals(track.getString(R.string.error_field_required_visit_time), error(track, R.id.selected_time));
        assertEquals(track.getString(R.string.error_field_required_visit_date), error(track, R.id.selected_date));
        Screens.click(track, R.id.select_time);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.click(track, R.id.send_time);
        // With only the time chosen the send is still refused, so sp_time keeps the empty value it
        // was seeded with.
        assertEquals("", doc("sp_orders", "1001").get("sp_time"));

        clientFinishes("150", "Quick and clean", 4);
        track = Screens.open(trackIntent());
        // After the client has finished, reopening the track screen lands straight on the cost
        // step.
        assertStep(track, R.id.ques5_cost);
        Screens.click(track, R.id.send_cost);
        // An empty cost is reported as a field error on desc, not as an alert.
        assertEquals(track.getString(R.string.error_field_required_cost_finish), error(track, R.id.desc));
        Screens.type(track, R.id.desc, "120");
        Screens.click(track, R.id.send_cost);
        // "120" differs from the client's "150", so the send is refused with cost_not_correct.
        alert(R.string.cost_not_correct);
        // A bare "." is refused with the same alert, so a non-numeric entry also ends up at the
        // equality check.
        Screens.type(track, R.id.desc, ".");
        Screens.click(track, R.id.send_cost);
        alert(R.string.cost_not_correct);
        // None of the refused sends moved the order on; sp_order_status is still "1".
        assertEquals("1", doc("sp_orders", "1001").get("sp_order_status"));
    }

    @Test
    public void clientFinishesAndRates() {
        ActivityController<Client_Main> home = host(Client_Main.class);
        Screens.click(home.get(), R.id.navigation_orders_client);
        tab(home.get(), 1);
        // The finish button on the client's in-progress row asks for confirmation first, and only
        // the positive answer opens the finish screen.
        row(home.get(), Client_Main_MyOrders_Tab_Progress.class, 0).findViewById(R.id.service_finish).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Activity finish = Screens.next(home.get());
        assertEquals("Air conditioning", Screens.text(finish, R.id.servicename));
        Screens.type(finish, R.id.cost, "150");
        Screens.type(finish, R.id.rating_text, "Quick and clean");
        ((RatingBar) finish.findViewById(R.id.rating)).setRating(4);
        Screens.click(finish, R.id.finish_service);
        alert(R.string.service_finished);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(finish.isFinishing());

        // One finish writes to both collections: orderStatus_pos in "orders", and in "sp_orders"
        // three status fields plus the cost, the text and the stars.
        assertEquals("2", doc("orders", "1001").get("orderStatus_pos"));
        DocumentSnapshot s = doc("sp_orders", "1001");
        assertEquals("2", s.get("client_order_status"));
        assertEquals("2", s.get("orderStatus"));
        assertEquals("150", s.get("client_cost"));
        assertEquals("Quick and clean", s.get("client_eval_text_for_Sp"));
        // setRating(4) is stored as the string "4.0".
        assertEquals("4.0", s.get("client_eval_percent_for_Sp"));
        back(home);
        assertEquals(2, ((ViewPager) home.get().findViewById(R.id.viewpager)).getCurrentItem());
        View done = row(home.get(), Client_Main_MyOrders_Tab_Finished.class, 0);
        assertEquals(finish.getResources().getStringArray(R.array.order_status)[2], text(done, R.id.orderstatus));
        // The finished row on the client side names the provider instead of showing a cost.
        assertEquals("Sami Saleh", text(done, R.id.sp));
    }

    @Test
    public void clientFinishNeedsCostRatingTextAndStars() {
        // Opening Client_Track_Order directly needs the order number and the provider id as
        // extras, the same pair clientFinishes passes.
        Activity finish = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Client_Track_Order.class)
                .putExtra("orderNum", "1001").putExtra("spidfinal", sp));
        Screens.click(finish, R.id.finish_service);
        assertEquals(finish.getString(R.string.error_field_required_cost_finish), error(finish, R.id.cost));
        // The rating-text error sits on the TextInputLayout rather than on the EditText, and
        // missing stars are reported through a snackbar.
        assertEquals(finish.getString(R.string.error_field_rating_text),
                ((TextInputLayout) finish.findViewById(R.id.rating_text_til)).getError().toString());
        assertEquals(finish.getString(R.string.error_field_rating_percent), Screens.snackbar(finish));
        Screens.type(finish, R.id.cost, "150");
        Screens.type(finish, R.id.rating_text, "Quick and clean");
        Screens.click(finish, R.id.finish_service);
        // With cost and text filled but the stars still 0, the snackbar error remains and nothing
        // is written: both status fields stay "1".
        assertEquals(finish.getString(R.string.error_field_rating_percent), Screens.snackbar(finish));
        assertEquals("1", doc("sp_orders", "1001").get("client_order_status"));
        assertEquals("1", doc("orders", "1001").get("orderStatus_pos"));
    }

    @Test
    public void clientFinishedTabShowsFinishedAndCancelledOrdersAndTheRating() {
        // The tab lists the cancelled order 1002 as row 0 and order 1001 as row 1, following the
        // larger last argument given to ProgressTest.accepted (2000 against 1000).
        finished("1001", "4.0");
        ProgressTest.accepted("1002", client, sp, 2000);
        cancelled("1002");
        Activity home = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Client_Main.class));
        Screens.click(home, R.id.navigation_orders_client);
        tab(home, 2);
        String[] status = home.getResources().getStringArray(R.array.order_status);
        View cancelledRow = row(home, Client_Main_MyOrders_Tab_Finished.class, 0);
        assertEquals(status[3], text(cancelledRow, R.id.orderstatus));
        // A cancelled row hides l1, and its details screen hides show_eval, so a cancelled order
        // offers no rating.
        assertEquals(View.GONE, cancelledRow.findViewById(R.id.l1).getVisibility());
        View done = row(home, Client_Main_MyOrders_Tab_Finished.class, 1);
        assertEquals(status[2], text(done, R.id.orderstatus));
        assertEquals("150", text(done, R.id.cost));
        // evalaction here and show_eval on the details screen both open Show_Order_Rating with the
        // text and stars that finished() wrote.
        done.findViewById(R.id.evalaction).performClick();
        assertRating(Screens.next(home), "Quick and clean", 4);

        done.findViewById(R.id.orderdetails).performClick();
        Activity details = Screens.next(home);
        assertEquals(ClientOrderDetailsFinish.class, details.getClass());
        assertEquals(status[2], Screens.text(details, R.id.orderstatus));
        assertEquals("Fix the split unit", Screens.text(details, R.id.text_desc_value));
        Screens.click(details, R.id.show_eval);
        assertRating(Screens.next(details), "Quick and clean", 4);
        cancelledRow.findViewById(R.id.orderdetails).performClick();
        assertEquals(View.GONE, Screens.next(home).findViewById(R.id.show_eval).getVisibility());
    }

    @Test
    public void providerFinishedTabRatingsAndAverage() {
        // Three orders are seeded: 1001 rated "4.0", 1003 rated "5.0" and 1002 cancelled. Rows
        // come as 1003, 1002, 1001, descending by the last argument given to
        // ProgressTest.accepted.
        finished("1001", "4.0");
        ProgressTest.accepted("1003", client, sp, 3000);
        finished("1003", "5.0");
        ProgressTest.accepted("1002", client, sp, 2000);
        cancelled("1002");
        Activity home = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ServiceProvider_Main.class));
        tab(home, 2);
        String[] status = home.getResources().getStringArray(R.array.order_status);
        assertEquals(status[2], text(row(home, OrdersTab_Finished.class, 0), R.id.orderstatus));
        assertEquals(status[3], text(row(home, OrdersTab_Finished.class, 1), R.id.orderstatus));
        View done = row(home, OrdersTab_Finished.class, 2);
        assertEquals("1001", text(done, R.id.ordernum));
        done.findViewById(R.id.eval).performClick();
        assertRating(Screens.next(home), "Quick and clean", 4);
        done.findViewById(R.id.orderdetails).performClick();
        Activity details = Screens.next(home);
        assertEquals(SPOrderDetailsFinish.class, details.getClass());
        // The provider's details screen shows the client's phone from the seeded client.
        assertEquals("55598765", Screens.text(details, R.id.text_pone_value));
        Screens.click(details, R.id.show_eval);
        assertRating(Screens.next(details), "Quick and clean", 4);

        Screens.click(details, R.id.show_offer);
        Activity offer = Screens.next(details);
        // The provider's rating is the average over his rated orders: (4.0 + 5.0) / 2 = 4.5.
        // ratingnum reads "2" and the list holds two entries, so the cancelled order is not
        // counted.
        assertEquals(4.5f, ((RatingBar) offer.findViewById(R.id.rating)).getRating(), 0.01f);
        Screens.click(offer, R.id.eval);
        Activity ratings = Screens.next(offer);
        assertEquals("2", Screens.text(ratings, R.id.ratingnum));
        assertEquals(4.5f, ((RatingBar) ratings.findViewById(R.id.rating)).getRating(), 0.01f);
        assertEquals("Sami Saleh", Screens.text(ratings, R.id.spname));
        android.widget.ListView list = ratings.findViewById(R.id.lvMain);
        assertEquals(2, list.getAdapter().getCount());
        // Both rated orders carry the same text, so this checks only that the text reaches the
        // row, not which order is listed first.
        assertEquals("Quick and clean", text(list.getAdapter().getView(0, null, list), R.id.eval_text));
    }

    /** The client finishes through Client_Track_Order, as the in-progress row's finish button opens it. */
    private void clientFinishes(String cost, String text, float stars) {
        Activity finish = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Client_Track_Order.class)
                .putExtra("orderNum", "1001").putExtra("spidfinal", sp));
        Screens.type(finish, R.id.cost, cost);
        Screens.type(finish, R.id.rating_text, text);
        ((RatingBar) finish.findViewById(R.id.rating)).setRating(stars);
        Screens.click(finish, R.id.finish_service);
        // Closes by confirming the service_finished alert, the same last step that
        // clientFinishesAndRates checks through the UI.
        alert(R.string.service_finished);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** What the client's finish (Client_Track_Order) and the provider's final cost write. */
    static void finished(String n, String stars) {
        update("orders", n, "orderStatus_pos", "2");
        // The provider-side fields are filled as well, so the order looks settled from both sides;
        // stars is the only value the callers vary.
        update("sp_orders", n, "client_order_status", "2", "orderStatus", "2", "client_cost", "150",
                "client_eval_text_for_Sp", "Quick and clean", "client_eval_percent_for_Sp", stars,
                "sp_service_finish_date_time", new Date(5000), "sp_call", "0", "sp_answer", "0",
                "sp_time", "10:00:00", "sp_date", "2024-05-01", "sp_order_status", "2", "sp_cost", "150");
    }

    /** What the client's cancel writes. */
    private static void cancelled(String n) {
        update("orders", n, "orderStatus_pos", "3");
        // "3" in all four status fields matches entry 3 of R.array.order_status, which the
        // finished tabs show for cancelled rows.
        update("sp_orders", n, "sp_order_status", "3", "client_order_status", "3", "orderStatus", "3",
                "cancel_user", "client", "cancel_reason", "0");
    }

    private static void update(String collection, String id, String field, Object value, Object... more) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // field and value form the first pair, and more holds further name/value pairs in turn, as
        // WriteBatch.update takes them. It is an update, not a set, so the document must already
        // exist; that is why callers seed with ProgressTest.accepted first.
        db.batch().update(db.collection(collection).document(id), field, value, more).commit();
        Screens.idle();
    }

    private Intent trackIntent() {
        // The provider screen takes the client's id as "clientidfinal", mirroring "spidfinal" on
        // the client side.
        return new Intent(RuntimeEnvironment.getApplication(), ServiceProvider_Track_Order.class)
                .putExtra("orderNum", "1001").putExtra("clientidfinal", client);
    }

    private static void assertRating(Activity rating, String text, float stars) {
        assertEquals(Show_Order_Rating.class, rating.getClass());
        assertEquals(text, Screens.text(rating, R.id.et_rating_text));
        // Stars are compared within 0.01 because RatingBar returns a float.
        assertEquals(stars, ((RatingBar) rating.findViewById(R.id.rating)).getRating(), 0.01f);
    }

    /** Only the question block of the current step shows. */
    private static void assertStep(Activity track, int block) {
        // All five blocks are checked, so a step that leaves an earlier block visible fails as
        // surely as one that hides the current block.
        for (int id : new int[] {R.id.ques1_call, R.id.ques2_answer, R.id.ques3_time, R.id.ques4_complete, R.id.ques5_cost}) {
            assertEquals(id == block, track.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    /** The timeline's steps as shown: "text / question" for a step done, the question alone for the current and those to come. */
    private static String timeline(Activity track) {
        RecyclerView list = track.findViewById(R.id.recyclerView);
        ServiceProvider_TimeLineAdapter adapter = (ServiceProvider_TimeLineAdapter) list.getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each item is created and bound by calling the adapter directly instead of reading
            // laid-out children, so items the RecyclerView has not laid out still count. An item
            // reads, for example, "yes / call question" once done.
            ServiceProvider_TimeLineViewHolder h = adapter.onCreateViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(h, i);
            shown.append(i == 0 ? "" : "|").append(h.mMessage.getText());
            if (h.mDate.getVisibility() == View.VISIBLE) shown.append(" / ").append(h.mDate.getText());
        }
        return shown.toString();
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        // Returns null when no error is set, so an expected message then fails as a plain mismatch
        // rather than with a NullPointerException.
        return e == null ? null : e.toString();
    }
}
