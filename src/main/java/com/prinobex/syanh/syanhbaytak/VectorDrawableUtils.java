/*
 * Loads a drawable resource, vector or not, and tints it with a colour resource looked up through
 * the given context.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Loads a drawable (vector or not) tinted with a colour resource.
 */
public class VectorDrawableUtils {

    public static Drawable getDrawable(Context context, int drawableResId, int colorResId) {
        // The drawable is mutated before tinting so that the tint stays on this instance and does
        // not reach other drawables loaded from the same resource.
        Drawable drawable = AppCompatResources.getDrawable(context, drawableResId).mutate();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorResId));
        return drawable;
    }
}
