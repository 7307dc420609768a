package flipboard.model;

import common.model.BaseModel;

/** A section the first launch can add to a new user's home (from the first-launch config). */
public class FirstRunSection extends BaseModel {
    public String remoteid;
    public String title;
    public String description;
    public String feedType;
    public String service;
    public String imageURL;
    /** Whether it starts out chosen in the list to choose from. */
    public boolean preselected;
}
