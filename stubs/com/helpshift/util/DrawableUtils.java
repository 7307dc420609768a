// Stand-in for the Helpshift SDK's drawable tint (the SDK isn't served).
package com.helpshift.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableUtils {
    private DrawableUtils() {}

    public static void tint(Context context, Drawable drawable, int colorAttr) {
        DisplayUtils.tint(context, drawable, colorAttr);
    }
}
