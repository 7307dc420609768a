package flipboard.model;

import common.model.BaseModel;
import flipboard.service.MagazineVisibility;

/** A magazine of the user (or one they contribute to), as the server lists it. */
public class Magazine extends BaseModel {
    public String remoteid;
    public String magazineTarget;
    public String title;
    public String description;
    public String feedType;
    public String sourceURL;
    public Image image;
    public String magazineCategory;
    public MagazineVisibility magazineVisibility;
    public boolean magazineContributorsCanInviteOthers;
    public boolean magazineIsDefault;
    public Author author;

    public String getRemoteid() {
        return remoteid;
    }

    public String getMagazineTarget() {
        return magazineTarget;
    }

    public String getTitle() {
        return title;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    /** Whether everyone can see the magazine (it isn't private). */
    public boolean isMagazineVisible() {
        return magazineVisibility != MagazineVisibility.privateMagazine;
    }

    /** The owner of a magazine. */
    public static class Author extends BaseModel {
        public String userid;
        public String authorUsername;
        public String authorDisplayName;
        public Image authorImage;
    }
}
