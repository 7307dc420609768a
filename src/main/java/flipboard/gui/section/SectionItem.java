/*
 * Declares the view operations that section layouts call on an item: measure, layout, visibility,
 * id, binding to a section and feed item, and inverted styling.
 */
package flipboard.gui.section;

import flipboard.model.FeedItem;
import flipboard.service.Section;

public interface SectionItem {
    void measure(int widthMeasureSpec, int heightMeasureSpec);

    void layout(int l, int t, int r, int b);

    int getMeasuredHeight();

    int getMeasuredWidth();

    void setVisibility(int visibility);

    void bind(Section section, FeedItem item);

    void setId(int id);

    void setInverted(boolean inverted);
}
