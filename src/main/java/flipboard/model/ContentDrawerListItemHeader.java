package flipboard.model;

/** A header row; [category] names the group of rows under it, if any. */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {
    public String category;

    public ContentDrawerListItemHeader(String title, String category) {
        this.title = title;
        this.category = category;
    }

    @Override
    public int getItemType() {
        return TYPE_HEADER;
    }
}
