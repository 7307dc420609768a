package flipboard.model;

/** A header row that lets the user switch the content guide's edition. */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemHeader {
    public final GuideSwitch guideSwitch;

    public ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch guideSwitch) {
        super(guideSwitch.title, null);
        this.guideSwitch = guideSwitch;
    }

    @Override
    public int getItemType() {
        return TYPE_HEADER_WITH_GUIDE_SWITCHER;
    }
}
