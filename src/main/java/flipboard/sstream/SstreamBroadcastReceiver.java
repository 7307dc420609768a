/*
 * Receives a broadcast carrying either an OAuth token or a uid/tuuid pair, plus optional category
 * names, and brings the app's user session in line with it. onReceive reads the extras and then
 * takes one of two paths into syncUser. With a token, FlapClient converts it asynchronously and
 * the ids come back in the callback. Without one, the broadcast's uid and tuuid are used directly.
 * syncUser branches on whether the session is logged in: a mismatched uid pushes the app's own
 * identity back through ShareUtil, and a matching uid adds the account section for the service. A
 * logged-out session adopts the uid, stores tuuid and udid, down-syncs, and seeds sections from
 * the categories and the first-launch config.
 */
package flipboard.sstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import flipboard.app.CoreInitializer;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.Account;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSession;
import flipboard.util.FlipLogger;
import flipboard.util.ShareUtil;

import app.config.FirstLaunchConfigProvider;
import app.util.MathUtil;
import lib.toolbox.MessageObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static flipboard.toolbox.usage.UsageEvent.NAV_FROM_SSTREAM_DEFAULT;

/**
 * Broadcast receiver that syncs the user state sent by sstream.
 */
public class SstreamBroadcastReceiver extends BroadcastReceiver {
    private static final FlipLogger logger = FlipLogger.getOrCreate("sstream");
    /**
     * Written by every onReceive and read by syncUser to decide whether to clear the session; null
     * means the broadcast carried no token and took the direct uid path.
     */
    private String oauthToken = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        CoreInitializer.init(context); // the broadcast may start the app's process
        String uid = intent.getStringExtra("uid");
        String tuuid = intent.getStringExtra("tuuid");
        final String serviceName = intent.getStringExtra("logged_in_to_service");
        oauthToken = intent.getStringExtra("oauth_token");
        // When this flag is false the list stays empty, so syncUser adds no category sections even
        // for a logged-out user.
        boolean shouldSyncCategories = intent.getBooleanExtra("sync_categories", false);
        final List<String> categories = new ArrayList<String>();

        if (shouldSyncCategories) {
            ArrayList<String> newsStreamCategories = intent.getStringArrayListExtra("news_stream_categories");
            if (newsStreamCategories != null) {
                for (String category : newsStreamCategories) {
                    // Lowercased with a fixed locale so the lookup in addMatchingSections compares
                    // against lowercased section titles; for example "Tech" becomes "tech".
                    categories.add(category.toLowerCase(Locale.US));
                }
            }
        }

        // The tuuid and token reach the log only through maskValue, while uid and serviceName are
        // logged as received.
        String maskTUUID = FlipLogger.maskValue(6, tuuid);
        String maskedOauthToken = FlipLogger.maskValue(6, oauthToken);
        FlipLogger.log(FlipLogger.LogLevel.DEBUG, "api broadcast received, uid: %s, tuuid %s, serviceName %s, oauthToken %s"
                , uid, maskTUUID, serviceName, maskedOauthToken);

        // The same session object is handed to both sync paths and captured by the async callbacks
        // below.
        final UserSession session = FlipboardManager.getInstance().getUser();

        /*
         * Convert OAuth token to userid if one was sent.
         */
        if (oauthToken != null) {
            FlipLogger.log(FlipLogger.LogLevel.DEBUG, "Converting token to userid, session id tuple ...");
            FlapClient flapClient = FlipboardManager.getInstance().getFlapClient();
            // Conversion is asynchronous, so onReceive returns before syncUser runs on this path;
            // the server's udid and tuuid replace anything the broadcast sent.
            flapClient.convertOAuthToken(session, oauthToken, new FlapClient.Callback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> data) {
                    FlipLogger.MAIN.debug("ConvertToken success %s", data);
                    // Missing keys yield null; a null uid then counts as a mismatch for a
                    // logged-in session, or skips uid adoption for a logged-out one.
                    String uid = MathUtil.getString(data, "userid", null);
                    String udid = MathUtil.getString(data, "udid", null);
                    String tuuid = MathUtil.getString(data, "tuuid", null);
                    FlipLogger.log(FlipLogger.LogLevel.DEBUG, "ConvertToken success. Userid is %s", uid);
                    syncUser(session, uid, udid, tuuid, serviceName, categories);
                }

                @Override
                public void onError(String error) {
                    // On failure nothing is synced and the session is left untouched; the error is
                    // only logged.
                    FlipLogger.MAIN.error("ConvertToken failure %s", error);
                    FlipLogger.log(FlipLogger.LogLevel.ERROR, "ConvertToken failure %s", error);
                }
            });
        } else if (uid != null && tuuid != null) {
            FlipLogger.log(FlipLogger.LogLevel.DEBUG, "Received userid without authtoken, session id tuple, now sync user ...");
            syncUser(session, uid, FlipboardManager.getInstance().getUdid(), tuuid, serviceName, categories);
        } else {
            FlipLogger.log(FlipLogger.LogLevel.ERROR, "no user info found to sync user state");
        }
    }


    /**
     * Reconciles the received ids with the session; serviceName and categories are applied only on
     * the branches that call addAccountSection or add category sections.
     */
    private void syncUser(final UserSession session, String uid, String udid, String tuuid, final String serviceName, final List<String> categories) {
        if (session.isLoggedIn()) {
            // A null uid is treated as a mismatch. For example, app uid "123" and received "456"
            // leads to syncUserChange with the app's own tuuid, so the app's identity wins instead
            // of the received one.
            if (uid == null || !session.uid.equals(uid)) {
                FlipLogger.log(FlipLogger.LogLevel.DEBUG,
                        "Userid synced from api is %s, but app already has userid %s, fire SStream intent to sync app userid %s"
                        , FlipLogger.maskValue(3, uid), session.uid, session.uid);
                ShareUtil.syncUserChange(session, FlipboardManager.getInstance().getTuuid(), null, false);
            } else {
                addAccountSection(session, serviceName);
                FlipLogger.log(FlipLogger.LogLevel.DEBUG, "Userid synced from api is the same as app userid. Add new service %s", serviceName);
            }
        } else {
            // User is logged out in app.
            // Update the session with the received userid and ids if the userid is valid.
            FlipLogger.log(FlipLogger.LogLevel.DEBUG, "App does not have userid yet. Setting it up ...");
            // The session is cleared only on the direct-id path; on the token path the existing
            // logged-out session is kept.
            if (oauthToken == null) {
                FlipboardManager.getInstance().clearSession();
            }
            // "0" is skipped outright, non-numeric text throws and is caught below, and negative
            // numbers parse but fail the check; "-5" is logged as invalid.
            if (uid != null && !uid.equals("0")) {
                try {
                    Long uidLong = Long.parseLong(uid);
                    if (uidLong >= 0) {
                        // Order: register the session, persist tuuid and udid, set both
                        // identities, set the uid, then start the down sync, so the sync runs with
                        // the new ids in place.
                        FlipboardManager.getInstance().setUser(session);
                        FlipboardManager.getInstance().getAppContext().getSharedPreferences("uid-prefs", Context.MODE_PRIVATE).edit()
                                .putString("tuuid", tuuid).putString("udid", udid)
                                .apply();
                        FlipboardManager.getInstance().setIdentity("Sstream", tuuid);
                        FlipboardManager.getInstance().setDeviceIdentity("Sstream", udid);
                        session.setUid(uid);

                        session.syncWithServer(new MessageObserver<UserSession, UserSession.SyncState, Object>() {
                            @Override
                            public void onMessage(UserSession sender, UserSession.SyncState state, Object object) {
                                // Only SYNC_SUCCEEDED adds the account section; every other state
                                // is ignored, so a failed sync adds no account section.
                                if (state == UserSession.SyncState.SYNC_SUCCEEDED) {
                                    FlipLogger.log(FlipLogger.LogLevel.DEBUG, "App down sync succeeded");
                                    addAccountSection(session, serviceName);
                                }
                            }
                        });
                        logger.debug("SstreamBroadcastReceiver: Down sync");
                    } else {
                        logger.debug("UID from sstream was invalid: %s", uid);
                    }
                } catch (NumberFormatException ex) {
                    // A parse failure only prints the trace; the category step below still runs.
                    ex.printStackTrace();
                }
            }
            // Add category sections if user is logged out, and if at least 1 category is set.
            if (categories != null && categories.size() > 0) {
                int numStartingSections = 0;
                ConfigFirstLaunch configFirstLaunch = FirstLaunchConfigProvider.INSTANCE.getConfig();
                // With no first-launch config no category or default sections are added.
                if (configFirstLaunch != null) {
                    if (!categories.isEmpty()) {
                        numStartingSections = addMatchingSections(session, configFirstLaunch, categories);
                        // Three or more matches are enough and the defaults are skipped; with
                        // fewer, the match count is passed on so first-run sections top up the
                        // rest, for example 1 match gives addFirstRunSections(config, 1,
                        // "sstream_default").
                        if (numStartingSections >= 3) {
                            return;
                        }
                    }
                    session.addFirstRunSections(configFirstLaunch, numStartingSections, "sstream_default");
                }
            }
        }
    }

    /**
     * Walks the config's candidate sections in order, adds and enables each one whose lowercased
     * title appears in categories, and returns how many were added; an empty list returns 0.
     */
    private int addMatchingSections(UserSession session, ConfigFirstLaunch configFirstLaunch, List<String> categories) {
        int numStartingSections = 0;
        for (FirstRunSection section : configFirstLaunch.SectionsToChooseFrom) {
            if (categories.contains(section.title.toLowerCase())) {
                Section section2 = new Section(section, section.title);

                // Each match is added before being enabled, tagged with the same nav source used
                // for account sections.
                session.addSection(section2, true, true, NAV_FROM_SSTREAM_DEFAULT, null, null);
                ((Section) section2).setEnabled(true);
                numStartingSections++;
            }
        }
        return numStartingSections;
    }

    /**
     * No-op when serviceName is null. Otherwise the account lookup runs only after refreshUserInfo
     * succeeds, and the section keyed by the account's remote id replaces any existing one.
     * Refresh errors and a missing account are both silently ignored.
     */
    private void addAccountSection(final UserSession session, final String serviceName) {
        if (serviceName != null) {
            session.refreshUserInfo(new FlapClient.Callback() {
                @Override
                public void onSuccess(Object o) {
                    Account account = session.findAccount(serviceName);
                    if (account != null) {
                        Section accountSection = new Section(account.getRemoteId());
                        accountSection.setEnabled(true);
                        session.replaceSection(accountSection, NAV_FROM_SSTREAM_DEFAULT);
                    }
                }

                @Override
                public void onError(String message) {
                }
            });
        }
    }
}
