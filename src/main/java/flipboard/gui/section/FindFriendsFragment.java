/*
 * Shows a paged list of people to follow, filled either from server follow suggestions or by
 * reading contact email addresses off the device and sending them in batches. onCreate reads the
 * arguments, and onCreateView picks a section key, builds the list, subscribes to session events
 * and asks for the first page. loadNextPage is guarded by the hasMore and loading flags, and its
 * request answers through onSuccess or onError. Both callbacks post to the main thread to append
 * items, store the page key, settle hasMore and refresh the list and empty view. Coming back from
 * the login screen sets a flag, so the next answer is also logged as a usage event.
 */
package flipboard.gui.section;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.json.JsonParser;
import app.resources.LayoutRes;
import app.resources.ResourceIds;
import app.resources.StringResources;
import app.util.MathUtil;
import app.util.StringFormatter;
import app.util.rx.RxViewUtil;
import flipboard.activities.BaseActivity;
import flipboard.activities.BaseFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.ConfigSettings;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ItemsContainer;
import flipboard.service.AccountAddedEvent;
import flipboard.service.TargetHolder;
import flipboard.service.UserSession;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.SocialActions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FindFriendsFragment extends BaseFragment implements FlapClient.Callback<Map<String, Object>> {
    UserListAdapter adapter;
    String userId;
    String sectionKey;
    String serviceId;
    FlapClient.FollowSuggestionType listType;
    /**
     * Holds every page received so far; items are only appended, never removed.
     */
    final ArrayList<FeedSectionLink> items = new ArrayList<>();
    /**
     * Turned off when a non-email result has no page key, when the contacts cursor runs out, on
     * error, or while a needed social login is missing; turned on again when an account for
     * serviceId is added.
     */
    boolean hasMore = true;
    /**
     * True from the moment a request is sent until its callback runs on the main thread, so scroll
     * events can't start a second request; it also keeps the list visible in the empty-state
     * check.
     */
    boolean loading;
    /**
     * Paging token from the last result, passed back to followList; null asks for the first page.
     */
    String pageKey;
    private RecyclerView recyclerView;
    private ViewGroup emptyView;
    private TextView emptyTitleView;
    private TextView emptyButton;
    /**
     * Set only by onError; while true the empty view shows an error title and hides its button.
     */
    boolean loadError;

    private LinearLayoutManager layoutManager;

    /**
     * Turns the empty-state button into an invite that opens an email share with a subject and an
     * HTML body; the click does nothing if the fragment has no activity.
     */
    private void showInviteButton() {
        emptyButton.setVisibility(View.VISIBLE);
        emptyButton.setText(StringResources.follow_invite_friends_button);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = getBaseActivity();
                if (activity != null) {
                    SocialActions.shareByEmail(activity, getString(StringResources.follow_invite_email_subject),
                            getString(StringResources.follow_invite_email_body_html), null);
                }
            }
        });
    }
    /**
     * The contacts cursor is kept open between calls, so each batch of emails carries on from the
     * contact where the last batch stopped; onDestroy closes it.
     */
    private ContentResolver contentResolver;
    private Cursor cursor;
    /**
     * Set when the login screen returns, and cleared once the next server answer has been
     * reported.
     */
    private boolean awaitingLogin = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle b) {
        super.onCreateView(inflater, c, b);

        // Default section key from the list type; a non-empty serviceId below overrides it.
        switch (listType) {
            case SUGGESTED_FOLLOWERS:
                sectionKey = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                sectionKey = "find_friends_contacts";
                break;
            default:
                break;
        }

        ViewGroup v = (ViewGroup) inflater.inflate(LayoutRes.user_list, null);

        recyclerView = (RecyclerView) v.findViewById(ResourceIds.user_list_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        emptyView = (ViewGroup) v.findViewById(ResourceIds.empty);
        emptyTitleView = (TextView) v.findViewById(ResourceIds.empty_title);
        emptyButton = (TextView) v.findViewById(ResourceIds.empty_button);

        boolean hasService = !MathUtil.isNullOrEmpty(serviceId);
        if (listType == FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS) {
            // Example: serviceId "twitter" with no twitter account gives hasMore false, so
            // loadNextPage does nothing and the empty view asks for a login instead.
            boolean serviceIsSocial = hasService && !"flipboard".equals(serviceId);
            boolean isLoggedIntoService = FlipboardManager.getInstance().getUser().findAccount(serviceId) != null;
            // don't load while the user is not logged in to the social service
            if (serviceIsSocial && !isLoggedIntoService) {
                hasMore = false;
            }
        }

        if (hasService) {
            // serviceId may carry the email list type's enum name, which maps to the contacts key
            // whatever listType is.
            if (serviceId.equals(FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                sectionKey = "find_friends_contacts";
            } else {
                switch (serviceId) {
                    case "flipboard":
                        sectionKey = "find_friends_flipboard";
                        break;
                    case "twitter":
                        sectionKey = "find_friends_twitter";
                        break;
                    case "weibo":
                        sectionKey = "find_friends_weibo";
                        break;
                    default:
                        sectionKey = "find_friends";
                }
            }
        }

        adapter = new UserListAdapter(this, sectionKey);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires only when the last fully visible position equals items.size(), one past
                // the last loaded item; with 20 items, position 20 must be fully on screen.
                // Repeated scroll events are dropped by the loading check in loadNextPage.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == items.size()) {
                    loadNextPage();
                }
            }
        });

        // The event stream is tied to the root view and observed on the main thread, because the
        // handler changes items and the adapter.
        UserSession.events.events()
                .compose(RxViewUtil.<TargetHolder>bindTransformer(v))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(new io.reactivex.functions.Consumer<TargetHolder>() {
                    @Override
                    public void accept(TargetHolder event) {
                        if (event instanceof ItemsContainer) { // The user changed the follow state of a section
                            Section section = ((ItemsContainer) event).getSection();
                            // Look for this section in our items and update their flipboard following state
                            for (int i = 0; i < items.size(); i++) {
                                FeedSectionLink sectionLink = items.get(i);
                                // Every link whose remote id matches is updated, not only the
                                // first one.
                                if (sectionLink.remoteid.equals(section.getRemoteId())) {
                                    sectionLink.setFollowingAuthor(section.isFollowing());
                                }
                            }
                        } else if (event instanceof AccountAddedEvent) { // The user logged in to or out of a third party service
                            // If this is the service we're following based on, set the hasMore flag to true
                            // and reload the list.
                            if (serviceId != null && serviceId.equals(((AccountAddedEvent) event).getAccount().getService())) {
                                hasMore = true;
                                loadNextPage();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                })
                .subscribe();

        // Starting the load first sets loading to true, so updateEmptyState keeps the list visible
        // instead of flashing the empty view (unless hasMore is already false).
        loadNextPage();
        updateEmptyState();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            userId = extras.getString("uid");
            // Enum.valueOf throws if the listType string is absent or isn't a constant name.
            listType = FlapClient.FollowSuggestionType.valueOf(extras.getString("listType"));
            serviceId = extras.getString("serviceId");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Runs on a background thread from loadNextPage. It walks the contacts cursor one contact at a
     * time and queries that contact's email rows, until at least maxContacts addresses are
     * gathered or the contacts run out. A contact's addresses are all added together, so the
     * result can go past the limit: with max 50 and 49 gathered, a contact with 3 addresses gives
     * 52.
     */
    public ArrayList<String> loadEmailContacts(int maxContacts) {
        ArrayList<String> emails = new ArrayList<>();

        if (contentResolver == null) {
            contentResolver = getActivity().getContentResolver();
        }

        if (cursor == null) {
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }

        // The single argument array is reused for every contact's email query.
        String[] selectionArgs = new String[1]; // don't want to loop through and create a new new String[1] each time.
        while (emails.size() < maxContacts && hasMore) {
            // A cursor closed by onDestroy, or one with no rows left, ends the walk and stops all
            // later email batches.
            if (!cursor.isClosed() && cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
                selectionArgs[0] = contactId;

                // Selects email data rows whose contact id equals the current contact.
                Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", selectionArgs, null);
                while (emailCursor.moveToNext()) {
                    String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    if (!MathUtil.isNullOrEmpty(email)) {
                        emails.add(email);
                    }
                }
                // Each per-contact email cursor is closed right away; only the outer contacts
                // cursor stays open.
                emailCursor.close();
            } else {
                hasMore = false;
            }
        }
        return emails;
    }

    public void loadNextPage() {
        if (!hasMore || loading) {
            return;
        }

        loading = true;

        // Contacts are read off the main thread; the lookup request is then posted back to the
        // main thread. loading stays true until onSuccess or onError clears it.
        if (listType == FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
            FlipboardManager.getInstance().runAsync(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<String> emails = loadEmailContacts(ConfigSettings.getInstance().getMaxNumberEmailsPerLookupRequest());
                    FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            FlapClient client = FlipboardManager.getInstance().getFlapClient();
                            client.followListByEmails(userId, emails, serviceId, FindFriendsFragment.this);
                        }
                    });
                }
            });
        } else {
            // A missing serviceId or "flipboard" marks the request as a suggested-follow lookup.
            final boolean suggestedFollow = serviceId == null || serviceId.equals("flipboard");
            FlipboardManager.getInstance().getFlapClient().followList(userId, pageKey, listType,
                    suggestedFollow, serviceId, this);
        }
    }

    @Override
    public void onSuccess(final Map<String, Object> data) {
        // The raw map is turned back into JSON and parsed as a UserListResult; a null result
        // counts as no items and no page key.
        final UserListResult result = JsonParser.fromJson(JsonParser.toJson(data), UserListResult.class);
        final List<FeedSectionLink> itemsCopy = result != null ? result.items : null;
        // Runs on the callback's thread before posting; a null item list is reported as a failure.
        if (awaitingLogin) {
            reportConnectUsage(itemsCopy);
        }

        // This local copy hides the field of the same name; the posted runnable writes it into the
        // field.
        final String pageKey = result != null ? result.pageKey : null;
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            public void run() {
                loading = false;
                if (itemsCopy != null) {
                    items.addAll(itemsCopy);
                }
                FindFriendsFragment.this.pageKey = pageKey;
                // If pageKey == null, we're done loading the list, unless it's from the email list.
                // If it's from the email list we can't load all the contacts at once so just keep trying until we're done.
                if (FindFriendsFragment.this.pageKey == null && listType != FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    hasMore = false;
                }
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    /**
     * Sets which of list and empty view is shown, then the empty view's title and button. The
     * title is set even when the empty view is hidden.
     */
    void updateEmptyState() {
        if (!items.isEmpty() || loading) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        if (loadError) {
            if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                emptyTitleView.setText(StringResources.find_friends_request_error_text);
            } else {
                emptyTitleView.setText(StringResources.find_friends_no_internet_text);
            }

            emptyButton.setVisibility(View.GONE);
        } else {
            // Login and invite prompts are only for the signed-in user's own list; for anyone else
            // the title and button are left untouched.
            boolean isOwnUser = FlipboardManager.getInstance().getUser().uid.equals(userId);
            if (listType == FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS) {
                if (isOwnUser) {
                    boolean serviceIsSocial = !MathUtil.isNullOrEmpty(serviceId) && !"flipboard".equals(serviceId);
                    boolean isLoggedIntoService = FlipboardManager.getInstance().getUser().findAccount(serviceId) != null;
                    // Example: serviceId "weibo" with no weibo account asks for a login;
                    // "flipboard" or an empty id gives the Flipboard suggestions text; a connected
                    // social service gives that service's empty text.
                    boolean mustLogInToService = serviceIsSocial && !isLoggedIntoService;
                    if (mustLogInToService) {
                        final ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
                        emptyTitleView.setText(StringFormatter.format(getString(StringResources.follow_not_logged_in_to_social_network_format, service.displayName())));
                        emptyButton.setVisibility(View.VISIBLE);
                        emptyButton.setText(StringResources.login_button);
                        emptyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent serviceLoginIntent = new Intent(getActivity(), ServiceLoginActivity.class);
                                serviceLoginIntent.putExtra("service", serviceId);
                                serviceLoginIntent.putExtra("viewSectionAfterSuccess", false);
                                // Request code 0 is what onActivityResult looks for to mark the
                                // login as pending.
                                startActivityForResult(serviceLoginIntent, 0);
                            }
                        });
                    } else if (!serviceIsSocial) {
                        emptyTitleView.setText(StringResources.follow_empty_flipboard_suggestions);
                        showInviteButton();
                    } else {
                        final ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
                        // The format string comes from the app context rather than the fragment.
                        emptyTitleView.setText(StringFormatter.format(FlipboardManager.getInstance().getAppContext().getString(StringResources.follow_empty_social_network_suggestions_format), service.displayName()));
                        showInviteButton();
                    }
                }
            } else if (listType == FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                if (isOwnUser) {
                    emptyTitleView.setText(StringResources.follow_empty_suggestions_from_email);
                    showInviteButton();
                }
            }
        }
    }

    @Override
    public void onError(String errorMessage) {
        if (awaitingLogin) {
            reportConnectUsage(null);
        }
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                // An error ends paging: with hasMore false and no page key, nothing more loads
                // until an added account for this service turns hasMore back on.
                loadError = true;
                loading = false;
                hasMore = false;
                pageKey = null;
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent) {
        // The result code is ignored, so a cancelled login also marks the next answer for
        // reporting.
        if (i == 0) { // This is the login request we initiated above.
            awaitingLogin = true;
        }
        super.onActivityResult(i, i1, intent);
    }

    /**
     * Logs a connect event for serviceId: success 1 with the item count when items arrived, or 0
     * when they are null. Clearing awaitingLogin afterwards means only the first answer after a
     * login is reported.
     */
    private void reportConnectUsage(List<FeedSectionLink> items) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceId);
        if (items != null) {
            event.set(UsageEvent.CommonEventData.success, 1);
            event.set(UsageEvent.CommonEventData.num_items, items.size());
        } else { // failure
            event.set(UsageEvent.CommonEventData.success, 0);
        }
        event.submit();
        awaitingLogin = false;
    }
}
