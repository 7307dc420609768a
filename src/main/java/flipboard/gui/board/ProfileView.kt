package flipboard.gui.board

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.DimenRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.R
import app.resources.ResourceIds
import app.resources.StringResources
import app.util.applySchedulers
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLTextView
import flipboard.gui.MagazineTileView
import flipboard.gui.MetricBar
import flipboard.gui.section.communities.CommunityListView
import flipboard.gui.section.communities.SectionActionLogger
import flipboard.gui.section.communities.SectionListItem2
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazinesChangedEvent
import flipboard.service.UserSession
import flipboard.service.SectionRefresher
import flipboard.util.ImageLoader
import flipboard.util.NavigationHelper
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindTo

/**
 * The user's profile: avatar, name and magazine count, her counts ([MetricBar], from her profile section's metrics),
 * her magazines as [MagazineTileView] tiles and her community groups ([CommunityListView]), each from the server;
 * a close button calls [onClose].
 */
class ProfileView(private val activity: FlipboardActivity, private val onClose: () -> Unit) : LinearLayout(activity) {

    private var navFrom: String? = null
    private val metricBar: MetricBar
    private val magazinesAdapter = MagazinesAdapter()
    private val communityListView = CommunityListView(activity)

    init {
        orientation = VERTICAL
        LayoutInflater.from(activity).inflate(LayoutRes.profile_view, this, true)
        findViewById<android.view.View>(ResourceIds.cancel_button).setOnClickListener { onClose() }
        metricBar = findViewById(R.id.profile_view_metric_bar)
        findViewById<RecyclerView>(R.id.profile_view_magazines).apply {
            val columns = maxOf(1, resources.displayMetrics.widthPixels / resources.getDimensionPixelSize(DimenRes.tile_min_width))
            layoutManager = GridLayoutManager(activity, columns)
            adapter = magazinesAdapter
        }
        findViewById<ViewGroup>(R.id.profile_view_groups).addView(communityListView.recyclerView)
    }

    /** Shows the current user; [navFrom] names the screen the profile was opened from. */
    fun restoreState(savedState: Bundle?, navFrom: String?) {
        this.navFrom = navFrom
        val user = FlipboardManager.instance.user
        val avatar = findViewById<ImageView>(ResourceIds.profile_header_avatar)
        val name = findViewById<FLTextView>(ResourceIds.profile_header_name)
        val info = findViewById<FLTextView>(ResourceIds.profile_header_username)
        val account = user.findAccount("flipboard")
        if (account == null) {
            avatar.setImageResource(DrawableRes.avatar_default)
            name.setText(activity.getString(StringResources.fl_account_edit_title))
            info.setText(activity.getString(StringResources.flipboard_account_username_placeholder_text))
            return
        }
        ImageLoader.with(activity).placeholder(DrawableRes.avatar_default).load(account.icon).into(avatar)
        name.setText(account.name)

        val api = FlipboardManager.instance.flapNetwork
        val profile = user.getOrCreateSection("flipboard/user/${user.uid}", "profile", account.name, "flipboard", null, false)
        profile.getSidebarGroupsObservable().applySchedulers().bindTo(this).subscribe({ groups ->
            groups.flatMap { it.metrics.orEmpty() }.forEach { metric -> metricBar.addMetric(metric); metricBar.updateMetric(metric) }
        }, {})
        SectionRefresher.refresh(profile, false)
        // the magazines, again each time the user's magazines change (one made, edited or deleted)
        UserSession.events.events().filter { it is MagazinesChangedEvent }.startWith(MagazinesChangedEvent(user))
            .switchMap { api.getUserMagazines(user.uid) }.applySchedulers().bindTo(this).subscribe({ result ->
            val count = user.getAllMagazines().size
            info.setText(activity.getString(if (count == 1) StringResources.n_magazine else StringResources.n_magazines, count))
            magazinesAdapter.magazines = result.magazines.orEmpty()
        }, {})
        api.getUserCommunityGroups(user.uid).applySchedulers().bindTo(this).subscribe({ result ->
            val groups = result.communities.orEmpty()
            findViewById<View>(R.id.profile_view_groups_title).visibility = if (groups.isEmpty()) View.GONE else View.VISIBLE
            communityListView.setCommunities(groups)
        }, {})
    }

    fun release() {
        removeAllViews()
    }

    private inner class MagazinesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var magazines: List<Magazine> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = magazines.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val magazine = magazines[position]
            val colors = SectionActionLogger.getColors()
            val tile = holder.itemView as MagazineTileView
            tile.bind(SectionListItem2.MagazineItem(magazine), true, true, colors[position % colors.size])
            tile.setOnClickListener { NavigationHelper.openMagazine(activity, magazine, navFrom ?: "profile") }
            // the tile's menu: edit, share or delete the magazine
            tile.findViewById<View>(ResourceIds.magazine_tile_options).setOnClickListener {
                val section = FlipboardManager.instance.user.getOrCreateSection(magazine.remoteid, magazine.feedType, magazine.title, "flipboard", null, false)
                showEditMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "profile")
            }
        }
    }
}
