// Stand-in for the Helpshift SDK's image loader (the SDK isn't served): shows a local attachment (file or content URI).
package com.helpshift.support.imageloader;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public final class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void load(String url, ImageView view, Drawable placeholder, ImageLoadCallback callback) {
        load(url, view, placeholder);
        callback.onSuccess();
    }

    /** The placeholder, then the image at [url] if there is one. */
    public void load(String url, ImageView view, Drawable placeholder) {
        view.setImageDrawable(placeholder);
        if (url != null) view.setImageURI(Uri.parse(url));
    }
}
