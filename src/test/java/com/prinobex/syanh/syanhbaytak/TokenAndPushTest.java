/*
 * Robolectric tests of token refresh and incoming pushes. signUp makes accounts on two auths: the
 * default app writes to "users" (provider) and the "secondary" app to "clients_users" (client),
 * each document starting with token "no". Asking for a token is expected to leave a started
 * service intent, which runService resolves through the manifest and runs; get then reads the
 * documents back. push builds the message bundle, hands it to the messaging service and returns
 * the intent that the one notification's tap sends, which Screens.open then opens.
 */
package com.prinobex.syanh.syanhbaytak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Token refresh (FirebaseIDService) and incoming pushes (MyFirebaseMessagingService). */
@RunWith(RobolectricTestRunner.class)
public class TokenAndPushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Before
    public void reset() {
        // These are static fields of App, so values left by an earlier test in the same JVM would
        // carry over; each test starts them at 0.
        App.frag_client = 0;
        App.frag_sp = 0;
    }

    @Test
    public void newTokenIsWrittenForTheSignedInProviderAndClient() {
        String sp = signUp(FirebaseAuth.getInstance(), "users");
        String client = signUp(FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary")), "clients_users");

        String token = FirebaseInstanceId.getInstance().getToken();
        // Both accounts are signed in, so both documents must end up with the new token.
        runService(shadowOf(app).getNextStartedService());

        assertEquals(token, get("users", sp).get("token"));
        assertEquals(token, get("clients_users", client).get("token"));
    }

    @Test
    public void tokenRefreshSkipsSignedOutUsersAndWaitsForTheNetwork() {
        FirebaseAuth spAuth = FirebaseAuth.getInstance();
        String sp = signUp(spAuth, "users");
        // A signed-out provider must keep token "no" through the refresh.
        spAuth.signOut();
        String client = signUp(FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary")), "clients_users");
        String token = FirebaseInstanceId.getInstance().getToken();
        // The same token event is run twice: first offline, then online.
        Intent event = shadowOf(app).getNextStartedService();

        Screens.network(false);
        runService(event);
        // Offline the service must not write anything; the client's token stays "no" until the
        // second run.
        assertEquals("no", get("clients_users", client).get("token"));

        Screens.network(true);
        runService(event);
        assertEquals(token, get("clients_users", client).get("token"));
        assertEquals("no", get("users", sp).get("token"));
    }

    @Test
    public void pushesShowNotificationsThatOpenTheirScreens() {
        signUp(FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary")), "clients_users");
        Intent offer = push("type", "newoffer", "title", "New offer", "text", "An offer for your order",
                "order_num", "1001", "order_time", "Tue Jan 02 10:00:00 GMT 2024",
                "serviceName_en", "Cleaning", "serviceName_ar", "تنظيف");
        // The tap intent carries order_num and order_time as extras for the offers screen.
        assertEquals("1001", offer.getStringExtra("order_num"));
        assertEquals("Tue Jan 02 10:00:00 GMT 2024", offer.getStringExtra("order_time"));
        Activity offers = Screens.open(offer);
        assertEquals(Client_Main_MyOrders_Tab_New_ShowOffers.class, offers.getClass());
        assertFalse(offers.isFinishing());
        offers.onBackPressed();
        // Back from the offers screen has to open Client_Main.
        assertEquals(Client_Main.class, Screens.next(offers).getClass());

        Activity orders = Screens.open(push("type", "spcancelorder", "title", "Order cancelled",
                "text", "The provider cancelled", "order_num", "1001"));
        assertEquals(Client_Main.class, orders.getClass());
        // An spcancelorder push opens Client_Main on page index 2 of its ViewPager.
        assertEquals(2, ((ViewPager) orders.findViewById(R.id.viewpager)).getCurrentItem());

        // With a provider also signed in on the default auth, these three types must open
        // ServiceProvider_Main.
        signUp(FirebaseAuth.getInstance(), "users");
        for (String type : new String[] {"acceptoffer", "clientcancelorder", "finishservice"}) {
            Activity home = Screens.open(push("type", type, "title", type, "text", type, "order_num", "1001"));
            assertEquals(ServiceProvider_Main.class, home.getClass());
        }
    }

    /** Hands FCM's message (the sender's data beside FCM's own keys) to the service the manifest names for it,
     *  checks the one notification it shows, and returns the intent its tap sends. */
    private Intent push(String... data) {
        Bundle bundle = new Bundle();
        // FCM's own keys sit in the same bundle as the sender's data, as in a real message.
        bundle.putString("from", "1234567890");
        bundle.putString("google.message_id", "0:1");
        // The varargs are key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so the count below sees only this push's.
        nm.cancelAll();
        // setPackage limits service resolution to this app.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ((FirebaseMessagingService) Robolectric.buildService(serviceFor(event), event).create().get())
                .onMessageReceived(new RemoteMessage(bundle));
        Screens.idle();

        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(bundle.getString("title"), shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals(bundle.getString("text"), shadowOf(shown.get(0)).getContentText().toString());
        // The notification's PendingIntent shadow keeps the intent it wraps.
        return shadowOf(shown.get(0).contentIntent).getSavedIntent();
    }

    /** Runs the service the manifest names for the intent, as the system does with a started service. */
    private static void runService(Intent intent) {
        // startCommand(0, 1) sends onStartCommand no flags and start id 1.
        Robolectric.buildService(serviceFor(intent), intent).create().startCommand(0, 1);
        Screens.idle();
    }

    private static Class<? extends Service> serviceFor(Intent intent) {
        // resolveService gives null when no service matches, so a missing manifest entry fails
        // here with a NullPointerException.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An account signed in through the given auth, with its user document (token "no", as after a log-out). */
    private String signUp(FirebaseAuth auth, String collection) {
        auth.createUserWithEmailAndPassword(collection + "@example.com", "secret1");
        Screens.idle();
        String uid = auth.getCurrentUser().getUid();
        HashMap<String, Object> user = new HashMap<>();
        user.put("userId", uid);
        user.put("token", "no");
        // set replaces the whole document, so any earlier token is reset to "no".
        db.batch().set(db.collection(collection).document(uid), user).commit();
        Screens.idle();
        return uid;
    }

    private DocumentSnapshot get(String collection, String id) {
        com.google.android.gms.tasks.Task<DocumentSnapshot> task = db.collection(collection).document(id).get();
        Screens.idle();
        // getResult throws if the task has not completed by now.
        return task.getResult();
    }
}
