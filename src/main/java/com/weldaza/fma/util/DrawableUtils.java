/*
 * Loads a drawable resource and returns it tinted with a color resource.
 */
package com.weldaza.fma.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

public class DrawableUtils {

    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawable, @ColorRes int color) {
        // mutate gives this drawable its own state, so the tint doesn't spread to other drawables
        // loaded from the same resource; wrap lets DrawableCompat apply the tint on older API
        // levels.
        Drawable tinted = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawable).mutate());
        DrawableCompat.setTint(tinted, ContextCompat.getColor(context, color));
        return tinted;
    }
}
