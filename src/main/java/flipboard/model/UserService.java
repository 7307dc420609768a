package flipboard.model;

import common.model.BaseModel;

/** An account of the user on a service (flipboard, twitter, a publisher …), as the server lists it. */
public class UserService extends BaseModel {
    public String service;
    public String userid;
    public String screenname;
    public String name;
    public String profileImageURL;
    public boolean isSubscriber;
    public boolean isEntitled;

    public String getService() {
        return service;
    }

    public String getUserid() {
        return userid;
    }

    public boolean isSubscriber() {
        return isSubscriber;
    }

    public boolean isEntitled() {
        return isEntitled;
    }
}
