/*
 * Routes the app at start-up according to the stored language. It reads "My_Lang" from the
 * "settings" preferences, applies that language when one is stored, opens the next screen and then
 * finishes itself, so the activity never shows a layout of its own.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Launcher, started again after every language change. Without a saved language it opens
 * ChooseLanguage; otherwise it applies that language and opens ChooseAppModeActivity.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        String language = prefs.getString("My_Lang", "");
        // getString returns the "" default when the key is absent, so a missing key and a stored
        // blank value both lead to ChooseLanguage.
        if (language.equals("")) {
            startActivity(new Intent(MainActivity.this, ChooseLanguage.class));
        } else {
            setLocal(language);
            startActivity(new Intent(MainActivity.this, ChooseAppModeActivity.class));
        }
        // Finishing here removes this routing step from the back stack, so Back on the next screen
        // does not land on it.
        finish();
    }

    /**
     * Unlike ServiceProvider_Main.setLocal, this does not write the language back, because it was
     * just read from the preferences.
     */
    public void setLocal(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        config.setLayoutDirection(locale);
        Resources resources = this.getResources();
        Resources resources1 = getApplicationContext().getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        resources1.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
