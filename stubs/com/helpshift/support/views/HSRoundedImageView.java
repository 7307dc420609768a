// Stand-in for the Helpshift SDK's rounded image view (the SDK isn't served): an image clipped to rounded corners.
package com.helpshift.support.views;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.helpshift.util.DisplayUtils;

public class HSRoundedImageView extends ImageView {
    public HSRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float radius = DisplayUtils.dpToPx(context, 8);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }
}
