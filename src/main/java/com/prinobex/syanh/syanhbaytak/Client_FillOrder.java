package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * A screen that the order flow does not open. It adds three placeholder images in a row, each the
 * same size as the image in imageview_upload.
 */
public class Client_FillOrder extends AppCompatActivity {

    int x = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client__fill_order);

        ImageView img = (ImageView) findViewById(R.id.imageview_upload);
        // The imageview_upload view must have a drawable set in the layout. Its intrinsic size
        // becomes the width and height of every image added below.
        int width = img.getDrawable().getIntrinsicWidth();
        int height = img.getDrawable().getIntrinsicHeight();

        final LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout1);

        for(x = 0; x < 3; x++) {
            // first image
            final ImageView image1 = new ImageView(Client_FillOrder.this);
            image1.setBackgroundResource(R.drawable.logo);
            image1.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            // index of this image, kept for the click handler
            final int position = x;
            image1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows 0, 1 or 2 for the tapped image. Reading x here would show 3 for every
                    // image, because x is a field that the finished loop leaves at 3.
                    Toast.makeText(getApplicationContext(), ""+position,Toast.LENGTH_LONG).show();
                }
            });

            layout.addView(image1);
        }
    }

    //------------------Functions---------------------------
    public String getLocal(){
        // Returns the language saved under "My_Lang" in the "settings" preferences. If nothing is
        // saved, it falls back to the device language code, such as "en".
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        SharedPreferences prefs = getSharedPreferences("settings",Context.MODE_PRIVATE);
        String languagePref = prefs.getString("My_Lang", language);
        return languagePref;
    }
}
