package flipboard.model;

/** The image tile of a content guide section; [perRow] of them share a row. */
public class ConfigBrick {
    public String imageURL;
    public int width;
    public int height;
    public int perRow = 1;
    public boolean showTitle;
    public boolean showAuthor;
    /** The section the brick opens (set when bricks are packed into rows). */
    public transient ConfigSection section;

    public String getImageURL() {
        return imageURL;
    }

    public boolean isDualBrick() {
        return false;
    }

    public boolean isTripleBrick() {
        return false;
    }

    /** Takes the tile fields of [other]. */
    protected void copyFrom(ConfigBrick other) {
        imageURL = other.imageURL;
        width = other.width;
        height = other.height;
        perRow = other.perRow;
        showTitle = other.showTitle;
        showAuthor = other.showAuthor;
        section = other.section;
    }
}
