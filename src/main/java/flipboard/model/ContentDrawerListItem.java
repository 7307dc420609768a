package flipboard.model;

import java.util.List;

/**
 * A row of the content drawer / content guide lists: a header, a service, a folder of sections,
 * a section (with or without a brick image), a carousel card, a search header or a loading row.
 * [getItemType] tells which (the TYPE_ constants).
 */
public interface ContentDrawerListItem {
    int TYPE_HEADER = 1;
    int TYPE_SERVICE = 2;
    int TYPE_FOLDER = 3;
    int TYPE_SECTION = 4;
    int TYPE_LOADING = 11;
    int TYPE_SEARCH_HEADER = 12;
    int TYPE_HEADER_WITH_GUIDE_SWITCHER = 13;
    int TYPE_CAROUSEL_CARD = 14;

    int getItemType();

    String getTitle();

    void setTitle(String title);

    String getName();

    String getDescription();

    String getIcon();

    String getService();

    String getTitleSuffix();

    boolean isVerified();

    int getUnreadCount();

    boolean hideImageURL();

    boolean isInvisible();

    boolean isDisabled();

    List<ContentDrawerListItem> getChildren();
}
