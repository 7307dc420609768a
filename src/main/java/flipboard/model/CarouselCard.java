package flipboard.model;

import java.util.List;

/** A row that shows sections as a paging carousel of cards. */
public class CarouselCard extends ContentDrawerListItemBase {
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return TYPE_CAROUSEL_CARD;
    }
}
