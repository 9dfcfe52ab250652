/*
 * Hosts the offer tabs: a TabLayout and a ViewPager kept in step by two listeners, with pages from
 * Client_PageAdapter_offers sized to the tab count. The saved language is applied before the
 * layout is inflated. Back and the toolbar's up arrow both close the screen with a slide that
 * matches the layout direction. When the intent's "type" extra is "newoffer", they first bring
 * Client_Main forward. A refresh menu item replaces the pager adapter and keeps the current tab,
 * and onStart closes the screen when App.frag_client is 2.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

public class Client_Main_MyOrders_Tab_New_ShowOffers extends AppCompatActivity
{
    TabLayout tabLayout;
    TabItem all_offers, fav_offers;
    ViewPager viewPager;

    /**
     * Inflates sp_menu, which holds the refresh item handled in onOptionsItemSelected; returning
     * true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.sp_menu, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Applied before setContentView, so the layout inflates with the saved language's strings
        // and layout direction.
        loadLocal();

        setContentView(R.layout.activity_client__main__my_orders__tab__new__show_offers);

        tabLayout = findViewById(R.id.tabLayout);
        all_offers = findViewById(R.id.all_offers);
        fav_offers = findViewById(R.id.Preferred_offers);
        viewPager = findViewById(R.id.viewpager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // One page per tab: the adapter's size comes from the tabs declared in the layout.
        Client_PageAdapter_offers adapter = new Client_PageAdapter_offers(getSupportFragmentManager(),
                tabLayout.getTabCount());
        viewPager.setAdapter(adapter);

        // Mirrors the pager horizontally in right-to-left layouts; 0 keeps it as laid out.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
        {
            viewPager.setRotationY(180);
        }
        else
        {
            viewPager.setRotationY(0);
        }

        // Keeps tabs and pages in step both ways: selecting a tab moves the pager here, and the
        // page listener added below moves the tab indicator when the user swipes.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }


    /**
     * Runs the default back handling first, then closes the screen as the up arrow does: a
     * "newoffer" type brings Client_Main forward before finishing, and a missing or other type
     * just finishes.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // getStringExtra returns null when the extra is absent, so null is checked before equals.
        if (getIntent().getStringExtra("type") != null)
        {
            if (getIntent().getStringExtra("type").equals("newoffer"))
            {
                Intent intent = new Intent(Client_Main_MyOrders_Tab_New_ShowOffers.this, Client_Main.class);
                // CLEAR_TOP with SINGLE_TOP removes activities above an existing Client_Main and
                // hands the intent to that instance instead of creating a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();

                // Called right after finish, overridePendingTransition sets the closing animation;
                // right-to-left layouts use the _back variants.
                if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                {
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
                else
                {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }
            }
            else
            {
                finish();

                if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                {
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
                else
                {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }
            }
        }
        else
        {
            finish();

            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
            {
                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            }
            else
            {
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        }
    }

    /**
     * The home item repeats the back navigation; the refresh item replaces the pager adapter.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            if (getIntent().getStringExtra("type") != null)
            {
                if (getIntent().getStringExtra("type").equals("newoffer"))
                {
                    Intent intent = new Intent(Client_Main_MyOrders_Tab_New_ShowOffers.this, Client_Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();

                    if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                    {
                        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                    }
                    else
                    {
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    }
                }
                else
                {
                    finish();

                    if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                    {
                        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                    }
                    else
                    {
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    }
                }
            }
            else
            {
                finish();

                if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                {
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
                else
                {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }
            }
            return true;
        }
        else if (item.getItemId() == R.id.refersh)
        {
            // The current page is read before setAdapter, which moves the pager back to its first
            // page, and is restored afterwards.
            int curr_tab = viewPager.getCurrentItem();
            Client_PageAdapter_offers adapter = new Client_PageAdapter_offers(getSupportFragmentManager(), tabLayout.getTabCount());
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(curr_tab);
            return true;

        }
        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Checked on every start, so the screen also closes itself when it returns to the
        // foreground with App.frag_client at 2.
        if (App.frag_client == 2)
        {
            Client_Main_MyOrders_Tab_New_ShowOffers.this.finish();
        }
    }

    /**
     * Applies lang to this activity's and the application's resources, makes it the process
     * default locale and saves it under "My_Lang", where getLocal reads it.
     */
    public void setLocal(String lang)
    {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        // A fresh Configuration carries only the locale and its layout direction, for example
        // right-to-left for "ar", which the direction checks in these screens read back.
        Configuration config = new Configuration();
        config.locale = myLocale;
        config.setLayoutDirection(myLocale);
        Resources resources = getResources();
        Context context = getApplicationContext();
        Resources appResources = context.getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        appResources.updateConfiguration(config, resources.getDisplayMetrics());
        SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
        editor.putString("My_Lang", lang);
        editor.apply();
    }


    /**
     * Reads the saved language, defaulting to the device language, and reapplies it; setLocal
     * saves the value back even when it was only the default.
     */
    public void loadLocal()
    {
        String lang = Locale.getDefault().getLanguage();
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        lang = settings.getString("My_Lang", lang);
        setLocal(lang);
    }

}
