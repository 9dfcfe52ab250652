package com.prinobex.syanh.syanhbaytak;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

/**
 * The provider's home. It applies the saved language, then shows the order tabs (new, accepted,
 * finished) in a ViewPager, or MoreFragment in their place, chosen by the bottom navigation.
 */
public class ServiceProvider_Main extends AppCompatActivity {
    TabLayout tabLayout;
    ViewPager viewPager;
    FrameLayout fragment_main;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.sp_menu, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout inflates with the saved language and its layout
        // direction.
        loadLocal();
        setContentView(R.layout.activity_service_provider__main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewpager);
        fragment_main = findViewById(R.id.fragment_main);

        PageAdapter adapter = new PageAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // All three pages stay attached, so a page whose load is still running is never destroyed
        // when the pager moves two tabs away, as Refresh on the finished tab does.
        viewPager.setOffscreenPageLimit(2);

        // The pager is mirrored in RTL and each tab mirrors itself back, so the pages follow the
        // right-to-left order of the tabs.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            viewPager.setRotationY(180);
        } else {
            viewPager.setRotationY(0);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // App.frag_sp 3 is set by the screens that finish or cancel an order: open the finished tab.
        if (App.frag_sp == 3) {
            viewPager.setCurrentItem(2);
            App.frag_sp = 0;
        }
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_orders_sp:
                    fragment_main.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    return true;
                case R.id.navigation_more_sp:
                    MoreFragment fragment = new MoreFragment();
                    getSupportFragmentManager().beginTransaction().disallowAddToBackStack().replace(R.id.fragment_main, fragment).commit();
                    tabLayout.setVisibility(View.GONE);
                    viewPager.setVisibility(View.GONE);
                    fragment_main.setVisibility(View.VISIBLE);
                    return true;
            }
            return false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refersh) {
            int curr_tab = viewPager.getCurrentItem();
            PageAdapter adapter = new PageAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
            viewPager.setAdapter(adapter);
            // setAdapter starts the pager again at the first page, so the previous page is restored.
            viewPager.setCurrentItem(curr_tab);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs when a screen above this one finishes back to it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (App.frag_sp == 3) {
            viewPager.setCurrentItem(2);
            App.frag_sp = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        final Configuration config = getResources().getConfiguration();
        Intent intent = new Intent(ServiceProvider_Main.this, ChooseAppModeActivity.class);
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
     * Updates both the activity and the application resources with the language and its layout
     * direction, and saves it under "My_Lang".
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
     * Falls back to the device language when no language has been saved.
     */
    public void loadLocal() {
        String local = Locale.getDefault().getLanguage();
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        String language = prefs.getString("My_Lang", local);
        setLocal(language);
    }
}
