/*
 * Activity that loads the client layout and attaches a bottom navigation listener that returns
 * false for every item, so no item is ever marked as selected. getLocal returns the app language
 * from the "settings" preferences.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Locale;

public class Client_Main_t extends AppCompatActivity {


    private TextView mTextMessage;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client__main_t);

        mTextMessage = (TextView) findViewById(R.id.message);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

    }
    /**
     * Uses the "My_Lang" preference when it is set and otherwise falls back to the device's
     * default language code, for example "en".
     */
    public String getLocal(){
        String local_=Locale.getDefault().getLanguage();
        SharedPreferences prefsd = getSharedPreferences("settings", MODE_PRIVATE);
        String s= prefsd.getString("My_Lang", local_);
        return s;
    }
}
