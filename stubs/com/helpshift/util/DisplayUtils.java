// Stand-in for the Helpshift SDK's display helpers (the SDK isn't served): dp, tints from theme attributes, gradients.
package com.helpshift.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.helpshift.support.util.ThemeUtils;

public final class DisplayUtils {
    private DisplayUtils() {}

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Tints [drawable] with the theme's color [colorAttr]; a drawable, or an attribute that isn't a color, stays as it is. */
    public static void tint(Context context, Drawable drawable, int colorAttr) {
        Integer color = ThemeUtils.getThemeColorOrNull(context, colorAttr);
        if (drawable != null && color != null) drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void setTintedImage(Context context, ImageView view, int drawableRes, int colorAttr) {
        Drawable drawable = context.getResources().getDrawable(drawableRes).mutate();
        tint(context, drawable, colorAttr);
        view.setImageDrawable(drawable);
    }

    /** A gradient from [startColor] to [endColor] as the view's background. */
    public static void setGradientBackground(View view, int startColor, int endColor, GradientDrawable.Orientation orientation) {
        view.setBackground(new GradientDrawable(orientation, new int[]{startColor, endColor}));
    }
}
