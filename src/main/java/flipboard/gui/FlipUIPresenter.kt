/*
 * Builds the RecyclerView shown in the flip sheet, listing the user's magazines and later their
 * community groups as targets for flipping the item with the given remote id. The constructor
 * assembles a list of sealed FlipUIItemView entries, each carrying an integer view type. The inner
 * adapter reads that shared items list to pick and bind one of four view holders. Magazine rows
 * call the flipInTo callback on tap, while the create rows launch CreateCustomMagazineActivity
 * instead. Group magazines arrive asynchronously from the network and are appended to the same
 * list, followed by a full adapter refresh.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import core.res.R
import app.util.AppUtils
import app.util.ColorFilters
import app.util.rx.DisposableSubscriber
import flipboard.activities.BaseActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import flipboard.service.FlipboardAccountHelper.UpdatePrompter
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.UserSession
import flipboard.util.ImageLoader
import flipboard.util.activity as baseActivity
import flipboard.util.bindTo
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * The contents of the flip sheet.
 */
class FlipUIPresenter(
        private val activity: BaseActivity,
        remoteId: String?,
        private val flipInTo: (Magazine) -> Unit
) {
    /**
     * View type constants stored in each FlipUIItemView.type. getItemViewType returns them and
     * onCreateViewHolder maps them back, with any value other than 0, 1 or 2 falling through to
     * MagazineViewHolder.
     */
    companion object {
        private const val HEADER = 0
        private const val CREATE_MAGAZINE = 1
        private const val SUGGESTED_MAGAZINE = 2
        private const val MAGAZINE = 3
    }

    /**
     * Created in init rather than passed in; callers take this view and place it in the sheet
     * themselves.
     */
    val contentView: RecyclerView

    private val adapter = FlipUIAdapter()

    /**
     * Read by every adapter callback. It is replaced in init, and each change is followed by
     * notifyDataSetChanged so counts and positions stay consistent.
     */
    private var items: List<FlipUIItemView> = listOf()

    init {
        // View
        contentView = RecyclerView(activity)
        // Vertical and not reversed, so the order built below is the top-to-bottom order on
        // screen.
        contentView.layoutManager = LinearLayoutManager(contentView.baseActivity, RecyclerView.VERTICAL, false)
        contentView.adapter = adapter

        // Model

        val newItems: MutableList<FlipUIItemView> = ArrayList()
        // Sections come in a fixed order: header, the user's magazines, the create row,
        // suggestions when no magazines remain, then groups appended later.
        val magazinesTitle: String = activity.resources.getString(R.string.magazines)
        newItems.add(FlipUIItemView.FlipUIHeader(magazinesTitle))

        val user: UserSession = FlipboardManager.instance.user

        // The magazine whose remoteid equals remoteId is left out, so the list never offers the
        // magazine the item came from. With remoteId null, only magazines with a null remoteid are
        // dropped.
        val magazines: List<FlipUIItemView.FlipUIItem> = user.allMagazines
                .filter { it.remoteid != remoteId }
                .map { FlipUIItemView.FlipUIItem(it) }
        newItems.addAll(magazines)
        // The create row always follows the user's magazines and carries remoteId, which the
        // create screen receives as its placeholder.
        newItems.add(FlipUIItemView.FlipUICreateMagazine(remoteId))

        // Suggestions show only when the filtered list is empty. For example, a user whose sole
        // magazine is the source one also sees them.
        if (magazines.isEmpty()) {
            val newMagazinesTitle: String = activity.getString(R.string.suggested_magazines_to_make)
            newItems.add(FlipUIItemView.FlipUIHeader(newMagazinesTitle))

            // All three suggestions use public visibility. The color resource is passed as
            // iconResId and later applied as the tile background.
            newItems.add(FlipUIItemView.FlipUICreateSuggestedMagazine(R.string.read_later, R.color.toc_tile_placeholder_1, MagazineVisibility.publicMagazine, remoteId))
            newItems.add(FlipUIItemView.FlipUICreateSuggestedMagazine(R.string.travel_ideas_magazine, R.color.toc_tile_placeholder_2, MagazineVisibility.publicMagazine, remoteId))
            newItems.add(FlipUIItemView.FlipUICreateSuggestedMagazine(R.string.recipes_magazine, R.color.toc_tile_placeholder_3,  MagazineVisibility.publicMagazine, remoteId))

        }

        this.items = newItems
        this.adapter.notifyDataSetChanged()

        // Fetches community groups for the current user on the io scheduler. The stream is bound
        // to contentView and observed on the main thread, so the list edits below run on the UI
        // thread.
        val groups: Observable<CommunityListResult> = FlipboardManager.instance.flapNetwork.getUserCommunityGroups(FlipboardManager.instance.user.uid)
                .subscribeOn(Schedulers.io())
        val boundGroups: Observable<CommunityListResult> = groups.bindTo(this.contentView)
        AppUtils.observeOnMain(boundGroups).doOnNext(object : Consumer<CommunityListResult> {
            override fun accept(result: CommunityListResult) {
                // Groups are filtered by the same remoteId rule as magazines. Null or empty
                // communities leave the list unchanged and add no header.
                val groupMagazines: List<Magazine>? = result.communities?.filter { it.remoteid != remoteId }
                if (groupMagazines != null && groupMagazines.isNotEmpty()) {
                    val title: String = activity.resources.getString(R.string.profile_metric_groups_plural).uppercase()
                    // Appends to the same newItems list already assigned to items, so the group
                    // header and rows land after everything built synchronously.
                    newItems.add(FlipUIItemView.FlipUIHeader(title))
                    newItems.addAll(groupMagazines.map { FlipUIItemView.FlipUIItem(it) })
                    items = newItems
                    adapter.notifyDataSetChanged()
                }
            }
        }).subscribe(DisposableSubscriber<CommunityListResult>())
    }

    /**
     * Takes count, view type and bound data from the presenter's items on each call rather than
     * keeping its own copy.
     */
    private inner class FlipUIAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = this@FlipUIPresenter.items.size

        override fun getItemViewType(position: Int): Int {
            return this@FlipUIPresenter.items.get(position).type
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Each holder type matches exactly one item subclass through the shared type
            // constants, so these casts hold only while type and class stay paired in
            // FlipUIItemView.
            when (holder) {
                is HeaderViewHolder -> holder.bind(this@FlipUIPresenter.items[position] as FlipUIItemView.FlipUIHeader)
                is CreateMagazineViewHolder -> holder.bind(this@FlipUIPresenter.items[position] as FlipUIItemView.FlipUICreateMagazine)
                is SuggestedMagazineViewHolder -> holder.bind(this@FlipUIPresenter.items[position] as FlipUIItemView.FlipUICreateSuggestedMagazine)
                is MagazineViewHolder -> holder.bind(this@FlipUIPresenter.items[position] as FlipUIItemView.FlipUIItem)
            }
        }

        /**
         * flipInTo is handed only to magazine rows, the only ones that flip directly.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                HEADER -> return HeaderViewHolder(parent)
                CREATE_MAGAZINE -> return CreateMagazineViewHolder(parent)
                SUGGESTED_MAGAZINE -> return SuggestedMagazineViewHolder(parent)
                else -> return MagazineViewHolder(parent, this@FlipUIPresenter.flipInTo)
            }
        }

    }

    /**
     * Inflates flip_ui_header without attaching it to the parent, because RecyclerView adds the
     * view itself.
     */
    private class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_header, parent, false)) {

        private val headerTextView: TextView by bindView(R.id.flip_ui_header_text)

        fun bind(header: FlipUIItemView.FlipUIHeader) {
            this.headerTextView.text = header.title
        }

    }

    /**
     * The "Create a magazine" item in flip ui
     */
    private class CreateMagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_item, parent, false)) {

        private val titleTextView: TextView by bindView(R.id.flip_ui_item_title)
        private val descriptionTextView: TextView by bindView(R.id.flip_ui_item_description)
        private val imageView: ImageView by bindView(R.id.flip_ui_item_image)

        /**
         * Written on each bind and read when the row is clicked. The click listener is installed
         * once in init, while the holder may be rebound many times.
         */
        private var createTitle: String? = null

        /**
         * The icon, colors and texts never change for this row, so they are set once at creation
         * rather than in bind.
         */
        init {
            val activity = itemView.baseActivity

            this.imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_badge_add))
            this.imageView.setColorFilter(ColorFilters.createColorFilter(activity, R.color.brand_red))
            this.imageView.setBackgroundResource(R.drawable.create_magazine_background)

            this.titleTextView.text = activity.getString(R.string.create_new_magazine)
            this.descriptionTextView.text = activity.getString(R.string.make_a_magazine_for_collecting_title)

            // Passes createTitle as the placeholder, which is null until bind has run.
            itemView.setOnClickListener {
                CreateCustomMagazineActivity.start(
                    activity,
                    CreateCustomMagazineActivity.MagazineType.Magazine,
                    false,
                    "flip_ui",
                    2732,
                    placeholder = createTitle
                )
            }
        }

        fun bind(magazineCreateItem: FlipUIItemView.FlipUICreateMagazine) {
            this.createTitle = magazineCreateItem.remoteId
        }
    }

    /**
     * Item for suggested magazines to create
     */
    private class SuggestedMagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_item, parent, false)) {

        private val titleTextView: TextView by bindView(R.id.flip_ui_item_title)

        private val descriptionTextView: TextView by bindView(R.id.flip_ui_item_description)

        private val imageView: ImageView by bindView(R.id.flip_ui_item_image)

        /**
         * Written in bind and read by the click listener installed in init, so a recycled holder
         * launches with its latest item's values.
         */
        private var title: String? = null
        private var visibility: MagazineVisibility? = null
        private var remoteId: String? = null

        init {
            // Suggested rows show only a title, so the shared layout's description is hidden.
            this.descriptionTextView.visibility = View.GONE

            itemView.setOnClickListener {
                val activity: BaseActivity = itemView.baseActivity

                CreateCustomMagazineActivity.start(
                        activity,
                        CreateCustomMagazineActivity.MagazineType.Magazine,
                        false,
                        "flip_ui",
                        2732,
                        placeholder = remoteId,
                        title = title
                )
            }
        }

        /**
         * The title string is resolved here and kept, so a click passes the same text the row
         * shows.
         */
        fun bind(suggestedMagazineCreateItem: FlipUIItemView.FlipUICreateSuggestedMagazine) {
            this.imageView.setBackgroundResource(suggestedMagazineCreateItem.iconResId)
            this.title = itemView.context.getString(suggestedMagazineCreateItem.titleResId)
            this.titleTextView.text = title
            this.visibility = suggestedMagazineCreateItem.magazineVisibility
            this.remoteId = suggestedMagazineCreateItem.remoteId
        }

    }

    /**
     * One item each for user magazines and groups
     */
    private class MagazineViewHolder(
            parent: ViewGroup,
            private val flipInTo: (Magazine) -> Unit
    ) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_item, parent, false)) {

        private val titleTextView: TextView by bindView(R.id.flip_ui_item_title)

        private val descriptionTextView: TextView by bindView(R.id.flip_ui_item_description)

        private val backgroundImageView: ImageView by bindView(R.id.flip_ui_item_image)

        /**
         * Installs a new click listener on every bind, replacing the previous one, so a recycled
         * holder always flips into the magazine it currently shows.
         */
        fun bind(flipUIItem: FlipUIItemView.FlipUIItem) {
            val activity: BaseActivity = itemView.baseActivity
            val magazine: Magazine = flipUIItem.magazine

            this.titleTextView.text = magazine.title
            this.descriptionTextView.text = magazine.magazineVisibility.toString()

            // This dark red background shows behind the image while it loads or when the magazine
            // has no image.
            this.backgroundImageView.setBackgroundColor(AppUtils.getColor(activity, R.color.brand_red_dark))

            ImageLoader.with(activity)
                    .load(magazine.image)
                    .into(backgroundImageView)

            itemView.setOnClickListener {
                // Only community magazines are gated. A private profile gets the update prompt,
                // and a flipboard account with an unconfirmed email gets the confirm-email prompt;
                // either case returns without calling flipInTo. Other magazines, and users with no
                // flipboard account or service, flip straight through.
                if (magazine.feedType == "community") {
                    val user = FlipboardManager.instance.user
                    val account = user.findAccount("flipboard")
                    val userService = account?.userService
                    if (user.privateProfile) {
                        UpdatePrompter.promptFor(activity, "flip")
                        return@setOnClickListener
                    } else if (userService != null && !userService.confirmedEmail) {
                        UpdatePrompter.promptToConfirmEmail(activity, magazine.remoteid, magazine.title, userService.email, "flip", "flip_ui")
                        return@setOnClickListener
                    }
                }
                flipInTo(magazine)
            }
        }

    }

    /**
     * Each subclass fixes its view type through the superclass constructor, which ties each item
     * class to its holder class in the adapter.
     */
    private sealed class FlipUIItemView(val type: Int) {

        class FlipUIHeader(val title: String) : FlipUIItemView(HEADER)

        /**
         * remoteId is the source item's id, not the id of a magazine of its own.
         */
        class FlipUICreateMagazine(val remoteId: String?) : FlipUIItemView(CREATE_MAGAZINE)

        class FlipUICreateSuggestedMagazine(@StringRes val titleResId: Int,
                                            @ColorRes val iconResId: Int,
                                            val magazineVisibility: MagazineVisibility,
                                            val remoteId: String?) : FlipUIItemView(SUGGESTED_MAGAZINE)

        class FlipUIItem(val magazine: Magazine) : FlipUIItemView(MAGAZINE)

    }

}
