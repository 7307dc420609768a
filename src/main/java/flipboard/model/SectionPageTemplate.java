package flipboard.model;

import java.util.List;

/** A page layout of a section: the areas (fractions of the page) that items are placed in, and when it may be used. */
public class SectionPageTemplate {

    /** One place for an item, in fractions of a tall page; on a wide page it is turned (x for y, width for height). */
    public static class Area {
        private final float x, y, width, height;
        /** The item may show its image here. */
        public final boolean media;
        public final boolean fullBleedPortrait, fullBleedLandscape;

        public Area(float x, float y, float width, float height, boolean media, boolean fullBleedPortrait, boolean fullBleedLandscape) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.media = media;
            this.fullBleedPortrait = fullBleedPortrait;
            this.fullBleedLandscape = fullBleedLandscape;
        }

        public float getX(boolean portrait) {
            return portrait ? x : y;
        }

        public float getY(boolean portrait) {
            return portrait ? y : x;
        }

        public float getWidth(boolean portrait) {
            return portrait ? width : height;
        }

        public float getHeight(boolean portrait) {
            return portrait ? height : width;
        }

        public boolean isFullBleed(boolean portrait) {
            return portrait ? fullBleedPortrait : fullBleedLandscape;
        }
    }

    private final String name;
    private final String description;
    private final List<String> types;
    private final int minWidthDp, minHeightDp, maxWidthDp, maxHeightDp;
    private final float maxFrequency;
    private final List<Area> areas;
    private final List<String> itemTypes;
    private final boolean allowedAsFirstPage, allowedAsFirstPartnerPage, hideHeader;

    /**
     * @param maxWidthDp, maxHeightDp 0 for no limit
     * @param maxFrequency the largest share of pages that may use it (0 for any)
     * @param itemTypes the item types it takes (null for all)
     */
    public SectionPageTemplate(String name, String description, List<String> types, int minWidthDp, int minHeightDp,
                               int maxWidthDp, int maxHeightDp, float maxFrequency, List<Area> areas, List<String> itemTypes,
                               boolean allowedAsFirstPage, boolean allowedAsFirstPartnerPage, boolean hideHeader) {
        this.name = name;
        this.description = description;
        this.types = types;
        this.minWidthDp = minWidthDp;
        this.minHeightDp = minHeightDp;
        this.maxWidthDp = maxWidthDp;
        this.maxHeightDp = maxHeightDp;
        this.maxFrequency = maxFrequency;
        this.areas = areas;
        this.itemTypes = itemTypes;
        this.allowedAsFirstPage = allowedAsFirstPage;
        this.allowedAsFirstPartnerPage = allowedAsFirstPartnerPage;
        this.hideHeader = hideHeader;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getTypes() {
        return types;
    }

    public float getMaxFrequency() {
        return maxFrequency;
    }

    public List<Area> getAreas() {
        return areas;
    }

    /** The areas, each placed for a tall (portrait) or wide page. */
    public List<Area> getAreas(boolean portrait) {
        return areas;
    }

    public int getNumberOfItems() {
        return areas.size();
    }

    public boolean isAllowedAsFirstPage(boolean partnerSection) {
        return partnerSection ? allowedAsFirstPartnerPage : allowedAsFirstPage;
    }

    public boolean getHideHeader() {
        return hideHeader;
    }

    /** Whether a page of this size (in dp) may use it. */
    public boolean fits(float widthDp, float heightDp) {
        return widthDp >= minWidthDp && heightDp >= minHeightDp
                && (maxWidthDp <= 0 || widthDp <= maxWidthDp) && (maxHeightDp <= 0 || heightDp <= maxHeightDp);
    }

    /** Whether it takes an item of this type. */
    public boolean takes(FeedItem item) {
        return itemTypes == null || itemTypes.contains(item.getType());
    }
}
