package flipboard.model;

import java.util.List;

/** A folder (tab) of the content guide and the sections in it. */
public class ConfigFolder extends ContentDrawerListItemBase {
    public String remoteid;
    public String groupid;
    public List<ConfigSection> sections;

    /** Whether the folder is the group [groupid] ("new", "exploreSpotlight", "premium" …). */
    public boolean isGroup(String groupid) {
        return groupid.equals(this.groupid);
    }

    @Override
    public int getItemType() {
        return TYPE_FOLDER;
    }

    /** The folder's sections themselves (so changes to the list are changes to the folder). */
    @Override
    @SuppressWarnings("unchecked")
    public List<ContentDrawerListItem> getChildren() {
        return (List<ContentDrawerListItem>) (List<?>) sections;
    }
}
