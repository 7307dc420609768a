package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/** A view that shows one item of a section in a slot of a page. */
public interface SectionItemView {
    View getView();

    FeedItem getItem();

    void bind(Section section, FeedItem item);
}
