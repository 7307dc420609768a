package flipboard.util

import android.content.Intent
import android.view.View
import flipboard.activities.BaseActivity
import flipboard.activities.ShareActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/** What the user does with items: flipping them into magazines. */
object SocialActions {

    /**
     * Flips [item] into one of the user's magazines (the flip screen, [ShareActivity]); an item whose link can't be
     * shared is opened instead, on the item screen.
     */
    @JvmStatic
    fun flipOrOpenItem(activity: BaseActivity, flipView: View?, section: Section?, item: FeedItem, navFrom: String,
                       title: String?, targetView: View? = null) {
        if (item.canShareUrl()) {
            activity.startActivity(Intent(activity, ShareActivity::class.java)
                .putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                .putExtra("flipboard.extra.navigating.from", navFrom))
        } else {
            activity.startActivity(NavigationHelper.createItemIntent(activity, item.id, section?.remoteId, item.isFlipmagItem, navFrom))
        }
    }

    private val socialLogger = FlipLogger.getOrCreate("social")

    @JvmStatic
    fun getSocialLogger(): FlipLogger = socialLogger

    @JvmStatic
    fun getFlipboardManager(): flipboard.service.FlipboardManager = flipboard.service.FlipboardManager.instance

    /** Flips the page at [url] (open in the item screen) into one of the user's magazines. */
    @JvmStatic
    fun flipUrl(activity: BaseActivity, url: String?, section: Section?) {
        activity.startActivity(Intent(activity, ShareActivity::class.java).putExtra(Intent.EXTRA_TEXT, url)
            .putExtra("flipboard.extra.navigating.from", "detail").putExtra("extra_origin_section_id", section?.remoteId))
    }

    /**
     * Shares [item] with the app the user picks: [flipboard.sharepackages.ShareHelper] builds its package (shortened
     * links, text) and hands it to that app. An item without a link to share says so instead.
     */
    @JvmStatic
    fun shareItem(activity: BaseActivity, item: FeedItem, section: Section?, navFrom: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        val apps = activity.packageManager.queryIntentActivities(send, 0)
        if (!item.canShareUrl() || apps.isEmpty()) {
            activity.dialogHelper.showError(activity.getString(app.resources.R.string.share_unavailable))
            return
        }
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle(app.resources.StringResources.share_button)
            .setItems(apps.map { it.loadLabel(activity.packageManager) }.toTypedArray()) { _, which ->
                val chosen = apps[which].activityInfo
                flipboard.sharepackages.ShareHelper.share(activity, section, item, Intent(send).setClassName(chosen.packageName, chosen.name), navFrom)
                    .subscribe({}, { activity.dialogHelper.showError(activity.getString(app.resources.StringResources.share_error_generic)) })
            }
            .show()
    }

    /** Shares [item] on its own service (a re-flip, a retweet); [ShareResultCallback] tells the user how it went. */
    @JvmStatic
    fun shareToService(activity: BaseActivity, section: Section, item: FeedItem, navFrom: String) {
        val service = flipboard.service.FlipboardManager.instance.getConfigService(item.service)
        flipboard.service.FlipboardManager.instance.flapClient.shareItem(flipboard.service.FlipboardManager.instance.user, section, item,
            ShareResultCallback(item, section, navFrom, service, activity))
    }

    /** Likes [likeItem] (the item that carries [item]'s likes), or unlikes it when liked; undone if the server refuses. */
    @JvmStatic
    fun toggleLike(activity: BaseActivity, section: Section, item: FeedItem, likeItem: FeedItem, navFrom: String) {
        val like = !likeItem.isLiked
        likeItem.isLiked = like
        flipboard.service.FlipboardManager.instance.flapClient.likeItem(flipboard.service.FlipboardManager.instance.user, like, section, likeItem, object : flipboard.service.FlapClient.ServiceCallback {
            override fun onSuccess(result: Map<String, Any>) {
                app.usage.FeedItemUsageLogger.createUsageEvent(flipboard.toolbox.usage.UsageEvent.EventCategory.item,
                    if (like) flipboard.toolbox.usage.UsageEvent.EventAction.like else flipboard.toolbox.usage.UsageEvent.EventAction.unlike, section, item, null)
                    .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from, navFrom).submit()
            }

            override fun onError(message: String) = onFailure(likeItem.service.orEmpty(), message)

            override fun onFailure(service: String, message: String) {
                socialLogger.w("like of ${likeItem.id} failed: $message")
                flipboard.service.FlipboardManager.instance.postOnMainThread(Runnable {
                    likeItem.isLiked = !like
                    activity.dialogHelper.showError(activity.getString(app.resources.StringResources.please_try_again_later))
                })
            }
        })
    }

    /** Opens the comments on [item] ([showKeyboard]: ready to write one). */
    @JvmStatic
    fun openComments(item: FeedItem, section: Section, activity: BaseActivity, navFrom: String, showKeyboard: Boolean) {
        activity.startActivity(flipboard.activities.CommentsActivity.createIntent(activity, section, item, navFrom, showKeyboard))
    }

    /** Opens [item] on its own in the item screen (an album). */
    @JvmStatic
    fun openDetail(item: FeedItem, activity: BaseActivity, navFrom: String) {
        activity.startActivity(NavigationHelper.createItemIntent(activity, item.id, item.sectionID, item.isFlipmagItem, navFrom)
            .putExtra("detail_open_url", item.sourceURL))
    }

    /** Opens [item]'s page in the browser. */
    @JvmStatic
    fun openSourceUrl(activity: BaseActivity, item: FeedItem) {
        item.sourceURL?.let { NavigationHelper.openUrl(activity, it, item.flintAd, null) }
    }

    /** Removes [item] from the magazine [section] (or the one it was flipped into). */
    @JvmStatic
    fun refreshItem(activity: BaseActivity, item: FeedItem, section: Section) {
        val target = ShareUtil.getMagazineTarget(section, item) ?: return
        flipboard.service.FlipboardManager.instance.flapClient.removeItemFromMagazine(flipboard.service.FlipboardManager.instance.user, target, item,
            RemoveFromMagazineCallback(section, item, activity))
    }

    /** Makes [item] the cover of the magazine [section]. */
    @JvmStatic
    fun markItemAndOpen(activity: BaseActivity, item: FeedItem, section: Section, method: flipboard.toolbox.usage.UsageEvent.MethodEventData, navFrom: String) {
        val target = ShareUtil.getMagazineTarget(section, item) ?: return
        flipboard.service.FlipboardManager.instance.flapClient.promoteCoverItem(flipboard.service.FlipboardManager.instance.user, target, item,
            ChangeCoverCallback(section, method, navFrom))
    }

    /** Told once a comment has been reported. */
    fun interface FlagCommentListener {
        fun onFlagged()
    }

    /** Whether [comment] was written on Flipboard (not on the item's own service): only those can be reported here. */
    @JvmStatic
    fun isFlipboardReply(comment: flipboard.model.Commentary): Boolean = comment.service == null || comment.service == "flipboard"

    /** Asks whether to report [comment] on [item] and sends the report; [listener] is told once the server has it. */
    @JvmStatic
    fun showFlagCommentDialog(comment: flipboard.model.Commentary, section: Section, item: FeedItem, fragmentManager: androidx.fragment.app.FragmentManager,
                              listener: FlagCommentListener, view: View) {
        flipboard.gui.dialog.FLChoiceDialogFragment().apply {
            setTitleRes(app.resources.R.string.flag_comment_title)
            setPositiveTextRes(app.resources.StringResources.flag_inappropriate)
            setNegativeTextRes(app.resources.StringResources.cancel_button)
            setListener(object : flipboard.gui.dialog.FLDialogListenerAdapter() {
                override fun onPositiveClick(dialog: androidx.fragment.app.DialogFragment) {
                    val activity = ActivityUtils.getActivity(view)
                    flipboard.service.FlipboardManager.instance.flapNetwork.flagComment(item.id, comment.id)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({ if (it.success) listener.onFlagged() else activity.dialogHelper.showError(it.errormessage.orEmpty()) },
                            { activity.dialogHelper.showError(activity.getString(app.resources.StringResources.please_try_again_later)) })
                }
            })
        }.show(fragmentManager, "flag_comment")
    }

    /** Shares [item] on its own service (a retweet), after the user has signed in if they haven't. */
    @JvmStatic
    fun shareItemWithLogin(activity: BaseActivity, section: Section, item: FeedItem, navFrom: String) {
        if (flipboard.service.FlipboardManager.instance.user.isLoggedIn) {
            shareToService(activity, section, item, navFrom)
        } else {
            flipboard.activities.AccountLoginActivity.launch(activity, navFrom) { if (it.isSuccessful) shareToService(activity, section, item, navFrom) }
        }
    }

    /** Reports of items and users to Flipboard. */
    object ModerationActions {
        /**
         * Asks whether to report [item] as [method] ("report_ads", "report_hate" …) and sends the report;
         * [reporter] is called once the server has it, [unreporter] when the user cancels.
         */
        @JvmStatic
        fun showFlagDialog(activity: BaseActivity, section: Section, item: FeedItem, method: String, throwException: Boolean,
                           unreporter: android.content.DialogInterface.OnClickListener, reporter: android.content.DialogInterface.OnClickListener) {
            androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(app.resources.StringResources.report_inappropriate_title)
                .setMessage(item.title ?: item.sourceURL)
                .setPositiveButton(app.resources.StringResources.flag_inappropriate) { dialog, which ->
                    flipboard.service.FlipboardManager.instance.flapNetwork.flagItem(item.id, section.remoteId, method)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({ if (it.success) reporter.onClick(dialog, which) else activity.dialogHelper.showError(it.errormessage.orEmpty()) },
                            { activity.dialogHelper.showError(activity.getString(app.resources.StringResources.please_try_again_later)) })
                }
                .setNegativeButton(android.R.string.cancel, unreporter)
                .show()
        }
        /** Asks whether to report the user [userId] ([username]) whose profile [section] is, and sends the report. */
        @JvmStatic
        fun showReportUserDialog(activity: BaseActivity, userId: String, username: String?, section: Section) {
            androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(activity.getString(app.resources.R.string.report_user_title_format, username ?: section.title.orEmpty()))
                .setPositiveButton(app.resources.StringResources.flag_inappropriate) { _, _ ->
                    flipboard.service.FlipboardManager.instance.flapNetwork.flagItem(userId, section.remoteId, "report_user")
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({ if (!it.success) activity.dialogHelper.showError(it.errormessage.orEmpty()) },
                            { activity.dialogHelper.showError(activity.getString(app.resources.StringResources.please_try_again_later)) })
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }
    /** Opens the user's mail app with [subject] and the HTML [body], addressed to [recipient] if given. */
    @JvmStatic
    fun shareByEmail(context: android.content.Context, subject: String, body: String, recipient: String?) {
        val intent = Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:" + recipient.orEmpty()))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, androidx.core.text.HtmlCompat.fromHtml(body, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY))
        context.startActivity(Intent.createChooser(intent, subject))
    }
    /** Flips the whole section into a magazine: fetches its link, then opens the flip screen with it. */
    @JvmStatic
    fun fetchAndOpenSection(activity: BaseActivity, section: Section, navFrom: String) {
        getShareUrls(activity, section.remoteId, section.title, section.imageUrl, false, section.meta.rootTopic?.remoteid)
            .subscribe({ (url, _) -> flipUrl(activity, url, section) },
                { activity.dialogHelper.showError(activity.getString(app.resources.StringResources.please_try_again_later)) })
    }

    /** Shares the section's link with another app, through the system's share sheet. */
    @JvmStatic
    fun shareSection(activity: BaseActivity, section: Section, navFrom: String) {
        getShareUrls(activity, section.remoteId, section.title, section.imageUrl, false, section.meta.rootTopic?.remoteid)
            .subscribe({ (url, _) ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, section.title).putExtra(Intent.EXTRA_TEXT, url)
                activity.startActivity(Intent.createChooser(send, activity.getString(app.resources.StringResources.share_button)))
            }, { activity.dialogHelper.showError(activity.getString(app.resources.StringResources.please_try_again_later)) })
    }

    /** Blocks the user whose profile [section] is (their items are hidden everywhere), or unblocks them. */
    @JvmStatic
    fun toggleBlockUser(section: Section, activity: BaseActivity) {
        val user = flipboard.service.FlipboardManager.instance.user
        val author = flipboard.model.UserState.MutedAuthor().apply {
            authorID = section.userId
            authorUsername = section.meta.authorUsername
            authorDisplayName = section.title
            serviceName = section.service ?: "flipboard"
        }
        if (section.isUserBlocked) user.unmuteAuthors(listOf(author)) else user.muteAuthors(listOf(author))
    }

    /** Asks whether to mute the author of [link], then mutes them (their items are hidden). */
    @JvmStatic
    fun confirmMuteUser(activity: BaseActivity, link: flipboard.model.FeedSectionLink) {
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setMessage(activity.getString(app.resources.R.string.mute_user_confirm_format, link.title.orEmpty()))
            .setPositiveButton(app.resources.R.string.mute_button) { _, _ -> flipboard.service.FlipboardManager.instance.user.muteSectionAuthor(link) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
    /** The section's short link and, with [invite], the link that makes its opener a contributor; [rootTopicId] is its board's topic. */
    fun getShareUrls(activity: BaseActivity, remoteId: String?, title: String?, imageUrl: String?, invite: Boolean, rootTopicId: String?): io.reactivex.Observable<Pair<String, String>> {
        val network = flipboard.service.FlipboardManager.instance.flapNetwork
        fun link(action: String?) = network.shortenSection(remoteId, title, imageUrl, action, rootTopicId).map {
            it.permalink ?: it.result?.toString() ?: throw java.io.IOException(it.errormessage ?: "No link for $remoteId")
        }
        val links = if (invite) io.reactivex.Observable.zip(link(null), link("invite"), io.reactivex.functions.BiFunction<String, String, Pair<String, String>> { a, b -> a to b })
        else link(null).map { it to it }
        return links.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
    }

    /** A picture of what the activity shows, as a file to attach to a share; null if it can't be made. */
    fun captureShareImage(activity: android.app.Activity): android.net.Uri? {
        val view = activity.window.decorView
        if (view.width <= 0 || view.height <= 0) return null
        val bitmap = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        val file = app.util.ScreenUtil.createFile(activity, "share_images", "share_image.jpg")
        ShareUtil.saveBitmapAsJpeg(bitmap, file)
        // a content address of the app's file provider: another app may not be handed a file address
        return if (file.exists()) androidx.core.content.FileProvider.getUriForFile(activity, activity.getString(app.resources.R.string.share_file_provider_authorities), file) else null
    }

    /** Lets the user send an invitation to contribute to a magazine through another app, and logs it. */
    fun shareContributorInvite(activity: BaseActivity, accountName: String?, title: String?, shareUrl: String, inviteUrl: String,
                               image: android.net.Uri?, remoteId: String?, partnerId: String?, navFrom: String) {
        val send = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(app.resources.R.string.invite_contributor_subject_format, title.orEmpty()))
            .putExtra(Intent.EXTRA_TEXT, activity.getString(app.resources.R.string.invite_contributor_message_format, accountName.orEmpty(), title.orEmpty(), inviteUrl, shareUrl))
        if (image != null) {
            send.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            send.type = "text/plain"
        }
        // the invitation is logged once the user picks the app to send it with
        val chosen = android.app.PendingIntent.getBroadcast(activity, 0, InviteContributorReceiver.createIntent(activity, remoteId.orEmpty(), partnerId, inviteUrl, navFrom),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
        activity.startActivity(Intent.createChooser(send, activity.getString(app.resources.R.string.magazine_menu_invite_contributors), chosen.intentSender))
    }
}
