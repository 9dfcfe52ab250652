/*
 * Shows the role-selection screen: two buttons open the provider or client login screens, the
 * toolbar menu opens the about screen or a language dialog, and a banner ad with a close control
 * loads each time the screen starts. Each navigation picks its slide animation from the current
 * layout direction, so transitions match right-to-left and left-to-right locales. The language
 * dialog saves the choice through setLocal into the "settings" preferences under "My_Lang", which
 * getLocal reads back. It then restarts at MainActivity so the new locale takes effect.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class ChooseAppModeActivity extends AppCompatActivity {
    /**
     * The buttons are looked up in onCreate. adView and close_ad are looked up again on every
     * onStart and are shared with the click and ad listeners set there.
     */
    Button but_provider, but_client;
    TextView close_ad;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_app_mode);
        but_provider = findViewById(R.id.but_provider);
        but_client = findViewById(R.id.but_client);
        //Icons,depending of language and layout direction
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            but_provider.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.arr_le, 0);
            but_client.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.arr_le, 0);
        } else {
            but_provider.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.arr_ri, 0);
            but_client.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.arr_ri, 0);
        }
        but_provider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration config = getResources().getConfiguration();
                Intent intent = new Intent(ChooseAppModeActivity.this,
                        ServiceProvider_Login.class);
                // REORDER_TO_FRONT brings an already running login activity forward instead of
                // stacking a second copy of it.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                // overridePendingTransition has to follow startActivity to apply to that
                // transition. RTL uses the left_to_right/right_to_left pair and any other
                // direction uses the _back pair.
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } else {
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
            }
        });
        but_client.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration config = getResources().getConfiguration();
                Intent intent = new Intent(ChooseAppModeActivity.this,
                        Client_Login.class);
                // Same flag and direction-dependent animation as the provider button; only the
                // target activity differs.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } else {
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
            }
        });
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns this toolbar only because setSupportActionBar ran on the
        // line before.
        getSupportActionBar().setDisplayShowTitleEnabled(false);//لإخفاء العنوان
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_start, menu);
        // Returning true makes the inflated menu_start items show in the toolbar.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The about item opens AboutUS_Gen, the language item opens a single-choice dialog, and
        // any other id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_about:
                Configuration config = getResources().getConfiguration();
                Intent intent2 = new Intent(ChooseAppModeActivity.this, AboutUS_Gen.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent2);
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } else {
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
                return true;
            case R.id.menu_language:
                // Index 0 is Arabic and index 1 is English. The checked index passed to
                // setSingleChoiceItems and the which values tested below both rely on this order.
                CharSequence languages[] = new CharSequence[]{"العربية", "English"};
                // A stored or default language of "ar" opens the dialog with Arabic checked; any
                // other opens it with English checked.
                if (getLocal().equals("ar")) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                    // There is no confirm button: tapping a row immediately applies that language
                    // and leaves the screen. Passing 0 as the checked item marks Arabic.
                    builder2.setTitle(this.getString(R.string.lb_select_lan)).setSingleChoiceItems(languages, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each branch stores the code, starts MainActivity and finishes this
                            // screen so it does not stay in the back stack with the old language.
                            // Tapping the already checked row still restarts.
                            if (which == 0) {
                                Configuration config = getResources().getConfiguration();
                                setLocal("ar");
                                Intent intent = new Intent(ChooseAppModeActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                } else {
                                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                }
                            } else if (which == 1) {
                                Configuration config = getResources().getConfiguration();
                                setLocal("en");
                                Intent intent = new Intent(ChooseAppModeActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                } else {
                                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                }
                            }
                        }
                    });
                    AlertDialog alert = builder2.create();
                    alert.show();
                } else {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                    // Same dialog with English (index 1) checked; the click handling is identical
                    // to the Arabic-default branch.
                    builder2.setTitle(this.getString(R.string.lb_select_lan)).setSingleChoiceItems(languages, 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                Configuration config = getResources().getConfiguration();
                                setLocal("ar");
                                Intent intent = new Intent(ChooseAppModeActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                } else {
                                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                }
                            } else if (which == 1) {
                                Configuration config = getResources().getConfiguration();
                                setLocal("en");
                                Intent intent = new Intent(ChooseAppModeActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                } else {
                                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                }
                            }
                        }
                    });
                    AlertDialog alert = builder2.create();
                    alert.show();
                }
                return true;
            default:
                // Unhandled ids fall through so the superclass's default menu handling still runs.
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Builds a fresh Configuration that carries only the new locale and its layout direction, for
     * example "ar" gives right-to-left and "en" left-to-right. It pushes this into both this
     * activity's Resources and the application's Resources, sets the JVM default locale, and saves
     * the code. Views that are already inflated keep their old text, which is why callers restart
     * MainActivity.
     */
    public void setLocal(String lang) {
        Locale locale = new Locale(lang);
        // Changing the default locale also changes what getLocal falls back to when nothing is
        // stored.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Derives the direction from the locale; this is the value the RTL checks elsewhere read
        // through getConfiguration.
        config.setLayoutDirection(locale);
        Resources resources = this.getResources();
        Resources resources1 = getApplicationContext().getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        resources1.updateConfiguration(config, resources.getDisplayMetrics());
        SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
        editor.putString("My_Lang", lang);
        // apply writes to disk in the background, but the new value is visible to getLocal
        // immediately.
        editor.apply();
    }

    /**
     * Returns the stored "My_Lang" code, or the default locale's language code when none is saved.
     * For example, a device set to Arabic with nothing stored yields "ar".
     */
    public String getLocal() {
        String defLocal =  Locale.getDefault().getLanguage();
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        String language = prefs.getString("My_Lang", defLocal);
        return language;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Views are looked up and a new AdRequest is built on every start, so returning to this
        // screen reloads the banner.
        adView = findViewById(R.id.adView);
        close_ad = findViewById(R.id.close_ad);
        // The close control is hidden here and only shown by onAdLoaded, so it appears only after
        // an ad has loaded.
        close_ad.setVisibility(View.INVISIBLE);
        // Makes the banner visible again in case close_ad hid it during an earlier visit.
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        close_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides both the banner and its close control; the next onStart makes the banner
                // visible again.
                adView.setVisibility(View.INVISIBLE);
                close_ad.setVisibility(View.INVISIBLE);
            }
        });
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
                // A successful load is the only callback with an effect: it reveals the close
                // control.
                close_ad.setVisibility(View.VISIBLE);
            }

        });
    }
}
