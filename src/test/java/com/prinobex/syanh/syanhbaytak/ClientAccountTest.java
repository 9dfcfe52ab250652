/*
 * Robolectric tests that drive the client's register, login, password-reset and home screens the
 * way a user would: they type into fields, click views, follow each started screen with next(),
 * and then check error texts, snackbars, Firestore documents and the signed-in Firebase user.
 * Client accounts live on the FirebaseAuth of the "secondary" FirebaseApp. Tests that need an
 * existing account call client() first, which leaves it signed out with a clients_users document.
 * Asynchronous Firebase work is flushed with idle() before its result is read, and the static App
 * fields are reset before every test.
 */
package com.prinobex.syanh.syanhbaytak;

import static com.prinobex.syanh.syanhbaytak.Screens.error;
import static com.prinobex.syanh.syanhbaytak.Screens.doc;
import static com.prinobex.syanh.syanhbaytak.Screens.click;
import static com.prinobex.syanh.syanhbaytak.Screens.idle;
import static com.prinobex.syanh.syanhbaytak.Screens.next;
import static com.prinobex.syanh.syanhbaytak.Screens.snackbar;
import static com.prinobex.syanh.syanhbaytak.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The client's account (register, log in, reset the password) and the client home. */
@RunWith(RobolectricTestRunner.class)
public class ClientAccountTest {

    /**
     * App.frag_client and App.frag_sp are static, so they keep their values from one test to the
     * next in the same process; resetting both to 0 gives each test the same starting point.
     */
    @Before
    public void reset() {
        App.frag_client = 0;
        App.frag_sp = 0;
    }

    @Test
    public void registerFromLauncherOpensClientHome() {
        // Runs the whole path from the launcher, so registration is reached the way a new user
        // reaches it rather than by opening the screen directly.
        Activity login = login();
        click(login, R.id.lb_new_acount);
        Activity register = next(login);
        type(register, R.id.full_name, "Sara Ali");
        type(register, R.id.phone, "55123456");
        type(register, R.id.email, "sara@mail.qa-net1.com");
        type(register, R.id.password, "secret1");
        click(register, R.id.radio_female);
        click(register, R.id.but_sign_up);

        // A successful sign-up leaves the new user signed in on the secondary auth instance, so
        // the uid read next is the key of the clients_users document that registration wrote.
        assertEquals(Client_Main.class, next(register).getClass());
        String uid = auth().getCurrentUser().getUid();
        DocumentSnapshot user = doc("clients_users", uid);
        assertEquals(uid, user.get("userId"));
        assertEquals("Sara Ali", user.get("userName"));
        // The phone is typed as eight local digits, "55123456", and is expected back stored as
        // "0097455123456", so registration adds the prefix before saving.
        assertEquals("0097455123456", user.get("userPhone"));
        assertEquals("sara@mail.qa-net1.com", user.get("userEmail"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.get("token"));
    }

    @Test
    public void registerRefusesEmptyAndMalformedFields() {
        // A blank submit must flag every one of the four TextInputLayouts at once, not stop at the
        // first empty field.
        Activity register = open(Client_Register.class);
        click(register, R.id.but_sign_up);
        assertEquals(string(R.string.error_field_required_name), error(register, R.id.fn_til));
        assertEquals(string(R.string.error_field_required_phone), error(register, R.id.ph_til));
        assertEquals(string(R.string.error_field_required_email), error(register, R.id.em_til));
        assertEquals(string(R.string.error_field_required_pass), error(register, R.id.pas_til));

        // Each of these values is rejected: a seven-digit phone, an e-mail with no dot after the
        // @, and a five-character password. The name "Sara" gets no error check here.
        type(register, R.id.full_name, "Sara");
        type(register, R.id.phone, "5512345");
        type(register, R.id.email, "sara@mail");
        type(register, R.id.password, "12345");
        click(register, R.id.but_sign_up);
        assertEquals(string(R.string.error_invalid_phone), error(register, R.id.ph_til));
        assertEquals(string(R.string.error_invalid_email), error(register, R.id.em_til));
        assertEquals(string(R.string.error_invalid_password), error(register, R.id.pas_til));
        // No Firebase user may exist after refused input, so validation has to run before any
        // account is created.
        assertNull(auth().getCurrentUser());
    }

    @Test
    public void registerRefusesTakenEmailOrPhoneAndNoNetwork() {
        // Seeds a client whose e-mail and phone the form then reuses one at a time, so exactly one
        // of the two error fields is set on each attempt.
        client("sara@mail.qa-net1.com", "0097455123456");
        Activity register = open(Client_Register.class);
        type(register, R.id.full_name, "Sara");
        type(register, R.id.password, "secret1");
        type(register, R.id.email, "sara@mail.qa-net1.com");
        type(register, R.id.phone, "66123456");
        click(register, R.id.but_sign_up);
        assertEquals(string(R.string.error_mail_exist), error(register, R.id.em_til));
        assertNull(error(register, R.id.ph_til));

        type(register, R.id.email, "other@mail.com");
        // The phone is typed already in the stored form "0097455123456", and it still counts as
        // taken.
        type(register, R.id.phone, "0097455123456");
        click(register, R.id.but_sign_up);
        assertEquals(string(R.string.error_phone_exist), error(register, R.id.ph_til));
        assertNull(error(register, R.id.em_til));

        type(register, R.id.phone, "66123456");
        // With every field valid but no network, the attempt ends in a snackbar: no screen is
        // started and no account is created.
        Screens.network(false);
        click(register, R.id.but_sign_up);
        assertEquals(string(R.string.error_network), snackbar(register));
        assertNull(next(register));
        assertNull(auth().getCurrentUser());
    }

    @Test
    public void logInByEmailAndByPhoneWritesTokenAndSkipsLoginAfterwards() {
        String uid = client("sara@mail.qa-net1.com", "0097455123456");
        Activity login = open(Client_Login.class);
        type(login, R.id.email, "sara@mail.qa-net1.com");
        type(login, R.id.password, "secret1");
        click(login, R.id.but_login);
        assertEquals(Client_Main.class, next(login).getClass());
        // client() seeds the token as "old", so this equality shows that logging in overwrote it
        // with the device's current instance-id token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), doc("clients_users", uid).get("token"));

        // Still signed in: the login screen passes straight on.
        login = open(Client_Login.class);
        // Opened while a user is still signed in, the login screen finishes at once and starts
        // Client_Main without any input.
        assertTrue(login.isFinishing());
        assertEquals(Client_Main.class, next(login).getClass());

        auth().signOut();
        login = open(Client_Login.class);
        // The e-mail field also takes a phone number; "55123456" must resolve to the same account
        // that client() stored as "0097455123456".
        type(login, R.id.email, "55123456");
        type(login, R.id.password, "secret1");
        click(login, R.id.but_login);
        assertEquals(Client_Main.class, next(login).getClass());
        assertEquals(uid, auth().getCurrentUser().getUid());
    }

    @Test
    public void logInRefusesEmptyFieldsWrongPasswordUnknownPhoneAndNoNetwork() {
        client("sara@mail.qa-net1.com", "0097455123456");
        Activity login = open(Client_Login.class);
        click(login, R.id.but_login);
        assertEquals(string(R.string.error_field_required_email), error(login, R.id.em_til));
        // The password-required message is read from the layout with the id ph_til on this screen.
        assertEquals(string(R.string.error_field_required_pass), error(login, R.id.ph_til));

        type(login, R.id.email, "sara@mail.qa-net1.com");
        type(login, R.id.password, "wrong12");
        click(login, R.id.but_login);
        // A known e-mail with a wrong password and an unknown phone produce different snackbar
        // messages, so the screen tells the two failures apart.
        assertEquals(string(R.string.error_login_mail), snackbar(login));

        type(login, R.id.email, "66123456");
        type(login, R.id.password, "secret1");
        click(login, R.id.but_login);
        assertEquals(string(R.string.error_login_phone), snackbar(login));

        type(login, R.id.email, "55123456");
        // A known phone with no network must give the network message, with no screen started and
        // no user signed in.
        Screens.network(false);
        click(login, R.id.but_login);
        assertEquals(string(R.string.error_network), snackbar(login));
        assertNull(next(login));
        assertNull(auth().getCurrentUser());
    }

    @Test
    public void resetByEmailAndByPhoneConfirmsAndGoesBack() {
        client("sara@mail.qa-net1.com", "0097455123456");
        // The same reset flow runs once with the e-mail and once with the local phone number, each
        // time from a fresh login screen.
        for (String id : new String[]{"sara@mail.qa-net1.com", "55123456"}) {
            Activity login = open(Client_Login.class);
            click(login, R.id.lb_forgot_pass);
            Activity forgot = next(login);
            type(forgot, R.id.email, id);
            click(forgot, R.id.but_forgot_password);
            assertTrue(Screens.dialog().isShowing());
            assertEquals(string(R.string.rest_sucess_mail),
                    ((TextView) Screens.dialog().findViewById(android.R.id.message)).getText().toString());
            // Pressing the dialog's positive button must both close the reset screen and leave no
            // dialog showing.
            Screens.answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(forgot.isFinishing());
            for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
        }
    }

    @Test
    public void resetRefusesEmptyMalformedAndUnknown() {
        client("sara@mail.qa-net1.com", "0097455123456");
        Activity forgot = open(Client_forgot_password.class);
        // Each row holds an input and the error expected on em_til. The same screen is reused for
        // every row, so type() is relied on to replace the field's previous text.
        String[][] cases = {
                {"", string(R.string.error_field_required_email)},
                {"sara@mail", string(R.string.error_invalid_email)},
                {"5512345", string(R.string.error_invalid_phone)}};
        for (String[] c : cases) {
            type(forgot, R.id.email, c[0]);
            click(forgot, R.id.but_forgot_password);
            assertEquals(c[1], error(forgot, R.id.em_til));
        }

        // Well-formed identifiers with no account behind them give snackbars, not field errors,
        // and the screen stays open.
        type(forgot, R.id.email, "nobody@mail.com");
        click(forgot, R.id.but_forgot_password);
        assertEquals(string(R.string.error_rest_mail), snackbar(forgot));
        type(forgot, R.id.email, "66123456");
        click(forgot, R.id.but_forgot_password);
        assertEquals(string(R.string.error_login_phone), snackbar(forgot));
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void clientHomeShowsServicesSwitchesTabsAndGoesBackToModeChoice() {
        client("sara@mail.qa-net1.com", "0097455123456");
        // The client is signed in and idle() lets sign-in finish before Client_Main opens, so the
        // home screen starts with a current user.
        auth().signInWithEmailAndPassword("sara@mail.qa-net1.com", "secret1");
        idle();
        FragmentActivity home = (FragmentActivity) open(Client_Main.class);
        // With no language preference set, the service grid shows four English names in this
        // order.
        assertEquals("[Air conditioning, Cleaning, Electrical, Plumbing]", grid(home));

        // Each bottom-navigation item swaps the fragment inside fragment_main; shown() reads which
        // class is in it now.
        click(home, R.id.navigation_orders_client);
        assertEquals(Client_Main_MyOrders.class, shown(home));
        click(home, R.id.navigation_more_client);
        assertEquals(Client_Main_More.class, shown(home));
        click(home, R.id.navigation_request_order_client);
        assertEquals(Client_Main_RequestOrder.class, shown(home));
        assertEquals(4, ((GridView) home.findViewById(R.id.griview)).getAdapter().getCount());

        // Back from the client home returns to the screen for choosing the app mode, not to the
        // login screen.
        home.onBackPressed();
        idle();
        assertEquals(ChooseAppModeActivity.class, next(home).getClass());

        // commit() writes the preference at once, so the Client_Main opened on the next line
        // already reads "ar" and shows Arabic service names.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("My_Lang", "ar").commit();
        assertEquals("[تكييف, تنظيف, كهرباء, سباكة]", grid(open(Client_Main.class)));
    }

    /** From the launcher (choosing English) to the client's login screen. */
    private static Activity login() {
        Activity language = Screens.launch();
        click(language, R.id.but_en);
        // The mode screen is passed through Screens.land before its client button is clicked.
        Activity mode = Screens.land(next(language));
        click(mode, R.id.but_client);
        Activity login = next(mode);
        assertEquals(Client_Login.class, login.getClass());
        return login;
    }

    private static Activity open(Class<? extends Activity> cls) {
        return Screens.open(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    private static FirebaseAuth auth() {
        // Client accounts use the FirebaseAuth of the "secondary" app, which is kept apart from
        // the default instance.
        return FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary"));
    }

    /** A client account as registration leaves it (signed out), with password "secret1"; returns its uid. */
    private static String client(String email, String phone) {
        // Creating the user also signs it in, so the uid is read first and the user is then signed
        // out, leaving the state that registration leaves behind.
        auth().createUserWithEmailAndPassword(email, "secret1");
        idle();
        String uid = auth().getCurrentUser().getUid();
        auth().signOut();
        Map<String, Object> user = new HashMap<>();
        user.put("userId", uid);
        user.put("userName", "Sara");
        user.put("userPhone", phone);
        user.put("userEmail", email);
        user.put("token", "old");
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The document is written through a batch and idle() waits for the commit, so tests can
        // query clients_users as soon as this returns.
        db.batch().set(db.collection("clients_users").document(uid), user).commit();
        idle();
        return uid;
    }



    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String grid(Activity home) {
        // Each cell is built with getView(i, null, grid), which inflates it fresh, so cells that
        // are not laid out on screen are read too. Four cells produce "[Air conditioning,
        // Cleaning, Electrical, Plumbing]".
        GridView grid = home.findViewById(R.id.griview);
        StringBuilder names = new StringBuilder("[");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            names.append(i == 0 ? "" : ", ").append(((TextView) cell.findViewById(R.id.textview)).getText());
        }
        return names.append("]").toString();
    }

    private static Class<?> shown(FragmentActivity home) {
        // Returns the class of the fragment currently in fragment_main.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_main).getClass();
    }
}
