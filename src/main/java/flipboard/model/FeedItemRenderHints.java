package flipboard.model;

import common.model.BaseModel;

/** How the server asks a group of items (and its header) to be shown. */
public class FeedItemRenderHints extends BaseModel {
    public String preferredLayoutStyle;
    public String subtitle;
    public Image headerImage;
}
