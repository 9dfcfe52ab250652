/*
 * Drives the client's order request end to end under Robolectric, one screen at a time: the
 * service grid and its start dialog, then the region list, a tap on the map, sub-services, a
 * description, a preferred time and the confirmation screen. After confirming, the test reads
 * Firestore for the order and its sub-service documents and looks for the new row in the orders
 * tab. The helpers find rows through each list's adapter, send synthetic touches to the map
 * fragment, and call Screens.idle before reading a Firestore task, so queued work and callbacks
 * finish first.
 */
package com.prinobex.syanh.syanhbaytak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import Database.UserTable;

/** The client's order request: from the service grid through the wizard to the new-orders tab. */
@RunWith(RobolectricTestRunner.class)
public class OrderRequestTest {

    @Before
    public void setUp() {
        // Resets the static screen indexes on App and turns the network on before every test, so
        // each test starts on the same tabs whatever ran before it.
        App.frag_client = 0;
        App.frag_sp = 0;
        Screens.network(true);
    }

    @Test
    public void requestOrderFromGridShowsInNewOrdersTab() {
        signInClient();
        Activity main = fromLauncherToClientMain();
        assertEquals(Client_Main.class, main.getClass());

        // Picks the "ac" item from the grid and accepts its dialog, so the region screen receives
        // that service's extras.
        Activity region = startOrder(main, "ac");
        row(region, R.id.lvMain, 3).performClick(); // doha (regions in id order)
        Screens.click(region, R.id.next);
        Activity map = Screens.next(region);
        tapMap(map);
        Screens.click(map, R.id.next);
        Activity sub = Screens.next(map);
        // Two rows are picked here, so the confirmation lists both names and order_subServices
        // later holds two ids.
        row(sub, R.id.lvMain, 0).performClick();
        row(sub, R.id.lvMain, 1).performClick();
        Screens.click(sub, R.id.save_services);
        Activity desc = Screens.next(sub);
        Screens.type(desc, R.id.desc, "Two units in the hall");
        Screens.click(desc, R.id.next);
        Activity time = Screens.next(desc);
        // Position 1 shows up twice further down: as array_times[1] on the confirmation screen and
        // as the string "1" in prefTime_pos.
        pickTime(time, 1);
        Screens.click(time, R.id.next);
        Activity confirm = Screens.next(time);

        assertEquals(Client_FillOrder7_ConfirmOrder2.class, confirm.getClass());
        assertEquals("Air conditioning", Screens.text(confirm, R.id.text_service_value));
        assertEquals("Doha", Screens.text(confirm, R.id.text_region_value));
        assertEquals("AC installation, AC maintenance", Screens.text(confirm, R.id.text_subservice_value));
        assertEquals("Two units in the hall", Screens.text(confirm, R.id.text_desc_value));
        assertEquals(confirm.getResources().getStringArray(R.array.array_times)[1],
                Screens.text(confirm, R.id.text_time_value));
        // The location text comes from the map tap, so the test only checks that it is non-empty
        // and, later, that it matches finalLocation.
        assertTrue(Screens.text(confirm, R.id.text_location_value).length() > 0);

        Screens.click(confirm, R.id.confirm);
        Activity success = Screens.next(confirm);
        assertEquals(Client_FillOrder8_Success.class, success.getClass());
        String orderNum = Screens.text(success, R.id.order_num);

        // No order is seeded, so the single document must be the one this confirmation wrote.
        List<DocumentSnapshot> orders = idleResult(FirebaseFirestore.getInstance().collection("orders").get()).getDocuments();
        assertEquals(1, orders.size());
        DocumentSnapshot order = orders.get(0);
        // The order number on the success screen is both the document id and the orderNum field.
        assertEquals(orderNum, order.getId());
        assertEquals(orderNum, order.get("orderNum"));
        // The client signs in on the "secondary" FirebaseApp, so the expected clientId is read
        // from that app's auth.
        String uid = FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary")).getCurrentUser().getUid();
        assertEquals(uid, order.get("clientId"));
        assertEquals("ac", order.get("serviceId"));
        assertEquals("Air conditioning", order.get("serviceName_en"));
        assertEquals("doha", order.get("regionId"));
        assertEquals("Two units in the hall", order.get("orderDesc"));
        // Both positions are stored as strings, so they are compared with "1" and "0", not with
        // ints.
        assertEquals("1", order.get("prefTime_pos"));
        assertEquals("0", order.get("orderStatus_pos"));
        assertNotNull(order.get("orderTime"));
        // parseDouble throws NumberFormatException on a non-numeric string, which fails the test,
        // so these lines work as assertions that the coordinates are numeric.
        Double.parseDouble((String) order.get("finalLat"));
        Double.parseDouble((String) order.get("finalLng"));
        assertEquals(Screens.text(confirm, R.id.text_location_value), order.get("finalLocation"));
        QuerySnapshot subs = idleResult(FirebaseFirestore.getInstance().collection("order_subServices")
                .whereEqualTo("orderNum", orderNum).get());
        // Collecting the ids into a set makes the check independent of the order in which the
        // query returns them.
        HashSet<Object> ids = new HashSet<>();
        for (DocumentSnapshot d : subs) ids.add(d.get("subServiceId"));
        assertEquals(new HashSet<Object>(Arrays.asList("ac_install", "ac_maintenance")), ids);

        Screens.click(success, R.id.next);
        Activity back = Screens.next(success);
        assertEquals(Client_Main.class, back.getClass());

        // the request tab shown again and left while its admin query is on its way
        FragmentManager fm = ((AppCompatActivity) back).getSupportFragmentManager();
        back.findViewById(R.id.navigation_request_order_client).performClick();
        // Running pending transactions after each click makes the request tab really appear and
        // then get replaced, before its query has come back.
        fm.executePendingTransactions();
        back.findViewById(R.id.navigation_orders_client).performClick();
        fm.executePendingTransactions();
        // Lets the pending queries finish before the list's adapter is read.
        Screens.idle();
        ListView list = newOrdersList(back);
        assertEquals(1, list.getAdapter().getCount());
        View r = list.getAdapter().getView(0, null, list);
        assertEquals(orderNum, ((TextView) r.findViewById(R.id.ordernum)).getText().toString());
        assertEquals("Two units in the hall", ((TextView) r.findViewById(R.id.order_desc)).getText().toString());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void aRegionPickedBelowTheFoldReplacesOneScrolledAway() {
        // With the h300dp qualifier the screen is short, so row 4 starts outside the visible part
        // of the list.
        Activity region = Screens.open(regionIntent());
        row(region, R.id.lvMain, 0).performClick(); // al_khor
        ((ListView) region.findViewById(R.id.lvMain)).setSelection(4);
        Screens.idle();
        row(region, R.id.lvMain, 4).performClick(); // lusail
        Screens.click(region, R.id.next);
        // The later pick wins: the intent to the next step carries only "lusail".
        assertEquals("lusail", shadowOf(region).getNextStartedActivity().getStringExtra("regionID"));
    }

    @Test
    public void eachStepRefusesAMissingChoiceAndUpOrBackStepsBack() {
        // At each step, pressing next with no choice must show that step's snackbar and start
        // nothing, checked by a null result from Screens.next. The valid choice is made only after
        // that check.
        Activity region = Screens.open(regionIntent());
        Screens.click(region, R.id.next);
        assertEquals(region.getString(R.string.error_select_regions), Screens.snackbar(region));
        assertNull(Screens.next(region));
        row(region, R.id.lvMain, 0).performClick();
        Screens.click(region, R.id.next);

        Activity map = Screens.next(region);
        Screens.click(map, R.id.next);
        assertEquals(map.getString(R.string.error_select_location), Screens.snackbar(map));
        assertNull(Screens.next(map));
        tapMap(map);
        Screens.click(map, R.id.next);

        Activity sub = Screens.next(map);
        Screens.click(sub, R.id.save_services);
        assertEquals(sub.getString(R.string.error_select_services), Screens.snackbar(sub));
        assertNull(Screens.next(sub));
        row(sub, R.id.lvMain, 0).performClick();
        Screens.click(sub, R.id.save_services);

        Activity desc = Screens.next(sub);
        Screens.click(desc, R.id.next);
        assertEquals(desc.getString(R.string.error_write_desc), Screens.snackbar(desc));
        assertNull(Screens.next(desc));
        Screens.type(desc, R.id.desc, "Leaking pipe");
        Screens.click(desc, R.id.next);

        Activity time = Screens.next(desc);
        Screens.click(time, R.id.next);
        assertEquals(time.getString(R.string.error_select_time), Screens.snackbar(time));
        assertNull(Screens.next(time));
        pickTime(time, 0);
        Screens.click(time, R.id.next);

        Activity confirm = Screens.next(time);
        // With the network off, confirming must show the network error and write nothing, so the
        // orders collection stays empty.
        Screens.network(false);
        Screens.click(confirm, R.id.confirm);
        assertEquals(confirm.getString(R.string.error_network), Screens.snackbar(confirm));
        assertNull(Screens.next(confirm));
        assertTrue(idleResult(FirebaseFirestore.getInstance().collection("orders").get()).isEmpty());

        // Up and Back, in turn, close each step and open none, leaving the one before it.
        Activity[] steps = {confirm, time, desc, sub, map, region};
        // Even indexes press Up (the home menu item) and odd ones press Back: confirm gets Up,
        // time gets Back, desc gets Up, and so on to region.
        for (int i = 0; i < steps.length; i++) {
            if (i % 2 == 0) {
                shadowOf(steps[i]).clickMenuItem(android.R.id.home);
            } else {
                steps[i].onBackPressed();
            }
            Screens.idle();
            // The step's class name is the assertion message, so a failure names the screen that
            // stayed open.
            assertTrue(steps[i].getClass().getSimpleName(), steps[i].isFinishing());
            assertNull(Screens.next(steps[i]));
            // The step before it (the next entry in the array) has to stay open, so Up and Back
            // each close only one screen.
            if (i + 1 < steps.length) assertFalse(steps[i + 1].isFinishing());
        }
    }

    // --- helpers ---

    /** What the grid's start dialog passes on for a service of the catalogue. */
    private static Intent regionIntent() {
        // The serviceImage extra is an android.resource URI pointing at the app's logo drawable.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Client_FillOrder2_Select_Region.class);
        i.putExtra("serviceId", "plumbing");
        i.putExtra("serviceName_ar", "سباكة");
        i.putExtra("serviceName_en", "Plumbing");
        i.putExtra("serviceImage", "android.resource://com.prinobex.syanh.syanhbaytak/drawable/logo");
        return i;
    }

    private void signInClient() {
        // Creates a client account on the "secondary" app and idles until the task finishes, so
        // getCurrentUser is set when its uid is read.
        FirebaseAuth auth = FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary"));
        auth.createUserWithEmailAndPassword("client@example.com", "secret1");
        Screens.idle();
        String uid = auth.getCurrentUser().getUid();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The profile goes to clients_users/{uid}, and the idle after commit makes it readable
        // before the launcher flow starts.
        db.batch().set(db.collection("clients_users").document(uid),
                new UserTable(uid, "Client One", "0097455001122", "client@example.com", "", "Male", "")).commit();
        Screens.idle();
    }

    /** Launcher → ChooseLanguage (English) → start hub → client → Client_Login passes a signed-in client on. */
    private Activity fromLauncherToClientMain() {
        Activity a = Screens.launch();
        Screens.click(a, R.id.but_en);
        a = Screens.land(Screens.next(a));
        Screens.click(a, R.id.but_client);
        return Screens.land(Screens.next(a));
    }

    private Activity startOrder(Activity main, String serviceId) {
        GridView grid = main.findViewById(R.id.griview);
        // Scans every grid item; if more than one matches serviceId, the last match is kept.
        int pos = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ItemService) grid.getAdapter().getItem(i)).getServiceId().equals(serviceId)) pos = i;
        }
        // Builds that item's view through the adapter and clicks it, then accepts the dialog the
        // click opens with the positive button.
        grid.getAdapter().getView(pos, null, grid).performClick();
        Screens.idle();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        return Screens.next(main);
    }

    private static View row(Activity a, int listId, int pos) {
        // Asks the adapter for a fresh row view (null convertView), so performClick on it only
        // reaches listeners attached to that row view.
        ListView list = a.findViewById(listId);
        return list.getAdapter().getView(pos, null, list);
    }

    private static void tapMap(Activity map) {
        // The touches go to the view of the map fragment inside the activity's support fragment
        // manager.
        View v = ((AppCompatActivity) map).getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point (40, 60) with the same down time, 50 ms apart, make a
        // single tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 60, 0));
        Screens.idle();
    }

    private static void pickTime(Activity time, int pos) {
        ListView list = time.findViewById(R.id.lvMain);
        // Uses performItemClick rather than clicking the row view, so the ListView's own
        // item-click listener receives the position.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        Screens.idle();
    }

    private static ListView newOrdersList(Activity main) {
        // Reaches the orders fragment in fragment_main and asserts its pager is on page 0, the
        // new-orders page.
        Fragment orders = ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        ViewPager pager = orders.getView().findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        Fragment tab = null;
        // Looks through the pager's child fragments and keeps the new-orders tab to read its list.
        for (Fragment f : orders.getChildFragmentManager().getFragments()) {
            if (f instanceof Client_Main_MyOrders_Tab_New) tab = f;
        }
        return tab.getView().findViewById(R.id.lvMain);
    }

    private static QuerySnapshot idleResult(Task<QuerySnapshot> task) {
        // Task.getResult throws IllegalStateException while the task is unfinished, so the idle
        // has to come first.
        Screens.idle();
        return task.getResult();
    }
}
