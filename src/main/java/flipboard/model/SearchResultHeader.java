package flipboard.model;

/** The header of a group of search results in the content drawer. */
public class SearchResultHeader extends ContentDrawerListItemBase {
    public enum HeaderType {
        Top,
        Category
    }

    public HeaderType type = HeaderType.Category;
    /** The category list the title starts with, if any. */
    public String categoryList = "";
    public String service;

    @Override
    public int getItemType() {
        return TYPE_SEARCH_HEADER;
    }

    @Override
    public String getService() {
        return service;
    }
}
