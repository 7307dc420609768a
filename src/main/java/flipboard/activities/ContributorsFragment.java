/*
 * Lists a magazine's owner and contributors, lets members with management rights invite people or
 * remove contributors with an undo window, and offers a name search on long lists. onCreate
 * resolves the Section from the id argument and decides canInvite; createContentView then builds
 * the adapter from that section. A long press on a non-owner row shows a confirm snackbar.
 * Confirming hides the row locally, keeps it in pendingRemoval and shows an undo snackbar. The
 * server removal is sent only when that snackbar is dismissed, when another removal is confirmed,
 * or when the fragment pauses.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

import base.resources.R;
import app.util.StringFormatter;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.ToastHelper;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.MagazineActions;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContributorsFragment extends BaseFragment {
    /**
     * Assigned in onCreate; the adapter, menu actions and removal calls all read it afterwards.
     */
    Section section;
    ContributorAdapter adapter;
    private ListView contributorsList;
    /**
     * Contributor already hidden from the list but not yet removed on the server; at most one is
     * held, since confirming a new removal commits the previous one first.
     */
    Commentary pendingRemoval;
    private FLToolbar toolbar;
    /**
     * Computed once in onCreate; it gates both the invite menu item and long-press removal.
     */
    boolean canInvite;

    /**
     * Stores the id under the same key that onCreate reads back through requireArguments.
     */
    public static ContributorsFragment newInstance(String sectionId) {
        ContributorsFragment fragment = new ContributorsFragment();

        Bundle args = new Bundle();
        args.putString("extra_section_id", sectionId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Keeps allItems as the unfiltered source and visibleItems as what the ListView shows; both
     * mix synthetic header and owner entries with real contributors.
     */
    class ContributorAdapter extends BaseAdapter implements Filterable {
        final List<Commentary> allItems = new ArrayList<>();
        final List<Commentary> visibleItems = new ArrayList<>();


        /**
         * Rebuilds both lists from scratch in a fixed order: owner header, owner row, member-count
         * header, then contributors. For example, 3 contributors give 6 rows. It also drops any
         * active search filter, because visibleItems becomes a full copy.
         */
        public void setSection(Section section) {
            List<Commentary> contributors = section.getContributors();
            visibleItems.clear();
            allItems.clear();

            // Owner header
            Commentary owner = new Commentary();
            owner.type = "header";
            owner.authorDisplayName = FlipboardManager.getInstance().getAppContext().getString(R.string.manage_people_magazine_owner);
            allItems.add(owner);

            owner = new Commentary();
            owner.type = "owner";
            owner.authorDisplayName = section.getAuthorName();
            // Without a cover item the owner row keeps only its display name, with no image or
            // username.
            FeedItem cover = section.getCoverItem();
            if (cover != null) {
                owner.authorImage = cover.getPrimaryItem().getAuthorImage();
                owner.authorUsername = cover.getPrimaryItem().getAuthorUsername();
            }
            allItems.add(owner);


            owner = new Commentary();
            owner.type = "header";
            int contributorCount = contributors != null ? contributors.size() : 0;
            // Only exactly one contributor uses the singular text; 0 (including a null list) and 2
            // or more go through the plural format with the count.
            if (contributorCount == 1) {
                owner.authorDisplayName = FlipboardManager.getInstance().getAppContext().getString(R.string.manage_people_magazine_member_singular_format);
            } else {
                owner.authorDisplayName = StringFormatter.format(FlipboardManager.getInstance().getAppContext().getString(
                        R.string.manage_people_magazine_members_plural_format), contributorCount);
            }
            allItems.add(owner);

            // All other ones
            if (contributors != null) {
                allItems.addAll(contributors);
            }
            visibleItems.addAll(allItems);
        }

        @Override
        public Filter getFilter() {
            // Per the Android Filter contract, performFiltering runs on a worker thread and
            // publishResults on the UI thread, so only publishResults touches visibleItems.
            return new Filter() {
                private List<Commentary> filterItems(CharSequence sequence) {
                    List<Commentary> items;
                    // An empty query returns allItems itself, so clearing the search shows every
                    // row again.
                    if (sequence.length() == 0) {
                        items = allItems;
                    } else {
                        items = new ArrayList<>();
                        // Matching is a case-insensitive substring test on authorDisplayName and
                        // includes header rows. A header stays only if its own text contains the
                        // query; for example "jo" keeps "John" and "Joanna" but normally drops
                        // both headers.
                        String query = sequence.toString().toLowerCase();
                        for (Commentary item : allItems) {
                            if (item.authorDisplayName.toLowerCase().contains(query)) {
                                items.add(item);
                            }
                        }
                    }
                    return items;
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // This local holds the filtered result and shadows the adapter's allItems
                    // field.
                    List<Commentary> allItems = filterItems(constraint);
                    FilterResults results = new FilterResults();
                    results.values = allItems;
                    results.count = allItems.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    visibleItems.clear();
                    // Only visibleItems is replaced; allItems stays intact, so later queries
                    // always filter the full set.
                    visibleItems.addAll((List<Commentary>) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is owner and contributor rows, type 1 is headers; getView depends on the
            // ListView recycling views of the same type, so the tag casts match.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Commentary item = getItem(position);
            return "header".equals(item.type) ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            Commentary item = getItem(position);
            // Headers are disabled so they cannot be clicked or long-pressed; click handlers are
            // attached only to contributor rows.
            boolean isDisabled = "header".equals(item.type);
            return !isDisabled;
        }

        class HeaderViewHolder {
            FLTextView title;

            HeaderViewHolder(View header) {
                title = (FLTextView) header.findViewById(R.id.title);
            }
        }

        /**
         * view2 is the parent list. A recycled view already carries its holder in its tag, so
         * inflation and findViewById happen once per view.
         */
        @Override
        public View getView(int position, View view, ViewGroup view2) {
            Commentary contributor = getItem(position);
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                ContributorViewHolder contributorViewHolder;
                if (view == null) {
                    view = View.inflate(view2.getContext(), R.layout.content_drawer_row_default, null);

                    contributorViewHolder = new ContributorViewHolder(view);
                    view.setTag(contributorViewHolder);
                } else {
                    contributorViewHolder = (ContributorViewHolder) view.getTag();
                }

                contributorViewHolder.bind(contributor);
            } else {
                HeaderViewHolder holder;
                if (view == null) {
                    view = View.inflate(view2.getContext(), R.layout.content_drawer_row_header, null);
                    holder = new HeaderViewHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) view.getTag();
                }

                holder.title.setText(contributor.authorDisplayName);
            }
            return view;
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Commentary getItem(int position) {
            return visibleItems.get(position);
        }

        /**
         * Removes from both lists so a later filter pass cannot bring the row back. List.remove
         * drops the first element equal to item by Commentary.equals.
         */
        public void removeItem(Commentary item) {
            visibleItems.remove(item);
            allItems.remove(item);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions in the current visible list, so they shift after filtering or
            // removal.
            return position;
        }

        /**
         * One holder per inflated row; bind replaces commentary each time, so click handlers
         * always act on the row's current contributor.
         */
        class ContributorViewHolder implements View.OnClickListener, View.OnLongClickListener {
            FLTextView topText;
            FLTextView bottomText;
            FLMediaView icon;
            FollowButton followButton;

            private Commentary commentary;

            ContributorViewHolder(View view) {
                topText = (FLTextView) view.findViewById(R.id.toptext);
                bottomText = (FLTextView) view.findViewById(R.id.bottomtext);
                icon = (FLMediaView) view.findViewById(R.id.listview_icon);
                followButton = (FollowButton) view.findViewById(R.id.follow_button);

                // Background, listeners, icon size and follow-button setup run once per inflated
                // view, not on every bind.
                view.setBackgroundResource(R.drawable.rich_item_grey_selector);

                view.setOnClickListener(this);
                view.setOnLongClickListener(this);

                // Fix up icon dimension
                int iconSize = FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.row_icon_size);
                ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
                iconParams.width = iconSize;
                iconParams.height = iconSize;

                icon.setVisibility(View.VISIBLE);
                followButton.setInverted(false);
                followButton.setFrom("magazine_contributors");
            }

            void bind(Commentary contributor) {
                this.commentary = contributor;

                topText.setText(contributor.authorDisplayName);
                bottomText.setText(contributor.authorUsername);

                // Clear the icon in case we have a recycled one
                icon.clear();
                ImageLoader.with(getContext())
                        .circle()
                        .placeholder(R.drawable.avatar_default)
                        .load(contributor.authorImage).into(icon);

                // The follow button shows only for signed-in users and only for contributors with
                // at least one section link; the first link is the one followed. The magazine's
                // remote id is passed as the feed id.
                if (!FlipboardManager.getInstance().getUser().isAnonymous() && contributor.sectionLinks != null && !contributor.sectionLinks.isEmpty()) {
                    followButton.setSection(FlipboardManager.getInstance().getUser().getSectionForLink(contributor.sectionLinks.get(0)));
                    followButton.setFeedId(section.getRemoteId());
                    followButton.setVisibility(View.VISIBLE);
                } else {
                    followButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(View view) {
                openContributorProfile(commentary);
            }

            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long press unconsumed when removal is not allowed.
                if (!canInvite) {
                    return false;
                }

                // The owner row can never be removed.
                if ("owner".equals(commentary.type)) {
                    return false;
                }

                confirmRemoveContributor(commentary);
                return true;
            }
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on section from onCreate, which the fragment lifecycle runs before view creation.
        View root = inflater.inflate(R.layout.magazine_contributors, container, false);
        toolbar = (FLToolbar) root.findViewById(R.id.toolbar);
        contributorsList = (ListView) root.findViewById(R.id.magazine_contributors_list);

        toolbar.setTitle(R.string.manage_people_title);

        adapter = new ContributorAdapter();
        adapter.setSection(section);
        contributorsList.setAdapter(adapter);

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            // The invite item shares the magazine link; super still runs for every item.
            if (item.getItemId() == R.id.menu_invite_contributors) {
                MagazineActions.shareSectionLink(activity, section, null, "magazine_contributors");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar was assigned in createContentView; it becomes the action bar only once an
        // activity is attached.
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.setSupportActionBar(toolbar);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = requireArguments();
        String sectionId = args.getString("extra_section_id");
        // Looks up or creates a magazine-type section for the given id; canInvite is derived from
        // it right after.
        section = FlipboardManager.getInstance().getUser().getOrCreateSection(sectionId, "magazine", null, null, null, false);
        canInvite = section.canManageContributors(FlipboardManager.getInstance().getUser());
    }

    /**
     * Undo snackbar with indefinite duration and swipe disabled, so it stays until undone or
     * replaced. Its dismissal is what sends the pending removal.
     */
    void showRemovedSnackbar() {
        Snackbar removedSnackbar = Snackbar.with(getActivity());
        removedSnackbar.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE);
        removedSnackbar.colorResource(R.color.gray_dark);
        removedSnackbar.text(R.string.manage_people_removed_member_singular_format);
        removedSnackbar.textColorResource(R.color.white);
        removedSnackbar.textTypeface(FlipboardManager.getInstance().getDefaultTypeface());

        removedSnackbar.actionLabel(R.string.undo_button);
        removedSnackbar.actionColorResource(R.color.blue);
        removedSnackbar.actionLabelTypeface(FlipboardManager.getInstance().getDefaultTypeface());


        removedSnackbar.actionListener(new ActionClickListener() {
            @Override
            public void onActionClicked(Snackbar snackbar) {
                // Clearing pendingRemoval before any dismissal means a later commitPendingRemoval
                // finds nothing to send.
                pendingRemoval = null;
                // The server has not been told yet, so the section still lists the contributor and
                // rebuilding restores the row; this also resets any search filter.
                adapter.setSection(section);
                adapter.notifyDataSetChanged();
            }
        });
        removedSnackbar.eventListener(new EventListener() {

            @Override
            public void onDismiss(Snackbar snackbar) {
                // After an undo this is a no-op, because pendingRemoval is already null.
                commitPendingRemoval();
            }

            @Override
            public void onShow(Snackbar snackbar) {
            }

            @Override
            public void onShowByReplace(Snackbar snackbar) {

            }

            @Override
            public void onShown(Snackbar snackbar) {

            }

            @Override
            public void onDismissByReplace(Snackbar snackbar) {

            }

            @Override
            public void onDismissed(Snackbar snackbar) {

            }
        });

        removedSnackbar.attachToAbsListView(contributorsList);
        removedSnackbar.swipeToDismiss(false);
        SnackbarManager.show(removedSnackbar);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends a removal still waiting for its undo snackbar when the screen stops being in the
        // foreground.
        commitPendingRemoval();
    }

    void commitPendingRemoval() {
        // Copying and then nulling the field before the request ensures that back-to-back calls,
        // such as dismiss followed by pause, send at most one request per contributor.
        final Commentary commentary = pendingRemoval;
        if (commentary != null) {
            pendingRemoval = null;
            section.removeContributor(commentary, new FlapClient.Callback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> result) {
                    // No-op
                }

                @Override
                public void onError(String message) {
                    BaseActivity activity = getBaseActivity();
                    // The toast appears only while the activity is resumed; the list is restored
                    // either way.
                    if (activity != null && activity.isResumed()) {
                        ToastHelper.show(activity, activity.getString(R.string.please_try_again_later));
                    }

                    // Re-fetch state
                    FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setSection(section);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    /**
     * Confirmation snackbar with a long timeout; if it times out without the action, nothing
     * changes.
     */
    void confirmRemoveContributor(final Commentary contributor) {
        Snackbar confirmSnackbar = Snackbar.with(getActivity());
        confirmSnackbar.duration(Snackbar.SnackbarDuration.LENGTH_LONG);
        confirmSnackbar.colorResource(R.color.gray_dark);
        confirmSnackbar.text(R.string.manage_people_remove_member);
        confirmSnackbar.textColorResource(R.color.white);
        confirmSnackbar.textTypeface(FlipboardManager.getInstance().getDefaultTypeface());

        confirmSnackbar.actionLabel(R.string.remove_button);
        confirmSnackbar.actionColorResource(R.color.red);
        confirmSnackbar.actionLabelTypeface(FlipboardManager.getInstance().getDefaultTypeface());

        confirmSnackbar.actionListener(new ActionClickListener() {
            @Override
            public void onActionClicked(Snackbar snackbar) {
                // Commits any earlier pending removal first so that only one can be pending. For
                // example, confirming B while A's undo is still showing sends A immediately and
                // makes B the pending one.
                commitPendingRemoval();
                pendingRemoval = contributor;
                adapter.removeItem(contributor);
                adapter.notifyDataSetChanged();

                // The row is hidden locally now; the server request waits for this snackbar's
                // dismissal or a pause.
                showRemovedSnackbar();
            }
        });
        confirmSnackbar.attachToAbsListView(contributorsList);
        confirmSnackbar.swipeToDismiss(false);

        SnackbarManager.show(confirmSnackbar);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.contributors, menu);
        // Users who cannot manage contributors do not see the invite action.
        if (!canInvite) {
            menu.removeItem(R.id.menu_invite_contributors);
        }

        // The count includes the two headers and the owner row, so search appears from 7
        // contributors up (7 + 3 = 10 rows).
        if (adapter.getCount() < 10) {
            // Hide the search option
            menu.removeItem(R.id.menu_search);
        } else {
            final MenuItem searchItem = menu.findItem(R.id.menu_search);
            final SearchView searchView = (SearchView) searchItem.getActionView();

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Every keystroke re-filters; Filter handles the work asynchronously and
                    // publishes through publishResults.
                    adapter.getFilter().filter(query);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false lets SearchView handle submit in its default way; filtering
                    // already happened on each change.
                    return false;
                }
            });

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // Close, then clear text
                        searchItem.collapseActionView();
                        // Clearing the query reaches onQueryTextChange with an empty string, which
                        // restores every row.
                        searchView.setQuery("", false);
                    }
                }
            });

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Resolves which profile to open: the owner uses the magazine's profile link, anyone else
     * their first section link.
     */
    void openContributorProfile(Commentary contributor) {
        if (contributor == null) {
            return;
        }

        FeedSectionLink sectionLink = null;
        // Special-cased owner
        if (contributor.type.equals("owner")) {
            sectionLink = section.getMeta().getProfileSectionLink();
        } else {
            if (contributor.sectionLinks != null && !contributor.sectionLinks.isEmpty()) {
                sectionLink = contributor.sectionLinks.get(0);
            }
        }
        Context context = getContext();
        // Nothing opens when there is no link or the fragment has no context.
        if (context == null || sectionLink == null) {
            return;
        }
        SectionLauncher.of(sectionLink).launch(context, "contributor_list");
    }
}
