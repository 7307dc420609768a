package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.activities.DetailActivity
import flipboard.activities.FirstRunActivity
import flipboard.model.FeedItem
import android.net.Uri
import flipboard.model.Ad
import flipboard.service.Section
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselActivity.CarouselTarget

object NavigationHelper {

    /** The first-launch activity. */
    @JvmStatic
    fun createIntent(context: Context): Intent = Intent(context, FirstRunActivity::class.java)

    /** The first-launch activity as the start of a new task (the caller finishes itself). */
    @JvmStatic
    fun createLaunchIntent(context: Context): Intent =
        createIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

    /** The page at [url] in the app's web view, opened from the section [sectionId]. */
    @JvmStatic
    fun createStoryIntent(context: Context, url: String, sectionId: String?, openUrlOnly: Boolean, navFrom: String): Intent =
        createDetailIntent(context, null, null, openUrlOnly, sectionId)
            .putExtra("detail_open_url", url)
            .putExtra("flipboard_nav_from", navFrom)

    /** The home: the carousel on its first page. */
    @JvmStatic
    fun openHome(context: Context, navFrom: String) {
        context.startActivity(HomeCarouselActivity.createIntent(context, navFrom))
    }

    /** The home opened on the user's profile tab. */
    @JvmStatic
    fun createProfileIntent(context: Context): Intent =
        HomeCarouselActivity.createIntent(context, "app_link", CarouselTarget.ProfileTarget())

    @JvmStatic
    fun openProfile(activity: Activity, navFrom: String) {
        activity.startActivity(HomeCarouselActivity.createIntent(activity, navFrom, CarouselTarget.ProfileTarget()))
    }

    /** The content guide: the home's Explore tab. */
    @JvmStatic
    fun openContentGuide(activity: Activity, navFrom: String) {
        activity.startActivity(HomeCarouselActivity.createIntent(activity, navFrom, CarouselTarget.ContentGuideTarget(null)))
    }

    /** A service's account page ([url], one of the config's services) in the app's web view. */
    @JvmStatic
    fun openAccount(context: Context, title: String?, url: String, navFrom: String) {
        context.startActivity(Intent(context, DetailActivity::class.java)
            .putExtra("detail_open_url", url)
            .putExtra("detail_title", title)
            .putExtra("flipboard_nav_from", navFrom))
    }

    /** The page of [item] (or of the url the caller adds as `detail_open_url`) inside the app. */
    @JvmStatic
    fun createDetailIntent(context: Context, item: FeedItem?, partnerId: String?, openUrl: Boolean, sectionId: String?): Intent =
        Intent(context, DetailActivity::class.java)
            .putExtra("detail_item_id", item?.id)
            .putExtra("detail_partner_id", partnerId)
            .putExtra("detail_open_url_only", openUrl)
            .putExtra("sid", sectionId)
    /** Opens [url] (the click of [ad], when an ad's) in the app that handles it, noting the [section] it came from. */
    @JvmStatic
    fun openUrl(activity: Activity, url: String, ad: Ad?, section: Section?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        section?.let { intent.putExtra("extra_origin_section_id", it.remoteId) }
        if (ad != null) intent.putExtra("flipboard_nav_from", "advertisement")
        activity.startActivity(intent)
    }

    /** The item screen for the item [itemId] of the section [sectionId] (a Flipboard-made page when [isFlipmag]). */
    @JvmStatic
    fun createItemIntent(context: Context, itemId: String?, sectionId: String?, isFlipmag: Boolean, navFrom: String): Intent =
        Intent(context, DetailActivity::class.java)
            .putExtra("detail_item_id", itemId)
            .putExtra("sid", sectionId)
            .putExtra("extra_is_flipmag", isFlipmag)
            .putExtra("flipboard_nav_from", navFrom)

    /** Starts the item screen [intent] for [item] of [section], which shows the item's page. */
    @JvmStatic
    fun startItemActivity(activity: Activity, item: FeedItem, section: Section, intent: Intent, requestCode: Int) {
        intent.putExtra("detail_open_url", item.sourceURL)
        activity.startActivityForResult(intent, requestCode)
    }
    // region helper-w
    /** The account screen to create a Flipboard account (the link flipboard://showsignup), opened from [navFrom]. */
    @JvmStatic
    fun openSignUp(context: android.content.Context, navFrom: String?) {
        val intent = flipboard.activities.AccountLoginActivity.createIntent(context, false, false, navFrom)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
    // endregion helper-w
}
