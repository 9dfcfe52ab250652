package com.prinobex.syanh.syanhbaytak;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;

/**
 * Progress dialog: the given drawable on a transparent window. A touch outside does not cancel it.
 */
public class TransparentProgressDialog extends Dialog {

    public TransparentProgressDialog(Context context, int resourceIdOfImage) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        ImageView iv = new ImageView(context);
        iv.setImageResource(resourceIdOfImage);
        setContentView(iv);
    }
}
