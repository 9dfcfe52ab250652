/*
 * Hosts the client's main screen, where a bottom navigation bar swaps three fragments inside
 * fragment_main. onCreate first applies the saved language so the layout inflates in that locale,
 * then picks the first fragment from the "type" extra: "spcancelorder" selects the orders tab and
 * sets App.frag_client to 3, any other value or none shows the request-order fragment. Back always
 * leaves to ChooseAppModeActivity instead of returning to the login screen.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Locale;

public class Client_Main extends AppCompatActivity {
    FirebaseApp app;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources must be updated before setContentView, otherwise the layout would inflate with
        // the previous locale and direction.
        loadLocal();
        setContentView(R.layout.activity_client__main);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        if (getIntent().getStringExtra("type") != null) {
            if (getIntent().getStringExtra("type").equals("spcancelorder")) {
                App.frag_client = 3;
                // setSelectedItemId also runs the navigation listener, which commits its own
                // Client_Main_MyOrders; the replace below then commits another one.
                navigation.setSelectedItemId(R.id.navigation_orders_client);
                Client_Main_MyOrders fragment = new Client_Main_MyOrders();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main, fragment).commit();
                getSupportFragmentManager();
            } else {
                Client_Main_RequestOrder fragment = new Client_Main_RequestOrder();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main, fragment).commit();
                getSupportFragmentManager();
            }
        } else {
            Client_Main_RequestOrder fragment = new Client_Main_RequestOrder();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main, fragment).commit();
            getSupportFragmentManager();
        }
    }

    /**
     * Each tab replaces the current fragment without a back-stack entry, so Back never steps
     * between tabs; returning false for an unknown id leaves that item unselected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_request_order_client:
                    Client_Main_RequestOrder fragment = new Client_Main_RequestOrder();
                    getSupportFragmentManager().beginTransaction().disallowAddToBackStack().replace(R.id.fragment_main, fragment).commit();
                    return true;
                case R.id.navigation_orders_client:
                    Client_Main_MyOrders fragmentp = new Client_Main_MyOrders();
                    getSupportFragmentManager().beginTransaction().disallowAddToBackStack().replace(R.id.fragment_main, fragmentp).commit();
                    return true;
                case R.id.navigation_more_client:
                    Client_Main_More fragmentpp = new Client_Main_More();
                    getSupportFragmentManager().beginTransaction().disallowAddToBackStack().replace(R.id.fragment_main, fragmentpp).commit();
                    return true;
            }
            return false;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        final Configuration config = getResources().getConfiguration();
        // CLEAR_TOP with SINGLE_TOP reuses an existing ChooseAppModeActivity in the task and
        // removes activities above it, so this screen and any earlier ones are not left behind it.
        Intent intent = new Intent(Client_Main.this, ChooseAppModeActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        } else {
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }


    /**
     * Updates both the activity's and the application's resources so later lookups in either
     * context use the new locale, sets layout direction from the locale so right-to-left languages
     * mirror the layout, and stores the language under "My_Lang".
     */
    public void setLocal(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);

        Resources resources = getResources();
        Resources resourcesapp = getApplicationContext().getResources();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        resourcesapp.updateConfiguration(configuration, resources.getDisplayMetrics());
        SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
        editor.putString("My_Lang", lang);
        editor.apply();


    }

    /**
     * With nothing saved, the device language is used and then written back under "My_Lang" by
     * setLocal, so the first run fixes the choice.
     */
    public void loadLocal() {
        String local = Locale.getDefault().getLanguage();
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        String language = prefs.getString("My_Lang", local);
        setLocal(language);
    }

}
