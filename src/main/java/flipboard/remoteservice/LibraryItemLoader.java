package flipboard.remoteservice;

import android.content.Context;

import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.section.SectionLauncher;

/**
 * Opens an item of the content library that a flipboard://showlibraryitem link names: the item's section when the
 * link gives its id, else the category's page of the content guide.
 */
public class LibraryItemLoader {

    /** @return whether the link named something to open */
    public static boolean load(Context context, String category, String locale, String contentType, String itemId) {
        if (itemId != null) {
            SectionLauncher.of(itemId).launch(context, "app_link");
            return true;
        }
        if (category != null) {
            context.startActivity(HomeCarouselActivity.createIntent(context, "app_link",
                    new HomeCarouselActivity.CarouselTarget.ContentGuideTarget(category)));
            return true;
        }
        return false;
    }
}
