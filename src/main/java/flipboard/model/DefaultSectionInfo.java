package flipboard.model;

import common.model.BaseModel;

/** A section a new user's table of contents starts with (per locale, from the server). */
public class DefaultSectionInfo extends BaseModel {
    public String remoteid;
    public String title;
    public String imageURL;
}
