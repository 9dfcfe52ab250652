/*
 * Shows the about text under a toolbar with an Up arrow. Leaving by Up or Back closes the screen
 * with a slide animation, and the mirrored `_back` pair is used when the layout is right-to-left.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * About screen: a toolbar with Up and the app's about text.
 */
public class AboutUS_Gen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us_gen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow enabled here arrives as `android.R.id.home` in `onOptionsItemSelected`.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // `finish` comes first so that `overridePendingTransition` replaces the exit animation
            // of this finish. In RTL the `_back` pair makes the slide run the other way.
            finish();
            Configuration config = getResources().getConfiguration();
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            } else {
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
            return true;
        }
        // Other items are left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity, and then the same direction rule as for
        // Up picks the exit animation.
        super.onBackPressed();
        Configuration config = getResources().getConfiguration();
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        } else {
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }
}
