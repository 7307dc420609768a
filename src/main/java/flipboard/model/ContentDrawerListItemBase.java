package flipboard.model;

import java.util.List;

import common.model.BaseModel;

/** A content drawer row with the plain answers; subclasses override what they have. */
public abstract class ContentDrawerListItemBase extends BaseModel implements ContentDrawerListItem {
    public String title;
    public String description;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIcon() {
        return null;
    }

    @Override
    public String getService() {
        return null;
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }
}
