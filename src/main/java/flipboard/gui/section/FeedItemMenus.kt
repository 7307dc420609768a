/*
 * Builds the action-sheet menus for a single feed item: the overflow menu, the "show less" tuning
 * sheet, the report menu with its sub-sheets, and the reason text used as a sheet header. Each
 * public entry point submits a usage event, creates an ActionSheet, adds rows based on the
 * section, the item and the current user, registers dismiss listeners that log the outcome through
 * logShowLess, and then shows the sheet. The overflow menu is the hub: its rows lead to
 * showLessAction and showReportMenu, which in turn reach showTuneMenu, showOffTopicDialog,
 * showCopyrightReportFor or the flag dialog through launchItemAction. Row selections in the tuning
 * and off-topic sheets go into local sets and flags captured by the row callbacks, and the dismiss
 * listeners read them.
 */
package flipboard.gui.section

import android.view.View
import android.widget.TextView
import app.resources.R
import app.util.AppUtils
import app.util.StringFormatter
import app.util.rx.SimpleObserver
import app.usage.FeedItemUsageLogger
import flipboard.activities.BaseActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.gui.section.item.ItemContainer
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.ImageSaver
import flipboard.util.ShareUtil
import flipboard.util.SocialActions
import flipboard.util.TextFormatting
import flipboard.util.toLinkifiedText
import io.reactivex.android.schedulers.AndroidSchedulers

object FeedItemMenus {

    /**
     * Holds a related topic's remote id and title for the off-topic sheet. It is a plain class, so
     * set membership in showOffTopicDialog goes by instance identity, not by field values.
     */
    class TopicLink(val remoteId: String?, val title: String?)

    // ----- Public API -----

    fun showReportMenu(activity: BaseActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        /**
         * The tap is logged before the sheet is built, so it is recorded even when the user then
         * dismisses without choosing.
         */
        val event = FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()

        val d = ActionSheet.create(activity)

        /**
         * Uses the same bundle and ad condition as buildReasonText, so ads and bundle sections get
         * a sheet with no header.
         */
        if (!section.isBundle && feedItem.flintAd == null) {
            d.setHeaderResource(R.string.report_inappropriate_title)
        }

        /**
         * The off-topic row only appears when the item has related topics.
         */
        val topicLinks = feedItem.relatedTopics.map { TopicLink(it.remoteid, it.title) }
        if (topicLinks.isNotEmpty()) {
            d.addResourceAction(R.string.less_like_this_off_topic) {
                showOffTopicDialog(activity, feedItem, section, navFrom, topicLinks)
            }
        }

        /**
         * Each report row passes a method key and the localized label of the row; launchItemAction
         * hands that label to the report and unreport listeners.
         */
        d.addResourceAction(R.string.report_content_type_intrusive_ads) {
            launchItemAction(activity, feedItem, section, navFrom, "report_ads", activity.getString(R.string.report_content_type_intrusive_ads))
        }
        d.addResourceAction(R.string.report_content_type_infringement) {
            showCopyrightReportFor(activity, feedItem, section, navFrom)
        }
        d.addResourceAction(R.string.report_content_type_offensive) {
            launchItemAction(activity, feedItem, section, navFrom, "report_hate", activity.getString(R.string.report_content_type_offensive))
        }
        d.addResourceAction(R.string.report_content_type_explicit) {
            launchItemAction(activity, feedItem, section, navFrom, "report_explicit", activity.getString(R.string.report_content_type_explicit))
        }
        d.addResourceAction(R.string.report_content_type_objectionable) {
            launchItemAction(activity, feedItem, section, navFrom, "report_inaccurate", activity.getString(R.string.report_content_type_objectionable))
        }

        /**
         * Logs a failed show_less with method "cancel_report" when this sheet is dismissed.
         */
        d.addDismissListener {
            logShowLess(feedItem, section, false, "cancel_report", null, navFrom)
        }
        d.show()
    }

    /**
     * Returns null for bundle sections, for ads, and when neither the item nor the section meta
     * supplies a reason with text. The item's own reason wins over the section's. Links that
     * toValidSectionLink cannot convert are dropped, so a reason with three links, one of them
     * invalid, is linkified with two. If the reason has no link list, null is passed in its place.
     */
    fun buildReasonText(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String): CharSequence? {
        var sectionLinks: MutableList<ValidSectionLink>? = null
        var text: CharSequence? = null
        if (!section.isBundle && item.flintAd == null) {
            val reason = item.reason ?: section.meta.reason
            if (reason != null) {
                val reasonText = reason.text
                if (reasonText != null) {
                    if (reason.sectionLinks != null) {
                        sectionLinks = mutableListOf()
                        // The non-null assertion depends on the check just above, which reads the
                        // same property.
                        for (sectionLink in reason.sectionLinks!!) {
                            sectionLink.toValidSectionLink()?.let { sectionLinks.add(it) }
                        }
                    }
                    val color = AppUtils.getColor(activity, R.color.black)
                    // Links are drawn in black, and taps on them go to a SectionLinkCallback
                    // carrying navFrom.
                    text = reasonText.toLinkifiedText(sectionLinks, color, null, true, SectionLinkCallback(activity, navFrom))
                }
            }
        }
        return text
    }

    /**
     * Builds the "show less" sheet. The caller passes the reason text, usually from
     * buildReasonText, and it becomes the header.
     */
    fun showLessAction(activity: BaseActivity, feedItem: FeedItem, section: Section, reason: CharSequence?, navFrom: String) {
        val event = FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()

        val d = ActionSheet.create(activity)
        if (reason != null) d.addHeader(reason)

        // Logged-in users in special feeds get the full tuning rows. Everyone else gets at most
        // the mute row, which is added only when the item can be muted.
        if (FlipboardManager.instance.user.isLoggedIn && section.isSpecialFeed) {
            showTuneMenu(d, activity, feedItem, section, navFrom)
        } else {
            // Records the last state reported by the mute row, so the dismiss log can report
            // whether anything changed.
            var flag = false
            addMuteRow(activity, d, feedItem) { flag = it }
            d.addDismissListener {
                logShowLess(feedItem, section, flag, "show_less", feedItem.id, navFrom)
            }
        }

        // Registered in both branches, so dismissing a sheet that has a reason header logs a
        // "cancel_topic" event in addition to the show_less or tune_panel event.
        d.addDismissListener {
            if (reason != null) {
                logShowLess(feedItem, section, false, "cancel_topic", null, navFrom)
            }
        }
        d.show()
    }

    /**
     * Builds the item's overflow sheet. The reason header comes first, then optional like, flip,
     * share, web, save-image, show-less and report rows, and finally the owner-only remove and
     * promote rows.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showOverflowMenu(
        activity: BaseActivity,
        anchor: View,
        item: FeedItem,
        section: Section,
        flipView: View? = null,
        targetView: View? = null,
        position: Int = 0,
        showLike: Boolean = false,
        showFlip: Boolean = false,
        showExtra: Boolean = false
    ) {
        val event = FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, item, null)
        event.submit()

        val d = ActionSheet.create(activity)
        // Used as the nav_from and source value for every action started from this sheet.
        val actionFrom = "layout_overflow"
        val text = buildReasonText(activity, item, section, actionFrom)
        if (text != null) d.addHeader(text)

        // Anonymity decides the like row, while the show-less row below checks isLoggedIn instead.
        val signedIn = !FlipboardManager.instance.user.isAnonymous
        // A like row needs showLike, a signed-in user and an item that supplies a likeable item.
        // The label reflects whether that item is already liked.
        val itemForLike = if (showLike && signedIn) item.itemForFlipboardLike else null
        if (itemForLike != null) {
            d.addResourceAction(if (itemForLike.isLiked) R.string.item_was_liked_state else R.string.like_button) {
                SocialActions.toggleLike(activity, section, item, itemForLike, actionFrom)
            }
        }
        // Flipping needs both the caller's showFlip and a shareable URL.
        if (showFlip && item.canShareUrl()) {
            d.addResourceAction(R.string.action_sheet_flip_item_into_magazine) {
                SocialActions.flipOrOpenItem(activity, flipView, section, item, actionFrom, null, targetView)
            }
        }
        if (item.canShareUrl()) {
            d.addResourceAction(R.string.share_button) {
                // Sharing goes through the Messenger proxy when it is available and falls back to
                // the generic share flow otherwise.
                if (FacebookMessengerProxy.isAvailable) {
                    FacebookMessengerProxy.share(section, item)
                } else {
                    SocialActions.shareItem(activity, item, section, actionFrom)
                }
            }
        }
        d.addResourceAction(R.string.view_on_web_popover) {
            SocialActions.openSourceUrl(activity, item)
            val webEvent = FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, item, item.service)
            webEvent.set(UsageEvent.CommonEventData.nav_from, actionFrom).submit()
        }
        if (ItemContainer.canSaveImage(item)) {
            d.addResourceAction(R.string.save_image_to_device) {
                ImageSaver.save(activity, item, section)
            }
        }
        // && binds tighter than ||, so the row needs a non-ad item plus either a logged-in user in
        // a special feed or a mutable item. These are the cases where showLessAction has rows to
        // show.
        if (item.flintAd == null && (FlipboardManager.instance.user.isLoggedIn && section.isSpecialFeed || item.canMute)) {
            d.addResourceAction(R.string.show_less_like_this) {
                // showLessAction submits its own tap_show_less event, so this row records two
                // tap_show_less events per tap.
                showLessAction(activity, item, section, text, actionFrom)
                FeedItemUsageLogger.createUsageEvent(
                    UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, item, null
                ).submit()
            }
        }
        d.addResourceAction(R.string.flag_inappropriate) {
            showReportMenu(activity, item, section, actionFrom)
        }
        val isUserOwner = section.isUserOwner(FlipboardManager.instance.user)
        val isAuthor = item.isAuthor(FlipboardManager.instance.user)
        val magazineTarget = ShareUtil.getMagazineTarget(section, item)
        // The remove row needs a magazine target plus either section ownership or authorship of
        // the item. Only owners also get the promote-to-cover row.
        if ((isUserOwner || isAuthor) && magazineTarget != null) {
            d.addResourceAction(
                if (section.isCommunity) R.string.action_sheet_remove_from_group else R.string.action_sheet_remove
            ) {
                SocialActions.refreshItem(activity, item, section)
            }
            if (isUserOwner) {
                d.addResourceAction(R.string.action_sheet_promote_to_cover) {
                    SocialActions.markItemAndOpen(activity, item, section, UsageEvent.MethodEventData.overflow_menu, actionFrom)
                }
            }
        }
        d.show()
    }

    /**
     * Submits a show_less event with success 1 or 0, the method and the nav source. target_id is
     * set only for a non-empty target, so null and "" both leave it out.
     */
    fun logShowLess(feedItem: FeedItem, section: Section, result: Boolean, method: String, target: String?, nav: String?) {
        val event = FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, section, feedItem, null)
            .set(UsageEvent.CommonEventData.success, if (result) 1 else 0)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.nav_from, nav)
        if (!target.isNullOrEmpty()) {
            event.set(UsageEvent.CommonEventData.target_id, target)
        }
        event.submit()
    }

    // ----- Private helpers -----

    private fun logReport(feedItem: FeedItem, section: Section, result: Boolean, reason: String, nav: String) {
        // Submits a report event. The reason string is stored as the target_id.
        val event = FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.success, if (result) 1 else 0)
        event.set(UsageEvent.CommonEventData.nav_from, nav)
        event.set(UsageEvent.CommonEventData.target_id, reason)
        event.submit()
    }

    /**
     * Rows use closeOnClick = false, so several topics can be picked in one visit. Each tap logs
     * both a show_less and a report event, and tapping the same row again logs again without
     * growing the set.
     */
    private fun showOffTopicDialog(activity: BaseActivity, item: FeedItem, section: Section, nav: String, links: List<TopicLink>) {
        val selectedTopics = mutableSetOf<TopicLink>()
        val d = ActionSheet.create(activity)
        d.setHeaderResource(R.string.how_is_this_off_topic)
        for (topicLink in links) {
            val formatted = StringFormatter.formatText(
                activity.resources.getString(R.string.this_story_wrong_topic_format, topicLink.title)
            )
            d.addAction(formatted, closeOnClick = false) {
                selectedTopics.add(topicLink)
                logShowLess(item, section, true, "wrong topic", topicLink.remoteId, nav)
                logReport(item, section, true, "wrong topic", nav)
            }
        }

        d.addDismissListener {
            // A cancellation is logged only when no topic was picked before the sheet was
            // dismissed.
            if (selectedTopics.isEmpty()) {
                logShowLess(item, section, false, "cancel_wrong_topic", null, nav)
            }
        }
        d.show()
    }

    /**
     * The nav source arrives as callingClass. The click listeners get the row label and that nav
     * value, while showFlagDialog gets the method key and throwException, which defaults to true.
     */
    private fun launchItemAction(activity: BaseActivity, item: FeedItem, section: Section, callingClass: String, method: String, methodData: String, throwException: Boolean = true) {
        val unreporter = SectionUnreportClickListener(item, section, methodData, callingClass)
        val reporter = SectionReportClickListener(item, section, methodData, callingClass)
        SocialActions.ModerationActions.showFlagDialog(activity, section, item, method, throwException, unreporter, reporter)
    }

    private fun showCopyrightReportFor(activity: BaseActivity, item: FeedItem, section: Section, nav: String) {
        val d = ActionSheet.create(activity)
        d.addResourceAction(R.string.report_content_type_infringement_copyright) {
            launchItemAction(activity, item, section, nav, "report_copyright", activity.getString(R.string.report_content_type_infringement_copyright))
        }
        d.addResourceAction(R.string.report_content_type_infringement_ip) {
            launchItemAction(activity, item, section, nav, "report_ip", activity.getString(R.string.report_content_type_infringement_ip))
        }
        d.addDismissListener {
            logShowLess(item, section, false, "cancel_report", null, nav)
        }
        d.show()
    }

    /**
     * Adds rows to the caller's sheet and does not show it. Follow rows come from the reason's
     * non-board links, topic rows come from related topics that are not among those links, and the
     * mute row comes last. A single dismiss listener reports whether anything changed.
     */
    private fun showTuneMenu(d: ActionSheet, activity: BaseActivity, item: FeedItem, section: Section, nav: String) {
        val selectedBoards = mutableSetOf<FeedSectionLink>()
        val mutedSections = mutableSetOf<Section>()
        val changedFlags = mutableSetOf<FeedSectionLink>()
        var flag = false
        var boardIndex = -1

        val reason = item.reason
        val sectionLinks = reason?.sectionLinks
        // False when the reason or its link list is missing.
        val hasTopic = sectionLinks?.any { it.feedType == "topic" } == true

        val reasonsLink = sectionLinks?.firstOrNull { it.feedType == "board" }
        // Empty when the reason has no links, so no follow rows are added.
        val reasonsLinks = sectionLinks?.filter { it.feedType != "board" } ?: emptyList()
        var board: FeedSectionLink? = null

        // The asynchronous path is taken only when the reason has both a board link and a topic
        // link. Otherwise all rows are added synchronously.
        if (reasonsLink != null && hasTopic) {
            // The board behind the reason has to be loaded before the rows can be built
            d.setSeparatorEnabled(true)
            AppUtils.observeOnMain(AppUtils.subscribeOnIo(FlipboardManager.instance.sectionsApi.sections))
                .doOnNext { boards ->
                    boardIndex = boards.indexOfFirst { it.remoteid == reasonsLink.remoteid }
                    // indexOfFirst gives -1 when no section matches, and getOrNull then yields
                    // null, so no board is selected.
                    board = boards.getOrNull(boardIndex)
                    // A matched board counts as a change at dismiss, even if the user toggles
                    // nothing.
                    board?.let { selectedBoards.add(it) }
                    for (sectionLink in reasonsLinks) {
                        addFollowRow(activity, d, mutedSections, sectionLink)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // doFinally runs after both completion and error, so topic and mute rows still
                    // appear if the load fails. Follow rows are added only on a successful
                    // emission.
                    addTopicRows(activity, d, item, changedFlags, reasonsLinks)
                    addMuteRow(activity, d, item) { flag = it }
                }
                .subscribe(SimpleObserver())
        } else {
            for (sectionLink in reasonsLinks) {
                addFollowRow(activity, d, mutedSections, sectionLink)
            }
            addTopicRows(activity, d, item, changedFlags, reasonsLinks)
            addMuteRow(activity, d, item) { flag = it }
        }

        d.addDismissListener {
            // boardIndex stays -1 on the synchronous path and when no section matched, so no
            // target is logged in those cases.
            val target = if (boardIndex >= 0) board?.remoteid else null
            // A change is reported if any toggle fired or a board was matched. For example, a
            // matched board with no taps still logs success 1.
            val changed = flag || changedFlags.isNotEmpty() || mutedSections.isNotEmpty() || selectedBoards.isNotEmpty()
            logShowLess(item, section, changed, "tune_panel", target, nav)
        }
    }

    /**
     * Inflates a row whose button starts with the resId label. The toggle listener receives both
     * labels, the root view and the callback that reports the selection state.
     */
    private fun createTopicRow(
        activity: BaseActivity,
        d: ActionSheet,
        title: CharSequence?,
        resId: Int,
        resId2: Int,
        callback: (Boolean) -> Unit
    ): View {
        val root = d.inflateCustomView(R.layout.item_action_topic_disinterest_submenu_list_item)
        val textView = root.findViewById<TextView>(R.id.topic_name)
        textView.text = title
        val selectView = root.findViewById<TextView>(R.id.topic_select)
        selectView.setText(resId)
        selectView.setOnClickListener(ToggleSelectionClickListener(root, textView, activity, selectView, resId2, resId, callback))
        return root
    }

    private fun addMuteRow(activity: BaseActivity, d: ActionSheet, item: FeedItem, callback: (Boolean) -> Unit) {
        // Items that cannot be muted get no row, so the caller's flag is never set and stays
        // false.
        if (item.canMute) {
            val muteTitle = StringFormatter.formatText(activity.getString(R.string.less_like_this_mute_domain, item.sourceDomain))
            d.addCustomView(createTopicRow(activity, d, muteTitle, R.string.hide_confirm_button, R.string.unmute, BooleanCallbackAdapter(callback)))
        }
    }

    private fun addFollowRow(activity: BaseActivity, d: ActionSheet, set: MutableSet<Section>, sectionLink: FeedSectionLink) {
        // A linear search returns the first of the user's sections whose remote id matches. If the
        // user has no such section, no row is added.
        val sections = FlipboardManager.instance.user.sections
        var resolvedSection: Section? = null
        for (sec in sections) {
            if (sec.remoteId == sectionLink.remoteid) {
                resolvedSection = sec
                break
            }
        }
        if (resolvedSection != null) {
            val isTopic = resolvedSection.isTopicFeed
            // Topic feeds get their title through formatTopicTitle, and other sections use the raw
            // link title.
            val title: CharSequence? = if (isTopic) TextFormatting.formatTopicTitle(sectionLink.title) else sectionLink.title
            d.addCustomView(createTopicRow(activity, d, title, R.string.unfollow_button, R.string.social_button_follow, SectionSetToggle(set, resolvedSection)))
        }
    }

    /**
     * boardItems is the list of non-board reason links passed by showTuneMenu. Topics are matched
     * by remote id, so related topics A and B with A among those links produce one row, for B.
     */
    private fun addTopicRows(activity: BaseActivity, d: ActionSheet, item: FeedItem, set: MutableSet<FeedSectionLink>, boardItems: List<FeedSectionLink>) {
        // Topics already listed among the reason's links get no extra row
        val filtered = item.relatedTopics.filter { link ->
            boardItems.none { it.remoteid == link.remoteid }
        }
        for (link in filtered) {
            val title = TextFormatting.formatTopicTitle(link.title)
            d.addCustomView(createTopicRow(activity, d, title, R.string.tune_show_less, R.string.undo_button, FeedSectionLinkToggle(link, activity, d, set)))
        }
    }
}
