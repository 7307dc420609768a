package flipboard.gui.section

import android.view.View
import flipboard.activities.BaseActivity
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.service.Section
import flipboard.util.NavigationHelper

/*
 * INTERIM stand-in for the first-commit ItemOpener.kt, which stays in src/main/out-list.txt until its
 * closure (ItemShareLauncher, VideoLauncher, SocialActions, the video and comment activities) is in the
 * build. A section link opens its section; any other item opens its page in the item screen (no custom
 * tabs, video player, album or comments paths, no ad click logging). Delete this file when ItemOpener.kt is
 * brought in.
 */
object ItemOpener {
    fun openFeedItem(item: ValidItem<FeedItem>, section: Section, pagesSinceLastAd: Int, activity: BaseActivity, shouldAnimateTransition: Boolean, view: View?, navFrom: String) {
        if (item is SectionLinkItem<*>) {
            val fixedNavFrom = if (navFrom == "layout") "section_item" else navFrom
            SectionLauncher.of(item.sectionLink, null, section).launch(activity, fixedNavFrom, section.remoteId, item.id)
            return
        }
        val intent = NavigationHelper.createItemIntent(activity, item.id, section.remoteId, item.legacyItem.isFlipmagItem, navFrom)
        intent.putExtra("pages_since_last_ad", pagesSinceLastAd)
        NavigationHelper.startItemActivity(activity, item.legacyItem, section, intent, 20034)
    }
}
