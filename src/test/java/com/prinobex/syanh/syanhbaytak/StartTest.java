/*
 * Renders the first screen of a fresh start to target/screen.png and asserts that it is
 * ChooseLanguage. GraphicsMode NATIVE makes drawing produce real pixels, so the PNG shows the
 * laid-out screen.
 */
package com.prinobex.syanh.syanhbaytak;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher intent as a device's launcher sends it; writes target/screen.png and prints the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void freshStartLandsOnChooseLanguage() throws Exception {
        Activity screen = Screens.launch();
        View root = screen.getWindow().getDecorView();
        // The decor view's size comes from the layout done during setup; a zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist under the working directory, or FileOutputStream
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Landed on " + screen.getClass().getName());
        assertEquals(ChooseLanguage.class, screen.getClass());
    }
}
