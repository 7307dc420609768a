package flipboard.model;

/** The row shown while a list of sections is loading. */
public class SectionListItem extends ContentDrawerListItemBase {
    @Override
    public int getItemType() {
        return TYPE_LOADING;
    }
}
