package flipboard.model;

/** A section of the content guide (or of a config folder), possibly shown as a brick image. */
public class ConfigSection extends ContentDrawerListItemSection {
    public String subhead;
    public ConfigBrick brick;

    /** Whether it is listed under the subhead [group]. */
    public boolean isInSubheadGroup(String group) {
        return group != null && group.equals(subhead);
    }
}
