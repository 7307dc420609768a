package flipboard.model;

import java.util.List;

/**
 * A service the app can show or sign in to (flipboard, twitter, a paywalled publisher …), as the
 * config from the server describes it.
 */
public class ConfigService extends ContentDrawerListItemBase implements Cloneable {
    /** "disabled": a feed loads its next page when the user pulls past its last page, not ahead by itself. */
    public String pullToLoadMore;

    public String id;
    public String name;
    public String icon;
    /** The icon is shown round (an account's avatar, in the accounts list). */
    public boolean clipRound;
    public String verifiedImageURL;
    public boolean fromServer;
    public boolean isSubscriptionService;
    /** The device models (Build.MODEL) the service is offered on, when it is limited to some. */
    public List<String> whitelistedDeviceNames;
    public boolean showSignIn;
    public boolean supportsUnreadCounts;
    public boolean supportsLike;
    public boolean supportsUnlike;
    public boolean canShare;
    public String likeIconStyle;
    public String shareIconStyle;
    public String primaryShareButtonTitleKey;
    public String secondaryShareButtonTitleKey;
    public String pastTenseShareAlertTitle;
    public String singularShareItemString;
    public String authenticationEndPoint;
    public String authenticationUserNameKey;
    public String subsectionMethodName;
    public String tocServiceTileColor;
    public String tocSignInText;
    /** The page shown to a signed-out user of a subscription service (or the name of a page the app resolves). */
    public String stateNonAuthenticatedHTML;
    /**
     * The pages shown on a paywalled section, by the user's state and the device; the ...NoSubscribeHTML ones
     * are shown where the user can't subscribe through the app.
     */
    public String stateNonAuthenticatedSmartphoneHTML;
    public String stateNonAuthenticatedSmartphoneNoSubscribeHTML;
    public String stateNonAuthenticatedTabletHTML;
    public String stateNonAuthenticatedTabletNoSubscribeHTML;
    public String stateAuthenticatedNonSubscriberSmartphoneHTML;
    public String stateAuthenticatedNonSubscriberSmartphoneNoSubscribeHTML;
    public String stateAuthenticatedNonSubscriberTabletHTML;
    public String stateAuthenticatedNonSubscriberTabletNoSubscribeHTML;
    public String stateAuthenticatedNonEntitledSmartphoneHTML;
    public String stateAuthenticatedNonEntitledSmartphoneNoSubscribeHTML;
    public String stateAuthenticatedNonEntitledTabletHTML;
    public String stateAuthenticatedNonEntitledTabletNoSubscribeHTML;

    @Override
    public int getItemType() {
        return TYPE_SERVICE;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The name to show: the service's name, else its id. */
    public String displayName() {
        return name != null ? name : id;
    }

    /** The URL of the service's icon. */
    @Override
    public String getIcon() {
        return icon;
    }

    public String pastTenseShareAlertTitle() {
        return pastTenseShareAlertTitle;
    }

    public String singularShareItemString() {
        return singularShareItemString;
    }

    public String tocSignInText() {
        return tocSignInText;
    }

    public ConfigService copy() {
        try {
            return (ConfigService) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
    public String stateNonAuthenticatedSmartphoneHTML(boolean allowSubscribe) {
        return allowSubscribe ? stateNonAuthenticatedSmartphoneHTML : stateNonAuthenticatedSmartphoneNoSubscribeHTML;
    }

    public String stateNonAuthenticatedTabletHTML(boolean allowSubscribe) {
        return allowSubscribe ? stateNonAuthenticatedTabletHTML : stateNonAuthenticatedTabletNoSubscribeHTML;
    }

    public String stateAuthenticatedNonSubscriberSmartphoneHTML(boolean allowSubscribe) {
        return allowSubscribe ? stateAuthenticatedNonSubscriberSmartphoneHTML : stateAuthenticatedNonSubscriberSmartphoneNoSubscribeHTML;
    }

    public String stateAuthenticatedNonSubscriberTabletHTML(boolean allowSubscribe) {
        return allowSubscribe ? stateAuthenticatedNonSubscriberTabletHTML : stateAuthenticatedNonSubscriberTabletNoSubscribeHTML;
    }

    public String stateAuthenticatedNonEntitledSmartphoneHTML(boolean allowSubscribe) {
        return allowSubscribe ? stateAuthenticatedNonEntitledSmartphoneHTML : stateAuthenticatedNonEntitledSmartphoneNoSubscribeHTML;
    }

    public String stateAuthenticatedNonEntitledTabletHTML(boolean allowSubscribe) {
        return allowSubscribe ? stateAuthenticatedNonEntitledTabletHTML : stateAuthenticatedNonEntitledTabletNoSubscribeHTML;
    }
}
