package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/** A view that shows one item of a section in a slot of a page. */
public interface SectionItemView {
    View getView();

    FeedItem getItem();

    void bind(Section section, FeedItem item);

    /** Listens for taps on the item at [itemIndex] within this view; views whose taps open their item some other way ignore it. */
    default void setItemClickListener(int itemIndex, View.OnClickListener listener) {
    }

    /** Leaves room for a header of that height over the view; false when the view has no room to leave. */
    default boolean setHeaderHeight(int headerHeight) {
        return false;
    }
}
