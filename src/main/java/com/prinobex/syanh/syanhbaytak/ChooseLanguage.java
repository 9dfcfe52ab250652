/*
 * Offers Arabic and English buttons; either one stores the choice, applies it to the base
 * context's resources and restarts at MainActivity. On creation, the stored "My_Lang" value is
 * applied before the layout is inflated, so this screen's own strings already use it.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class ChooseLanguage extends AppCompatActivity {
    Button but_ar, but_en;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadLocal has to run before setContentView; inflating first would bind strings from the
        // previous configuration.
        loadLocal();
        setContentView(R.layout.activity_choose_language);
        but_ar = findViewById(R.id.but_ar);
        but_en = findViewById(R.id.but_en);
        but_ar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocal("ar");
                Intent intent = new Intent(ChooseLanguage.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        but_en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocal("en");
                Intent intent = new Intent(ChooseLanguage.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Unlike ChooseAppModeActivity.setLocal, this updates only the base context's resources and
     * sets no layout direction on the new Configuration. The code is saved under the same
     * "settings"/"My_Lang" key that getLocal there reads.
     */
    public void setLocal(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
        editor.putString("My_Lang", lang);
        editor.apply();
    }

    /**
     * Re-applies the stored language through setLocal.
     */
    public void loadLocal() {
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Both setLocal methods write this same key.
        String language = prefs.getString("My_Lang", "");
        setLocal(language);
    }

}
