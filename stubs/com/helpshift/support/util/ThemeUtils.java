// Stand-in for the Helpshift SDK's theme helpers (the SDK isn't served): theme attributes, accent tints, alpha.
package com.helpshift.support.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;

import sdk.core.Attrs;

public final class ThemeUtils {
    private ThemeUtils() {}

    private static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    /** The theme's color [attr], or null if the theme gives no color there. */
    public static Integer getThemeColorOrNull(Context context, int attr) {
        TypedValue value = resolve(context, attr);
        return value != null && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : null;
    }

    public static int getThemeColor(Context context, int attr) {
        Integer color = getThemeColorOrNull(context, attr);
        return color == null ? 0 : color;
    }

    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = resolve(context, attr);
        return value == null ? 0 : value.resourceId;
    }

    public static int getAttrInt(Context context, int attr) {
        TypedValue value = resolve(context, attr);
        return value == null ? 0 : value.data;
    }

    public static void applyTint(Context context, Drawable drawable) {
        setTintEnabled(context, drawable, true);
    }

    public static void setTintEnabled(Context context, Drawable drawable, boolean enabled) {
        if (drawable == null) return;
        if (enabled) drawable.mutate().setColorFilter(getThemeColor(context, Attrs.colorAccent), PorterDuff.Mode.SRC_IN);
        else drawable.clearColorFilter();
    }

    /** [alpha] from 0 to 255. */
    public static void setAlpha(ImageView view, int alpha) {
        view.setImageAlpha(alpha);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
