package flipboard.model;

import common.model.BaseModel;

import java.util.List;

/** An account of the user on a service (flipboard, twitter, a publisher …), as the server lists it. */
public class UserService extends BaseModel {
    public String service;
    public String userid;
    public String screenname;
    public String name;
    public String profileImageURL;
    public boolean isSubscriber;
    public boolean isEntitled;
    /** The service's web pages for the account (manage subscription, account settings …). */
    public List<WebLink> links;
    /** Whether the user may buy a subscription of the service through the app. */
    public boolean allowedToSubscribe = true;
    /** How much of a subscription service the user has: "all" (subscribed) or "none" (not, or expired). */
    public String subscriptionLevel;

    /** The email of a Flipboard account, and whether the user has confirmed it. */
    public String email;
    public boolean confirmedEmail;
    /** The bio of a Flipboard account. */
    public String description;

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

    public List<WebLink> getLinks() {
        return links;
    }

    public boolean getAllowedToSubscribe() {
        return allowedToSubscribe;
    }
}
