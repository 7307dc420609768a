package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.activities.DetailActivity
import flipboard.activities.FirstRunActivity
import flipboard.activities.SettingsActivity
import flipboard.activities.ConnectSocialActivity
import androidx.appcompat.app.AlertDialog
import flipboard.app.R
import flipboard.gui.ToastHelper
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.activities.FindFriendsActivity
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
    /** Sets the int setting [prefKey] of the app's settings (those of [FlipboardManager]) to [value]. */
    @JvmStatic
    fun setIntPref(context: Context, value: Int, prefKey: String) {
        context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit().putInt(prefKey, value).apply()
    }
    /** The settings screen on [page] (0 the main settings, 1 the notification settings), showing [prefKey] if given. */
    @JvmStatic
    fun createSettingsIntent(context: Context, page: Int, prefKey: String?): Intent =
        Intent(context, SettingsActivity::class.java)
            .putExtra("extra_settings_page", page)
            .putExtra("extra_preference_key", prefKey)

    @JvmStatic
    fun openSettings(context: Context, page: Int) {
        context.startActivity(createSettingsIntent(context, page, null))
    }

    @JvmStatic
    fun openSettingsPreference(context: Context, page: Int, prefKey: String) {
        context.startActivity(createSettingsIntent(context, page, prefKey))
    }

    /**
     * Opens [item] of [section] in the item screen ([from]: where the tap was). [sendAuthorCue]: the tap asks to
     * answer it (the reply button); [sendAsInitialItem]: the item itself is the one to show; [navFrom]: who the
     * notification came from.
     */
    @JvmStatic
    fun openSectionItem(context: Context, section: Section?, item: FeedItem?, from: String, sendAuthorCue: Boolean,
                        sendAsInitialItem: Boolean, navFrom: String?) {
        item ?: return
        context.startActivity(createItemIntent(context, item.id, section?.remoteId, false, from)
            .putExtra("detail_open_url", item.sourceURL))
    }

    /** People [uid] may want to follow. */
    @JvmStatic
    fun openFindFriends(context: Context, uid: String?, navFrom: String) {
        context.startActivity(Intent(context, FindFriendsActivity::class.java)
            .putExtra("uid", uid)
            .putExtra("flipboard_nav_from", navFrom))
    }

    /** The services the user can connect (sign in to). */
    @JvmStatic
    fun openConnectSocial(activity: Activity, navFrom: String) {
        activity.startActivity(Intent(activity, ConnectSocialActivity::class.java).putExtra("flipboard_nav_from", navFrom))
    }

    /**
     * An app asks, by the link `flipboard://authorize?client_id=…&redirect_uri=…`, to use the user's account:
     * once the user allows it, the app's `redirect_uri` is opened with the user's API tokens, in that app alone
     * (a client id is its app's package name, as [FlipboardManager.fetchApiTokens] asks for this app).
     */
    @JvmStatic
    fun openAuthorize(context: Context, data: Uri, navFrom: String) {
        val clientId = data.getQueryParameter("client_id") ?: return
        val redirectUri = data.getQueryParameter("redirect_uri") ?: return
        AlertDialog.Builder(context)
            .setMessage(context.getString(R.string.authorize_app_message_format, clientId))
            .setNegativeButton(R.string.cancel_button, null)
            .setPositiveButton(R.string.authorize_button) { _, _ ->
                val manager = FlipboardManager.instance
                manager.flapClient.requestApiToken(manager.user, clientId, object : FlapClient.Callback<Map<String, Any>> {
                    override fun onSuccess(result: Map<String, Any>) {
                        val back = Uri.parse(redirectUri).buildUpon()
                            .appendQueryParameter("access_token", result["access_token"]?.toString())
                            .appendQueryParameter("refresh_token", result["refresh_token"]?.toString())
                            .build()
                        manager.postOnMainThread { context.startActivity(Intent(Intent.ACTION_VIEW, back).setPackage(clientId).putExtra("flipboard_nav_from", navFrom)) }
                    }

                    override fun onError(message: String) {
                        manager.postOnMainThread { ToastHelper.showError(context, context.getString(R.string.authorize_failed_message)) }
                    }
                })
            }
            .show()
    }
    /** The account screen to create a Flipboard account (the link flipboard://showsignup), opened from [navFrom]. */
    @JvmStatic
    fun openSignUp(context: android.content.Context, navFrom: String?) {
        val intent = flipboard.activities.AccountLoginActivity.createIntent(context, false, false, navFrom)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
    /** Shows the people of the magazine [sectionId] (owner and contributors) over the activity's content. */
    fun openContributors(activity: flipboard.activities.BaseActivity, sectionId: String, navFrom: String) {
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, flipboard.activities.ContributorsFragment.newInstance(sectionId), navFrom)
            .addToBackStack("contributors")
            .commit()
    }

    /** [startItemActivity] with the window animation of [options] (the item view scaling up into the screen). */
    @JvmStatic
    fun startItemActivityWithOptions(activity: Activity, item: FeedItem, section: Section, intent: Intent, requestCode: Int, options: android.os.Bundle?) {
        intent.putExtra("detail_open_url", item.sourceURL)
        activity.startActivityForResult(intent, requestCode, options)
    }
    /** The magazines of [section]'s user (a profile's magazine count). */
    @JvmStatic
    fun openMagazines(context: Context, section: flipboard.service.Section, navFrom: String) {
        flipboard.gui.section.SectionLauncher.of("flipboard/list/magazine/${section.userId}", section.userName).launch(context, navFrom)
    }

    /** The favourite sections of the user [userId] (a profile's favourites count). */
    @JvmStatic
    fun openFavorites(context: Context, userId: String?, navFrom: String) {
        flipboard.gui.section.SectionLauncher.of("flipboard/list/favorite/$userId").launch(context, navFrom)
    }

    /** The magazine [remoteId] from its cover. */
    @JvmStatic
    fun openCover(context: Context, remoteId: String, navFrom: String) {
        flipboard.gui.section.SectionLauncher.of(remoteId).launch(context, navFrom)
    }

    /** The profile of [profileLink] (a magazine's author, opened from the magazine [fromSectionId]); the user's own without one. */
    @JvmStatic
    fun openProfile(activity: Activity, profileLink: flipboard.model.FeedSectionLink?, fromSectionId: String) {
        if (profileLink == null) openProfile(activity, fromSectionId)
        else flipboard.gui.section.SectionLauncher.of(profileLink).launch(activity, "layout", fromSectionId, null)
    }
    /**
     * The lists of the user's account on [service]: the sections the Flap server gives for [path]
     * (`getMyLists?service=…`), offered in a list; the one picked opens.
     */
    @JvmStatic
    fun openServiceSection(activity: Activity, service: flipboard.model.ConfigService, path: String, navFrom: String?) {
        val manager = FlipboardManager.instance
        val url = manager.flapBaseUrl + "/v1/social/" + path + "&userid=" + manager.user.uid
        io.reactivex.Observable.fromCallable {
            manager.networkManager.client.newCall(okhttp3.Request.Builder().url(url).build()).execute().use {
                app.json.JsonParser.fromJson(it.body?.string(), flipboard.model.SectionListResult::class.java)?.items.orEmpty()
            }
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ lists ->
                if (activity.isFinishing) return@subscribe
                androidx.appcompat.app.AlertDialog.Builder(activity).setTitle(service.getName())
                    .setItems(lists.map { it.title.orEmpty() }.toTypedArray()) { _, which ->
                        flipboard.gui.section.SectionLauncher.of(lists[which]).launch(activity, navFrom ?: "accounts")
                    }.show()
            }, { flipboard.gui.ToastHelper.showError(activity, activity.getString(app.resources.R.string.network_not_available)) })
    }
    /** Opens the profile [link] points to (from the section [originSectionId]). */
    @JvmStatic
    fun navigateToProfile(activity: Activity, link: flipboard.model.FeedSectionLink?, originSectionId: String?) {
        link ?: return
        flipboard.gui.section.SectionLauncher.of(link).launch(activity, "profile", originSectionId, null)
    }
    /** Opens [magazine]'s section. */
    @JvmStatic
    fun openMagazine(activity: Activity, magazine: flipboard.model.Magazine, navFrom: String) {
        flipboard.gui.section.SectionLauncher.of(magazine.remoteid, magazine.title).launch(activity, navFrom)
    }
}
