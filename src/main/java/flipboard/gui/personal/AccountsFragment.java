/*
 * Builds and shows the list of services from services.json: services the user is signed into
 * appear under a your-accounts header, and services they can still sign into appear under an
 * add-account header. The tab flag goes into the argument bundle in newInstance and is read back
 * in onCreate. onActivityCreated creates the adapter and a loader with this fragment as listener,
 * and onServicesLoaded parses the data, builds the rows and posts them to the adapter on the main
 * thread. Account added or removed events rebuild the rows from the cached services. A click opens
 * the service's lists if an account exists, and starts login otherwise.
 */
package flipboard.gui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.BaseActivity;
import flipboard.activities.BaseFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.gui.ContentDrawerAdapter;
import flipboard.gui.ToastHelper;
import flipboard.gui.dialog.FLChoiceDialogFragment;
import flipboard.gui.dialog.FLDialogListenerAdapter;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemBase;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.AccountRemovedEvent;
import flipboard.service.AccountAddedEvent;
import flipboard.service.ContentGuideLoader;
import flipboard.service.FlipboardManager;
import flipboard.service.TargetHolder;
import flipboard.service.UserSession;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLogger;
import flipboard.util.NavigationHelper;
import flipboard.util.ThanksManager;

import app.resources.LayoutRes;
import app.resources.StringResources;

import app.json.JsonParser;

import app.util.rx.RxViewUtil;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of service to log into.
 */
public class AccountsFragment extends BaseFragment implements ContentGuideLoader.ContentGuideListener, AdapterView.OnItemClickListener {
    private static final FlipLogger log = FlipLogger.getOrCreate("social_networks");

    private ListView listView;
    ContentDrawerAdapter adapter;
    private ContentGuideLoader servicesRequest;
    /**
     * Services from the last successful load; null until then, and the account-event handler skips
     * rebuilding while it is null.
     */
    List<ConfigService> services;
    /**
     * Only decides whether a visibility change submits a usage event.
     */
    private boolean isTab;

    /**
     * Fragment arguments are kept when the system recreates the fragment, so the flag is read back
     * from the bundle in onCreate.
     */
    public static AccountsFragment newInstance(boolean isTab) {
        AccountsFragment fragment = new AccountsFragment();
        Bundle args = new Bundle();
        args.putBoolean("argument_is_tab", isTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the loader so results are no longer delivered to a destroyed fragment.
        servicesRequest.removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated ListView is itself the fragment's root view, so it is inflated without a
        // parent.
        listView = (ListView) inflater.inflate(LayoutRes.left_drawer_listview, null);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BaseActivity baseActivity = getBaseActivity();
        // Without an activity, no adapter or loader is created and no clicks or events are
        // handled.
        if (baseActivity == null) {
            return;
        }
        adapter = new ContentDrawerAdapter(baseActivity, null, null);
        listView.setAdapter(adapter);

        // Results arrive through onServicesLoaded or onServicesLoadFailed.
        servicesRequest = FlipboardManager.getInstance().createLoader("services.json", this);
        listView.setOnItemClickListener(this);

        // rebuild the list when the user session reports account events
        UserSession.events.events()
                .filter(new Predicate<TargetHolder>() {
                    @Override
                    public boolean test(TargetHolder targetHolder) {
                        // Only account add or remove events pass, because only they change which
                        // services count as signed in.
                        if (targetHolder instanceof AccountRemovedEvent || targetHolder instanceof AccountAddedEvent) {
                            return true;
                        }

                        return false;
                    }
                })
                .compose(RxViewUtil.<TargetHolder>bindTransformer(listView))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<TargetHolder>() {
                    @Override
                    public void accept(TargetHolder value) {
                        // Before the first load there is nothing to rebuild, and that load reads
                        // the current accounts when it builds the rows.
                        if (services != null) {
                            adapter.setItems(buildDrawerItems(services));
                        }
                    }
                })
                .subscribe();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if the fragment was created without an argument bundle, so
        // instances should come from newInstance.
        isTab = requireArguments().getBoolean("argument_is_tab");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only instances shown as a tab report entering the accounts table of contents.
        if (isTab) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
                    .set(UsageEvent.CommonEventData.type, "accounts").submit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is either the loaded entry or a copy carrying account details; both keep the
        // service id, so the account lookup works on either.
        final ConfigService service = (ConfigService) adapter.getItem(position);
        final UserSession userSession = FlipboardManager.getInstance().getUser();
        Account account = userSession.findAccount(service.id);
        if (account == null) {
            // log in
            if (userSession.needsFlipboardLogin() && "twitter".equals(service.id)) {
                String message = String.format(getString(StringResources.create_account_from_social_network_by_continuing),
                        service.getName());
                FLChoiceDialogFragment dialog = new FLChoiceDialogFragment();
                dialog.setTitle(message);
                dialog.setPositiveTextRes(StringResources.ok_button);
                dialog.setNegativeTextRes(StringResources.not_now_button);
                dialog.setListener(new FLDialogListenerAdapter() {
                    @Override
                    public void onPositiveClick(androidx.fragment.app.DialogFragment dialog) {
                        startLogin(service);
                    }
                });
                dialog.show(getParentFragmentManager(), "alert_dialog");
            } else {
                startLogin(service);
            }
        } else {
            // For a service with id twitter this gives getMyLists?service=twitter, the section
            // listing that account's lists.
            String url = "getMyLists?service=" + service.id;
            NavigationHelper.openServiceSection(getActivity(), service, url, null);
        }
    }

    @Override
    public void onServicesLoaded(String uri, byte[] data, boolean hit) throws IOException {
        // A null parse result is turned into an IOException so the loader sees the data as bad
        // rather than showing an empty list.
        final ConfigServices configServices = JsonParser.fromJson(data, ConfigServices.class);
        if (configServices == null) {
            throw new IOException("Bad data in services.json");
        } else {
            services = configServices.services;
            // The rows are built here, and only the adapter update is posted to the main thread.
            final List<ContentDrawerListItem> items = buildDrawerItems(services);
            FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(items);
                }
            });
        }
    }

    @Override
    public void onServicesLoadFailed(String error) {
        FlipLogger.MAIN.debug("Loading services failed");
    }

    /**
     * First collects sign-in candidates: services with showSignIn, except flipboard, googleplus
     * and facebook. Then walks all services in order, removing candidates that are already signed
     * in or hidden. Example: twitter (showSignIn, signed in), tumblr (showSignIn, not signed in),
     * facebook (signed in) gives a your-accounts header, a twitter copy, an add-account header,
     * then tumblr; facebook appears in neither section.
     */
    List<ContentDrawerListItem> buildDrawerItems(List<ConfigService> services) {
        List<ConfigService> signInServices = new ArrayList<ConfigService>(services.size());
        for (ConfigService service : services) {
            if (service.showSignIn && !service.id.equals("flipboard") && !service.id.equals("googleplus") && !service.id
                    .equals("facebook")) {
                signInServices.add(service);
            }
        }

        List<ContentDrawerListItem> items = new ArrayList<ContentDrawerListItem>(services.size());
        UserSession userSession = FlipboardManager.getInstance().getUser();
        boolean hasAccountHeader = false;
        for (ConfigService service : services) {
            Account account = userSession.findAccount(service.id);
            log.info("    service %s: logged in = %s", service.id, account != null);
            // Thanks is listed only when signed in and its show preference is on; it then falls to
            // the signed-in branch below.
            if (service.id.equals("thanks") && (account == null || !ThanksManager.getShowThanksPref())) {
                signInServices.remove(service);
            } else if (account == null && service.id.equals("googlereader")) {
                signInServices.remove(service);
            } else if (account != null && !service.id.equals("flipboard") && !service.id.equals("googleplus") && !service.id.equals("facebook")) {
                // The row shows the account's round icon and display name instead of the service's
                // own icon and description.
                ConfigService clone = service.copy();
                clone.icon = String.valueOf(account.getIconUrl());
                clone.clipRound = true;
                clone.description = String.valueOf(account.getDisplayName());
                // One header, added just before the first signed-in service.
                if (!hasAccountHeader) {
                    items.add(new ContentDrawerListItemHeader(String.valueOf(FlipboardManager.getInstance().getAppContext()
                            .getString(StringResources.your_accounts)), null));
                    hasAccountHeader = true;
                }
                items.add(clone);
                signInServices.remove(service);
            }
        }

        // The add-account header appears only if at least one candidate survived the second pass.
        if (signInServices.size() > 0) {
            String addAccountTitle = FlipboardManager.getInstance().getAppContext().getString(StringResources.add_account_section_title);
            items.add(new ContentDrawerListItemHeader(addAccountTitle, null));
            items.addAll(signInServices);
        }

        return items;
    }

    public void startLogin(ConfigService service) {
        // When offline, a toast is shown and the login screen is not opened.
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            ToastHelper.show(getBaseActivity(), getString(StringResources.network_not_available));
        } else {
            Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
            intent.putExtra("service", service.id);
            // Thanks logins also record that they were started from the accounts list.
            if (service.id.equalsIgnoreCase("thanks")) {
                intent.putExtra("extra_entry_point_for_thanks_login", "accountslist");
            }
            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialPane");
            startActivity(intent);
        }
    }
}
