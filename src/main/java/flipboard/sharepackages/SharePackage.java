package flipboard.sharepackages;

import android.net.Uri;

/**
 * What is sent to the chosen app when an item is shared: the rendered share image, the item's id and URL,
 * its shortened links and the share text.
 */
public class SharePackage {
    public Uri imageUri;
    public String id;
    public String sourceURL;
    public String shortURL;
    public String shortFlipboardPreviewUrl;
    public String sectionUrl;
    public String text;
}
