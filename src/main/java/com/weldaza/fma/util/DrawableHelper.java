/*
 * Each call forwards the context, drawable id and color id unchanged to
 * DrawableUtils.getTintedDrawable.
 */
package com.weldaza.fma.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

// Instance form of DrawableUtils
public class DrawableHelper {

    public Drawable getTintedDrawable(Context context, @DrawableRes int drawable, @ColorRes int color) {
        return DrawableUtils.getTintedDrawable(context, drawable, color);
    }
}
