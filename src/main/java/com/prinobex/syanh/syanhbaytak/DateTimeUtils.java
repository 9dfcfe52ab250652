/*
 * Converts date strings from one pattern into another and into relative phrases. parseDateTime
 * always parses with the US locale and formats with the Arabic locale when the saved language is
 * "ar", otherwise English; getRelativeTimeSpan is static and needs no instance.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {
    Context ctx;
    /**
     * Reassigned on each parseDateTime call, so they only keep the last formats used.
     */
    SimpleDateFormat formatter,dateFormat;
    DateTimeUtils(Context context){
        this.ctx=context;
    }
    public String parseDateTime(String str,String input_pattern,String output_pattern){
        formatter = new SimpleDateFormat(input_pattern,Locale.US);
        try {
            Date date = formatter.parse(str);
            if (getLocal().equals("ar"))
                dateFormat= new SimpleDateFormat(output_pattern, new Locale("ar"));
            else
                dateFormat= new SimpleDateFormat(output_pattern, new Locale("en"));
            return dateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // An empty string tells callers that parsing failed, the same convention
        // getRelativeTimeSpan uses.
        return "";
    }

    public static String getRelativeTimeSpan(String date, String input_pattern){
        SimpleDateFormat formatter = new SimpleDateFormat(input_pattern,Locale.US);
        long millis=0;
        try {
            millis = formatter.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        // The span is measured against the current time, so a parsed time two hours in the past
        // gives a phrase like "2 hours ago" in the device's locale.
        return DateUtils.getRelativeTimeSpanString(millis).toString();
    }
    /**
     * Returns the saved "My_Lang" preference, or the device language when none is stored.
     */
    public String getLocal() {
        String systemLang = Locale.getDefault().getLanguage();
        SharedPreferences prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String local= prefs.getString("My_Lang", systemLang);
        return local;
    }
}
