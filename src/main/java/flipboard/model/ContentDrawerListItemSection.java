package flipboard.model;

/** A row that opens a section. */
public class ContentDrawerListItemSection extends ContentDrawerListItemBase {
    /** The section's remote id, as the server sends it (a string, or a number for some services). */
    public Object remoteid;
    public String feedType;
    public String service;
    public String imageURL;
    public String icon;
    public Magazine.Author author;
    public boolean verified;
    public boolean _private;

    @Override
    public int getItemType() {
        return TYPE_SECTION;
    }

    @Override
    public String getIcon() {
        return icon != null ? icon : imageURL;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }
}
