/*
 * Robolectric tests of the start flow, each driven through Screens: launch and land follow screens
 * that finish until one stays, click runs the looper until it is quiet, and next opens an activity
 * a screen has started. The saved language lives in the "settings" shared preferences under
 * "My_Lang", so startedIn must write it before launch to reproduce a later start. Each language
 * check compares the client button's text, the layout direction and the arrow drawable at the end
 * of both buttons. A change to strings, RTL handling or the arrow resources therefore shows up
 * here. The banner case calls the AdView's listener by hand instead of waiting on the ad SDK.
 */
package com.prinobex.syanh.syanhbaytak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs of the start: first start and language choice, the start hub, the language menu and the banner ad. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Test
    public void firstStartInEnglishLandsOnModeScreenLeftToRight() {
        Activity choose = Screens.launch();
        assertEquals(ChooseLanguage.class, choose.getClass());
        // The click must finish ChooseLanguage, because land only moves past a screen that is
        // finishing; if it stayed open, land would return it and the next assert would fail.
        Screens.click(choose, R.id.but_en);
        Activity mode = Screens.land(choose);
        assertEquals(ChooseAppModeActivity.class, mode.getClass());
        assertEquals("en", savedLanguage());
        assertEquals("Client", Screens.text(mode, R.id.but_client));
        assertEquals(View.LAYOUT_DIRECTION_LTR, mode.getWindow().getDecorView().getLayoutDirection());
        // arr_ri is the end arrow in left-to-right layouts; assertArabic expects arr_le for
        // right-to-left.
        assertArrow(mode, R.drawable.arr_ri);
    }

    @Test
    public void firstStartInArabicLandsOnModeScreenRightToLeft() {
        Activity choose = Screens.launch();
        Screens.click(choose, R.id.but_ar);
        Activity mode = Screens.land(choose);
        assertEquals(ChooseAppModeActivity.class, mode.getClass());
        assertEquals("ar", savedLanguage());
        assertArabic(mode);
    }

    @Test
    public void laterStartSkipsChooseLanguageInSavedLanguage() {
        // With "ar" already saved, launch has to skip ChooseLanguage and land straight on the mode
        // screen, already right-to-left.
        assertArabic(startedIn("ar"));
    }

    @Test
    public void modeScreenOpensLoginsAndAbout() {
        Activity mode = startedIn("en");
        // Checking right after each click keeps each started intent paired with the click that
        // sent it.
        Screens.click(mode, R.id.but_provider);
        assertEquals(ServiceProvider_Login.class, Screens.next(mode).getClass());
        Screens.click(mode, R.id.but_client);
        assertEquals(Client_Login.class, Screens.next(mode).getClass());

        shadowOf(mode).clickMenuItem(R.id.menu_about);
        Activity about = Screens.next(mode);
        assertEquals(AboutUS_Gen.class, about.getClass());
        // android.R.id.home is the action bar's up button; it must close only the about screen and
        // leave the mode screen running.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
        assertFalse(mode.isFinishing());
    }

    @Test
    public void languageMenuChecksCurrentLanguageAndRestartsInTheOther() {
        Activity mode = startedIn("en");
        // With English saved, item 1 must be checked, and picking item 0 switches to Arabic; so
        // the list holds Arabic at 0 and English at 1.
        mode = pickLanguage(mode, 1, 0);
        assertEquals("ar", savedLanguage());
        assertArabic(mode);

        // The way back: Arabic is now checked at 0, and picking 1 restores English.
        mode = pickLanguage(mode, 0, 1);
        assertEquals("en", savedLanguage());
        assertEquals("Client", Screens.text(mode, R.id.but_client));
        assertEquals(View.LAYOUT_DIRECTION_LTR, mode.getResources().getConfiguration().getLayoutDirection());
        assertArrow(mode, R.drawable.arr_ri);
    }

    @Test
    public void bannerAdFailureKeepsCloseLabelHiddenAndLoadedAdsCloseLabelHidesBanner() {
        Activity mode = startedIn("en");
        AdView ad = mode.findViewById(R.id.adView);
        TextView close = mode.findViewById(R.id.close_ad);
        // The screen starts a banner request as soon as it is created.
        assertTrue(ad.isLoading());
        // The SDK ends a request it can't serve in the listener the screen gave it (after about a minute of looper clock, and
        // only while no request of an earlier test is left pending in this JVM), so the test delivers it.
        ad.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        Screens.idle();
        // After a failure the close label stays hidden and the banner stays visible, and the
        // screen's buttons still work.
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, ad.getVisibility());
        Screens.click(mode, R.id.but_client);
        assertEquals(Client_Login.class, Screens.next(mode).getClass());

        // A loaded ad shows the close label; tapping it hides both the banner and the label.
        ad.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, close.getVisibility());
        Screens.click(mode, R.id.close_ad);
        assertEquals(View.INVISIBLE, ad.getVisibility());
        assertEquals(View.INVISIBLE, close.getVisibility());
    }

    /** A later start with a language the first start saved. */
    private static Activity startedIn(String lang) {
        // Seeds the value the first start would have written, so launch skips ChooseLanguage; the
        // assert below fails if the app still opens it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("My_Lang", lang).commit();
        Activity mode = Screens.launch();
        assertEquals(ChooseAppModeActivity.class, mode.getClass());
        return mode;
    }

    /** Opens the language menu, checks which item is marked, picks another and follows the restart. */
    private static Activity pickLanguage(Activity mode, int checked, int pick) {
        shadowOf(mode).clickMenuItem(R.id.menu_language);
        // The cast needs the language menu to be an androidx AlertDialog with a list.
        ListView list = ((AlertDialog) Screens.dialog()).getListView();
        assertEquals(checked, list.getCheckedItemPosition());
        // Passes the item's view, with position and id both set to the index, as a real tap on the
        // row would.
        list.performItemClick(list.getAdapter().getView(pick, null, list), pick, pick);
        Screens.idle();
        // A pick must finish the current mode screen and start MainActivity, which land then
        // follows to a new mode screen in the new language.
        assertTrue(mode.isFinishing());
        Activity main = Screens.next(mode);
        assertEquals(MainActivity.class, main.getClass());
        Activity next = Screens.land(main);
        assertEquals(ChooseAppModeActivity.class, next.getClass());
        return next;
    }

    private static String savedLanguage() {
        // Gives null when no language has been saved yet.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("My_Lang", null);
    }

    private static void assertArabic(Activity mode) {
        assertEquals("عميل", Screens.text(mode, R.id.but_client));
        assertEquals(View.LAYOUT_DIRECTION_RTL, mode.getResources().getConfiguration().getLayoutDirection());
        assertEquals(View.LAYOUT_DIRECTION_RTL, mode.getWindow().getDecorView().getLayoutDirection());
        assertArrow(mode, R.drawable.arr_le);
    }

    /** Both buttons carry the given arrow at their end. */
    private static void assertArrow(Activity mode, int arrow) {
        for (int id : new int[]{R.id.but_provider, R.id.but_client}) {
            Button b = mode.findViewById(id);
            // getCompoundDrawablesRelative returns start, top, end and bottom, so index 2 is the
            // end drawable; the shadow reports the resource it was loaded from.
            assertEquals(arrow, shadowOf(b.getCompoundDrawablesRelative()[2]).getCreatedFromResId());
        }
    }
}
