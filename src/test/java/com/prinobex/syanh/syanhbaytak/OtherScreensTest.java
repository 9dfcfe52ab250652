/*
 * Opens screens that the app itself never starts and checks that each one shows its own layout.
 * Native graphics mode lays out and draws the views for real, so widths and a drawn pixel can be
 * compared. The open helper also asserts that a screen did not finish as soon as it launched.
 */
package com.prinobex.syanh.syanhbaytak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The screens that nothing in the app opens: each opens with its layout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherScreensTest {

    @Test
    public void templateScreensOpenWithTheirLayouts() {
        // Both template screens must show a BottomNavigationView and a message text equal to
        // app_name.
        for (Class<? extends Activity> cls : new Class[] {Main2Activity.class, Client_Main_t.class}) {
            Activity a = open(cls);
            assertTrue(a.findViewById(R.id.navigation) instanceof BottomNavigationView);
            assertEquals(a.getString(R.string.app_name), Screens.text(a, R.id.message));
        }

        Activity fill = open(Client_FillOrder.class);
        LinearLayout images = fill.findViewById(R.id.linearLayout1);
        // The image row has three children, and the first one is as wide as imageview_upload.
        assertEquals(3, images.getChildCount());
        assertEquals(fill.findViewById(R.id.imageview_upload).getWidth(), images.getChildAt(0).getWidth());
    }

    @Test
    public void mmmapShowsItsMarker() {
        Activity a = open(mmmap.class);
        View map = a.findViewById(R.id.map);
        // Draws the map view into an ARGB_8888 bitmap of its own size, so a pixel at its center
        // can be read.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        // The camera is on the marker, so its dot is at the middle of the map.
        assertEquals(0xFFE53935, bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2));
    }

    private static Activity open(Class<? extends Activity> cls) {
        Activity a = Screens.open(new Intent(RuntimeEnvironment.getApplication(), cls));
        // A screen that finished itself while launching would fail here, before any of its views
        // are checked.
        assertFalse(a.isFinishing());
        return a;
    }
}
