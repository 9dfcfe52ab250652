/*
 * Drives the provider's account screens under Robolectric and checks what reaches the screen and
 * the users, user_services and user_regions collections in Firestore. Each test takes one action
 * on a screen, then uses Screens.next to get the activity that action started. The private helpers
 * set up state: account writes a signed-out users document, tokenTo overwrites one field, and pick
 * runs a choose screen. Robolectric does not route activity results, so pick hands the choose
 * screen's result back to the register screen itself.
 */
package com.prinobex.syanh.syanhbaytak;

import static com.prinobex.syanh.syanhbaytak.Screens.docs;
import static com.prinobex.syanh.syanhbaytak.Screens.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's account: register with regions and services, log in, reset the password. */
@RunWith(RobolectricTestRunner.class)
public class ProviderAccountTest {

    /**
     * Static fields on App can outlive a single test in the same sandbox, so both are zeroed
     * before each test and every test starts from the same values.
     */
    @Before
    public void setUp() {
        App.frag_sp = 0;
        App.frag_client = 0;
    }

    @Test
    public void registerWithPickedRegionsAndServicesOpensProviderHome() {
        // Register is reached through the launcher, the language choice and the provider's login,
        // as a user would reach it.
        Activity login = providerLogin();
        Screens.click(login, R.id.lb_new_acount);
        Activity register = Screens.next(login);

        // Row 3 of the regions list is the one that the asserts below and at the end see as "Doha"
        // on screen and "doha" in user_regions.
        pick(register, R.id.regions, 3);     // doha
        assertEquals("Doha", Screens.text(register, R.id.regions));
        Screens.click(register, R.id.regions);  // the choose screen ticks the earlier pick
        Activity again = Screens.next(register);
        // Row 3 ticked and row 0 unticked shows that the earlier pick is passed back in, not that
        // every row comes up ticked.
        assertTrue(((CheckBox) row(again, 3).findViewById(R.id.cbBox)).isChecked());
        assertFalse(((CheckBox) row(again, 0).findViewById(R.id.cbBox)).isChecked());
        // The reopened chooser closes without saving, so the register screen keeps the pick from
        // before.
        again.finish();
        pick(register, R.id.services, 0);    // ac
        assertEquals("Air conditioning", Screens.text(register, R.id.services));

        Screens.type(register, R.id.full_name, "Ali Hassan");
        Screens.type(register, R.id.phone, "55123456");
        Screens.type(register, R.id.email, "ali@mail.qa-net1.com");
        Screens.type(register, R.id.password, "secret1");
        Screens.click(register, R.id.radio_male);
        Screens.click(register, R.id.but_sign_up);

        assertEquals(ServiceProvider_Main.class, Screens.next(register).getClass());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DocumentSnapshot user = docs(db().collection("users").whereEqualTo("userId", uid)).get(0);
        assertEquals("Ali Hassan", user.get("userName"));
        // The typed 55123456 is stored with 00974 in front of it, and the phone-login and
        // taken-phone tests depend on that stored form.
        assertEquals("0097455123456", user.get("userPhone"));
        assertEquals("ali@mail.qa-net1.com", user.get("userEmail"));
        // The token saved at sign-up must equal the device's current FirebaseInstanceId token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.get("token"));
        // Exactly one service document and one region document carry this uid, because pick ticked
        // one row on each chooser.
        List<DocumentSnapshot> services = docs(db().collection("user_services").whereEqualTo("user_service_userId", uid));
        assertEquals(1, services.size());
        assertEquals("ac", services.get(0).get("user_service_serviceId"));
        List<DocumentSnapshot> regions = docs(db().collection("user_regions").whereEqualTo("user_region_userId", uid));
        assertEquals(1, regions.size());
        assertEquals("doha", regions.get(0).get("user_region_regionId"));
    }

    @Test
    public void chooseScreensRefuseAnEmptyPick() {
        // The register screen is opened straight from an intent, which skips the launcher and the
        // login.
        Activity register = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ServiceProvider_Register.class));
        Screens.click(register, R.id.regions);
        Activity regions = Screens.next(register);
        // Save is pressed with no row ticked.
        Screens.click(regions, R.id.save_regions);
        assertEquals("Please select a region", Screens.snackbar(regions));
        // The chooser is not finishing, so it stays open for a pick.
        assertFalse(regions.isFinishing());
        // The register screen is still the caller, so its next screen is now the services chooser.
        Screens.click(register, R.id.services);
        Activity services = Screens.next(register);
        Screens.click(services, R.id.save_services);
        assertEquals("Please select at least one service", Screens.snackbar(services));
        assertFalse(services.isFinishing());
    }

    @Test
    public void registerRefusesMissingAndBadFields() {
        Activity register = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ServiceProvider_Register.class));
        // Sign-up with an empty form sets every field's error at the same time.
        Screens.click(register, R.id.but_sign_up);
        assertEquals("Please select regions", error(register, R.id.reg_til));
        assertEquals("Please select services", error(register, R.id.ser_til));
        assertEquals("Name is required", error(register, R.id.fn_til));
        assertEquals("Phone number is required", error(register, R.id.ph_til));
        assertEquals("This field is required", error(register, R.id.em_til));
        assertEquals("Password is required", error(register, R.id.pas_til));

        pick(register, R.id.regions, 3);
        pick(register, R.id.services, 0);
        // Each value is refused on its own terms: a digit in the name, seven digits against the
        // eight of the accepted 55123456, an e-mail with no dotted domain, and a five-character
        // password.
        Screens.type(register, R.id.full_name, "Ali 7");
        Screens.type(register, R.id.phone, "5512345");
        Screens.type(register, R.id.email, "ali@example");
        Screens.type(register, R.id.password, "12345");
        Screens.click(register, R.id.but_sign_up);
        // With picks made, the region and service errors are cleared on the next try.
        assertNull(error(register, R.id.reg_til));
        assertNull(error(register, R.id.ser_til));
        assertEquals("Invalid name", error(register, R.id.fn_til));
        assertEquals("Invalid phone number", error(register, R.id.ph_til));
        assertEquals("Invalid email address", error(register, R.id.em_til));
        assertEquals("Password must be at least 6 characters", error(register, R.id.pas_til));
        // No signed-in user shows that neither attempt created an account.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void registerRefusesTakenEmailOrPhoneAndNoNetwork() {
        // users/u1 is seeded directly with the e-mail and the stored-form phone that the form will
        // reuse.
        Map<String, Object> taken = new HashMap<>();
        taken.put("userId", "u1");
        taken.put("userEmail", "ali@mail.qa-net1.com");
        taken.put("userPhone", "0097455123456");
        db().batch().set(db().collection("users").document("u1"), taken).commit();
        // Pending work runs so the committed batch is in place before the register screen checks
        // for duplicates.
        Screens.idle();
        Activity register = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ServiceProvider_Register.class));
        pick(register, R.id.regions, 3);
        pick(register, R.id.services, 0);
        Screens.type(register, R.id.full_name, "Ali Hassan");
        // The phone differs from u1's, so only the e-mail clashes on this try.
        Screens.type(register, R.id.phone, "55999999");
        Screens.type(register, R.id.email, "ali@mail.qa-net1.com");
        Screens.type(register, R.id.password, "secret1");
        Screens.click(register, R.id.but_sign_up);
        assertEquals("Email is already registered", error(register, R.id.em_til));

        // The phone is typed in its stored 00974 form with a new e-mail, so only the phone
        // clashes, and the null e-mail error shows the earlier error is cleared.
        Screens.type(register, R.id.phone, "0097455123456");
        Screens.type(register, R.id.email, "other@example.com");
        Screens.click(register, R.id.but_sign_up);
        assertNull(error(register, R.id.em_til));
        assertEquals("Phone number is already registered", error(register, R.id.ph_til));

        Screens.type(register, R.id.phone, "55999999");
        // Every field is free now and only the network is off, so the snackbar is the only refusal
        // left.
        Screens.network(false);
        Screens.click(register, R.id.but_sign_up);
        assertEquals("No internet connection", Screens.snackbar(register));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // No next screen was started: the provider stays on register.
        assertNull(Screens.next(register));
    }

    @Test
    public void loginByEmailAndByPhoneWritesTokenAndASignedInProviderSkipsIt() {
        // account leaves the provider signed out, so the login below has to sign in.
        String uid = account("ali@mail.qa-net1.com", "0097455123456", "secret1");
        Activity login = providerLogin();
        Screens.type(login, R.id.email, "ali@mail.qa-net1.com");
        Screens.type(login, R.id.password, "secret1");
        Screens.click(login, R.id.but_login);
        assertEquals(ServiceProvider_Main.class, Screens.next(login).getClass());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user(uid).get("token"));

        FirebaseAuth.getInstance().signOut();
        // The token is reset to "no" so the next assert proves the phone login writes the token
        // again, rather than finding the value left by the e-mail login.
        tokenTo(uid, "no");
        login = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ServiceProvider_Login.class));
        // The e-mail field takes the eight-digit phone, while the account holds it as
        // 0097455123456.
        Screens.type(login, R.id.email, "55123456");
        Screens.type(login, R.id.password, "secret1");
        Screens.click(login, R.id.but_login);
        assertEquals(ServiceProvider_Main.class, Screens.next(login).getClass());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user(uid).get("token"));

        // The provider is still signed in from the phone login, so on the relaunch the provider
        // button lands on ServiceProvider_Main instead of the login.
        Activity mode = Screens.land(Screens.launch());
        Screens.click(mode, R.id.but_provider);
        assertEquals(ServiceProvider_Main.class, Screens.land(Screens.next(mode)).getClass());
    }

    @Test
    public void resetPasswordByEmailAndByPhoneSendsAndCloses() {
        account("ali@mail.qa-net1.com", "0097455123456", "secret1");
        Activity login = providerLogin();
        // One login screen serves both passes, and each pass opens a new forgot screen and enters
        // either the e-mail or the local phone.
        for (String entry : new String[] {"ali@mail.qa-net1.com", "55123456"}) {
            Screens.click(login, R.id.lb_forgot_pass);
            Activity forgot = Screens.next(login);
            Screens.type(forgot, R.id.email, entry);
            Screens.click(forgot, R.id.but_forgot_password);
            // The dialog text is the same whether an e-mail or a phone was entered.
            assertEquals("A password reset link was sent to your email",
                    ((TextView) Screens.dialog().findViewById(android.R.id.message)).getText().toString());
            // The positive button closes the forgot screen, which lets the next pass start again
            // from the login.
            Screens.answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(forgot.isFinishing());
        }
    }

    /** An account as registration leaves it (signed out): users/{uid} with the e-mail and phone. */
    private static String account(String email, String phone, String password) {
        // Creating the user also signs it in, so the uid can be read from the current user and
        // then signed out; Screens.idle lets the create task finish first.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        Screens.idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();
        Map<String, Object> user = new HashMap<>();
        user.put("userId", uid);
        user.put("userName", "Ali Hassan");
        user.put("userPhone", phone);
        user.put("userEmail", email);
        // The token starts as "no", so finding the device token here later proves that login wrote
        // it.
        user.put("token", "no");
        db().batch().set(db().collection("users").document(uid), user).commit();
        Screens.idle();
        return uid;
    }

    /**
     * Only the token field changes, and idling makes the next read see the new value.
     */
    private static void tokenTo(String uid, String token) {
        db().batch().update(db().collection("users").document(uid), "token", token).commit();
        Screens.idle();
    }

    /**
     * Returns the first users document with this userId and throws IndexOutOfBoundsException when
     * there is none.
     */
    private static DocumentSnapshot user(String uid) {
        return docs(db().collection("users").whereEqualTo("userId", uid)).get(0);
    }


    /** Opens the app from the launcher in English and goes to the provider's login. */
    private static Activity providerLogin() {
        Activity a = Screens.launch();
        Screens.click(a, R.id.but_en);
        a = Screens.land(a);
        Screens.click(a, R.id.but_provider);
        // The provider button on the language-set landing screen starts the provider's login.
        return Screens.next(a);
    }

    /** Taps the field that opens a choose screen, ticks the rows and saves back to the caller. */
    private static void pick(Activity caller, int field, int... rows) {
        Screens.click(caller, field);
        Activity chooser = Screens.next(caller);
        for (int r : rows) {
            row(chooser, r).performClick();
        }
        // The regions chooser saves with save_regions and any other chooser saves with
        // save_services.
        Screens.click(chooser, chooser instanceof ServiceProvider_Register_Regions_Choose ? R.id.save_regions : R.id.save_services);
        // The chooser's request intent, result code and result data are handed to the caller's
        // onActivityResult, which fills the field's text.
        shadowOf(caller).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Screens.idle();
    }

    private static View row(Activity chooser, int position) {
        ListView list = chooser.findViewById(R.id.lvMain);
        // A ListView makes child views only during layout, so a fixed 480 by 1600 pass lays the
        // rows out from the top, and the child index equals the list position for rows that fit;
        // getChildAt returns null past the last row laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    private static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

}
