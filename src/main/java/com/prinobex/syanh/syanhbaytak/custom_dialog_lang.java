/*
 * Dialog that lets the user pick Arabic or English as the app language. When it opens, it applies
 * the stored language again and checks the matching radio button. Checking either button stores
 * that language and updates the resource configuration. It then closes the dialog, starts
 * MainActivity, finishes the host activity and sets a slide transition chosen by layout direction.
 * The language is kept under My_Lang in the private settings preferences, which setLocal writes
 * and loadLocal and getLocal read.
 */
package com.prinobex.syanh.syanhbaytak;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Locale;

public class custom_dialog_lang extends Dialog {

    public Activity c;
    public Dialog d;
    public RadioButton  but_ar, but_en;

    public custom_dialog_lang(Activity a) {
        super(a);
        // The activity is kept in c: getLocal reads preferences through it, and a choice finishes it.
        this.c=a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_lan);
        but_ar=(RadioButton)findViewById(R.id.radio_ar);
        but_en=(RadioButton)findViewById(R.id.radio_en);
        // loadLocal runs before the listeners are attached, so checking the current language's
        // button here does not fire them and restart MainActivity when the dialog opens.
        loadLocal();
        but_ar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    Configuration config = getContext().getResources().getConfiguration();
                    // Only a change to checked acts; the button that another choice unchecks
                    // reports false and is ignored.
                    setLocal("ar");
                    dismiss();
                    Intent inte=new Intent(getContext(),MainActivity.class);
                    getContext().startActivity(inte);
                    // The host activity is finished so that the newly started MainActivity,
                    // inflated with the updated resources, is the screen left showing.
                    c.finish();
                    if (config.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL){
                        c.overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
                    }
                    else {
                        c.overridePendingTransition(R.anim.left_to_right_back,R.anim.right_to_left_back);
                    }
                }
            }
        });
        but_en.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    Configuration config = getContext().getResources().getConfiguration();
                    setLocal("en");
                    dismiss();
                    Intent inte=new Intent(getContext(),MainActivity.class);
                    getContext().startActivity(inte);
                    c.finish();
                    if (config.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL){
                        c.overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
                    }
                    else {
                        c.overridePendingTransition(R.anim.left_to_right_back,R.anim.right_to_left_back);
                    }
                }
            }
        });
    }

    /**
     * Sets the language for the JVM default locale and for the Context's resources, then stores
     * it; apply() writes the preference asynchronously.
     */
    public void setLocal(String lang)
    {
        // set language
        Locale locale=new Locale(lang);
        Locale.setDefault(locale);
        Configuration config=new Configuration();
        config.locale=locale;
        getContext().getResources().updateConfiguration(config,getContext().getResources().getDisplayMetrics());
        SharedPreferences.Editor editor=getContext().getSharedPreferences("settings",Context.MODE_PRIVATE).edit();
        editor.putString("My_Lang",lang);
        editor.apply();
    }
    /**
     * With no stored choice, the device language is used and setLocal writes it back to the
     * preferences. Only "ar" and "en" check a button; any other code leaves the group as the
     * layout defines it.
     */
    public void loadLocal()
    {
        // retrieva currrent language
        String language_=Locale.getDefault().getLanguage();
        //a new shared preferences object
        SharedPreferences pref=getContext().getSharedPreferences("settings",Context.MODE_PRIVATE);
        String language=pref.getString("My_Lang",language_);
        setLocal(language);
        RadioGroup radioGroup=(RadioGroup)findViewById(R.id.RGroup);
        if("ar".equals(language)){
            radioGroup.check(R.id.radio_ar);
        }
        else if("en".equals(language)){
            radioGroup.check(R.id.radio_en);
        }

    }

    /**
     * Same lookup as loadLocal but without side effects. It reads through the stored activity and
     * only returns the language.
     */
    public String getLocal()
    {
        // retrieva currrent language
        String language_= Locale.getDefault().getLanguage();
        //a new shared preferences object
        SharedPreferences pref=c.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String language=pref.getString("My_Lang",language_);
        return language;
    }
}
