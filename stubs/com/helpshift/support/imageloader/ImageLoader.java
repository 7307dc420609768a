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
        view.setImageDrawable(placeholder);
        view.setImageURI(Uri.parse(url));
        callback.onSuccess();
    }
}
