/*
 * Shows the activity_main2 screen with a message text and a bottom navigation bar. The bar's
 * listener returns false for every item, so a tapped item is not shown as selected and nothing
 * else happens. getLocal gives the saved language or the device one.
 */
package com.prinobex.syanh.syanhbaytak;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Locale;

public class Main2Activity extends AppCompatActivity {

    private TextView mTextMessage;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning false tells the bar not to mark the tapped item as selected.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        mTextMessage = (TextView) findViewById(R.id.message);
        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

    /**
     * @return local default
     */

    public String getLocal() {
        String Ln= Locale.getDefault().getLanguage();
        SharedPreferences share = getSharedPreferences("settings", Activity.MODE_PRIVATE);
        // Reads My_Lang from the private settings preferences, falling back to the device language
        // code.
        String Str = share.getString("My_Lang",Ln);

        return  Str ;
    }
}
