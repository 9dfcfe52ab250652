/*
 * Exercises every row of the More list for providers and clients, and the ad banner, by going the
 * real route: launch, a language pick on a first run, login with an account made by account(),
 * then the More tab. Each row test clicks one list position through row() and checks the started
 * intent, the next activity, a Firestore field or the sign-in state. The shared uid field is
 * written by account() and read by the rating and logout asserts, so an account must exist first.
 * Providers sign in on the default FirebaseAuth and clients on the one bound to the "secondary"
 * FirebaseApp.
 */
package com.prinobex.syanh.syanhbaytak;

import static com.prinobex.syanh.syanhbaytak.Screens.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The More screens: the provider's (MoreFragment) and the client's (Client_Main_More). */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    /**
     * Id of the last account made by account(); in the banner test that is the client's, since its
     * account is made second.
     */
    private String uid;

    @Before
    public void reset() {
        // App's static fields outlive a test, so each test sets them back to 0.
        App.frag_client = 0;
        App.frag_sp = 0;
    }

    // ---- provider ----

    @Test
    public void providerRatingOpensHisOwnRatings() {
        Activity main = providerMore();
        // Position 0 opens the rating screen for the provider who is signed in: its "spId" extra
        // equals uid, and the name shown is the email part before '@', as account() stores it.
        row(main, 0);
        Activity sp = Screens.next(main);
        assertEquals(SP.class, sp.getClass());
        assertEquals(uid, sp.getIntent().getStringExtra("spId"));
        assertEquals("sami", Screens.text(sp, R.id.spname));
    }

    @Test
    public void providerLanguageRestartsInTheChosenLanguage() {
        Activity main = providerMore();
        row(main, 1);
        pick(0); // العربية
        assertRestartedIn(main, "ar");
    }

    @Test
    public void providerCallUsDialsTheProviderPhone() {
        Activity main = providerMore();
        row(main, 2);
        // The call row starts an ACTION_DIAL intent with a tel: URI, read here from the activity's
        // started-intent queue.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0097444001002"), dial.getData());
    }

    @Test
    public void providerMailUsWritesToTheProviderAddressWhenAMailAppExists() {
        Activity main = providerMore();
        row(main, 3);
        // Without any app for mailto: the row starts nothing; after mailApp() registers one, the
        // same row starts ACTION_SENDTO.
        assertNull(shadowOf(main).getNextStartedActivity());
        mailApp();
        row(main, 3);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:providers@example.com"), mail.getData());
    }

    @Test
    public void providerAboutOpensTheProviderAboutScreen() {
        Activity main = providerMore();
        row(main, 4);
        assertEquals(ServiceProvider_AboutUS.class, Screens.next(main).getClass());
    }

    @Test
    public void providerLogoutClearsTokenSignsOutAndLoginAsksAgain() {
        Activity main = providerMore();
        row(main, 5);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // passOn is used rather than Screens.next because the logout passes on only after its
        // token wait. Afterwards the token is "no" and no user is signed in.
        Activity start = passOn(main);
        assertEquals("no", field("users", uid, "token"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(ChooseAppModeActivity.class, start.getClass());
        Screens.click(start, R.id.but_provider);
        Activity login = Screens.next(start);
        assertEquals(ServiceProvider_Login.class, login.getClass());
        // The login screen stays open instead of finishing, so the login is asked for again.
        assertFalse(login.isFinishing());
    }

    /** "No", or "yes" while offline (error_network), leaves the provider signed in on the More screen. */
    @Test
    public void providerLogoutDeclinedOrOfflineKeepsHimSignedIn() {
        Activity main = providerMore();
        row(main, 5);
        // Two tries on one screen: the negative answer first, then the positive answer with the
        // network off.
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
        Screens.network(false);
        row(main, 5);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // The offline try shows error_network as a toast; the user stays signed in, the screen
        // stays and no activity starts.
        assertEquals(main.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ---- client ----

    @Test
    public void clientLanguageRestartsInTheChosenLanguage() {
        // Client rows sit one position lower than the provider's because there is no rating row:
        // language 0, call 1, mail 2, about 3, logout 4.
        Activity main = clientMore();
        row(main, 0);
        ((custom_dialog_lang) Screens.dialog()).but_ar.performClick();
        Screens.idle();
        assertRestartedIn(main, "ar");
    }

    @Test
    public void clientCallUsDialsTheClientPhone() {
        Activity main = clientMore();
        row(main, 1);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0097444001001"), dial.getData());
    }

    @Test
    public void clientMailUsWritesToTheClientAddress() {
        Activity main = clientMore();
        mailApp();
        row(main, 2);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:clients@example.com"), mail.getData());
    }

    @Test
    public void clientAboutOpensTheAboutScreen() {
        Activity main = clientMore();
        row(main, 3);
        assertEquals(AboutUS_Gen.class, Screens.next(main).getClass());
    }

    @Test
    public void clientLogoutClearsTokenSignsOutAndLoginAsksAgain() {
        Activity main = clientMore();
        row(main, 4);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // The client's token lives in "clients_users", and the sign-out is checked on
        // clientAuth(), not on the default instance.
        assertEquals("no", field("clients_users", uid, "token"));
        assertNull(clientAuth().getCurrentUser());
        Activity start = Screens.next(main);
        assertEquals(ChooseAppModeActivity.class, start.getClass());
        Screens.click(start, R.id.but_client);
        Activity login = Screens.next(start);
        assertEquals(Client_Login.class, login.getClass());
        assertFalse(login.isFinishing());
    }

    // ---- banner ----

    /** As on the start screen: the banner shows, its close label waits for a loaded ad, close hides both until the next start. */
    @Test
    public void bannerBehavesAsOnTheStartScreen() {
        // account() leaves each user signed in on his own FirebaseAuth, so both main screens are
        // built directly with no login.
        account(FirebaseAuth.getInstance(), "users", "sami@example.com");
        account(clientAuth(), "clients_users", "mona@example.com");
        banner(Robolectric.buildActivity(ServiceProvider_Main.class).setup(), R.id.navigation_more_sp);
        banner(Robolectric.buildActivity(Client_Main.class).setup(), R.id.navigation_more_client);
    }

    private static void banner(ActivityController<? extends Activity> host, int more) {
        Screens.idle();
        Activity main = host.get();
        Screens.click(main, more);
        View ad = main.findViewById(R.id.adView);
        View close = main.findViewById(R.id.close_ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The ad view shows at once, while its close label stays INVISIBLE until an ad has loaded.
        assertEquals(View.INVISIBLE, close.getVisibility());
        close.performClick();
        assertEquals(View.INVISIBLE, ad.getVisibility());
        // Running the activity through pause, stop, restart and resume checks that a closed banner
        // comes back on the next start, with the close label hidden again.
        host.pause().stop().restart().resume();
        Screens.idle();
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.INVISIBLE, close.getVisibility());
    }

    // ---- helpers ----

    /** From the launcher to the start screen, picking English on the first run. */
    private Activity start() {
        Activity a = Screens.launch();
        // A first run lands on ChooseLanguage; picking English there keeps the later text asserts
        // in English.
        if (a instanceof ChooseLanguage) {
            Screens.click(a, R.id.but_en);
            a = Screens.land(a);
        }
        return a;
    }

    /** A registered provider logs in from the start screen and opens More. */
    private Activity providerMore() {
        Activity start = start();
        account(FirebaseAuth.getInstance(), "users", "sami@example.com");
        // account() leaves the user signed in, so signing out here makes the test go through the
        // login form instead of skipping it.
        FirebaseAuth.getInstance().signOut();
        Screens.click(start, R.id.but_provider);
        Activity login = Screens.next(start);
        Screens.type(login, R.id.email, "sami@example.com");
        Screens.type(login, R.id.password, "secret1");
        Screens.click(login, R.id.but_login);
        // Login passes on through the same token wait as logout, hence passOn.
        Activity main = passOn(login);
        assertEquals(ServiceProvider_Main.class, main.getClass());
        Screens.click(main, R.id.navigation_more_sp);
        return main;
    }

    /** A registered client logs in from the start screen and opens More. */
    private Activity clientMore() {
        Activity start = start();
        account(clientAuth(), "clients_users", "mona@example.com");
        clientAuth().signOut();
        Screens.click(start, R.id.but_client);
        Activity login = Screens.next(start);
        Screens.type(login, R.id.email, "mona@example.com");
        Screens.type(login, R.id.password, "secret1");
        Screens.click(login, R.id.but_login);
        Activity main = passOn(login);
        assertEquals(Client_Main.class, main.getClass());
        Screens.click(main, R.id.navigation_more_client);
        return main;
    }

    /**
     * The screen a finishing activity passed on to. Its token wait runs in an AsyncTask on a real thread, which on a
     * loaded machine may not be done when one Screens.idle() finds the main looper quiet.
     */
    private static Activity passOn(Activity a) {
        // Makes up to 500 rounds of Screens.idle() while a is not finishing. Screens.land runs
        // either way, so running out of rounds shows up in its result or in the caller's class
        // check.
        for (int i = 0; i < 500 && !a.isFinishing(); i++) Screens.idle();
        return Screens.land(a);
    }

    private static FirebaseAuth clientAuth() {
        // Clients sign in on the FirebaseApp named "secondary", a separate instance from the
        // providers' default, so signing out on one leaves the other as it was.
        return FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary"));
    }

    /** The account and user document that registration would have made; registration leaves it signed in. */
    private void account(FirebaseAuth auth, String collection, String email) {
        auth.createUserWithEmailAndPassword(email, "secret1");
        Screens.idle();
        // The current user is read right after creation, which relies on the creation having
        // signed the user in once Screens.idle() returns.
        uid = auth.getCurrentUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("userId", uid);
        user.put("userName", email.substring(0, email.indexOf('@')));
        user.put("userPhone", "0097455112233");
        user.put("userEmail", email);
        user.put("token", "");
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.batch().set(db.collection(collection).document(uid), user).commit();
        Screens.idle();
    }


    private static void row(Activity a, int position) {
        ListView list = a.findViewById(R.id.androidlist);
        // The row view is built from the adapter and clicked with its position, so the row does
        // not have to be laid out on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Screens.idle();
    }

    /** Picks an entry of the latest single-choice dialog. */
    private static void pick(int which) {
        // The latest dialog is cast to the androidx AlertDialog to reach its list, so pick() works
        // only when that dialog has a list.
        ListView list = ((AlertDialog) Screens.dialog()).getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        Screens.idle();
    }

    /** The app restarted through MainActivity and came back in the language picked. */
    private static void assertRestartedIn(Activity main, String lang) {
        Activity restart = Screens.next(main);
        assertEquals(MainActivity.class, restart.getClass());
        Activity start = Screens.land(restart);
        assertEquals(ChooseAppModeActivity.class, start.getClass());
        // Both callers pass "ar", a right-to-left language, which is why the layout direction is
        // expected to be RTL along with the locale.
        assertEquals(lang, start.getResources().getConfiguration().locale.getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, start.getResources().getConfiguration().getLayoutDirection());
    }

    /** A mail app that handles mailto:. */
    private static void mailApp() {
        // Registers a component with a SENDTO filter for the mailto scheme in the shadow package
        // manager, so resolving a mailto: intent finds a handler.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(mail);
        pm.addIntentFilterForActivity(mail, filter);
    }
}
