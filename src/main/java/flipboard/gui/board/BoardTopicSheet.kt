/*
 * Builds and runs a bottom-sheet screen for choosing which topics a board follows. On construction
 * it loads the board's current topics, then loads suggested topic groups for the board's root
 * topic, and wires up search, back navigation, Done and dismissal. `selectedTopics` holds the
 * loaded baseline and `topics` holds the working selection. Done compares the two and sends the
 * additions and removals together with the board version captured at load. A usage event is
 * submitted once: after a successful update, or on dismissal if no update happened.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.resources.DimenRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.resources.StringRes
import app.util.ScreenUtil
import app.util.observeOnMain
import app.util.rx.DisposableSubscriber
import app.util.subscribeOnIo
import app.usage.UsageTracker
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.BaseActivity
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.ToastHelper
import flipboard.gui.bindDimen
import flipboard.model.BoardsResponse
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.toolbox.usage.UsageEvent
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

/**
 * `notifyDismissed` is invoked when the parent sheet is dismissed, before any other cleanup.
 */
class BoardTopicSheet(
    private val section: Section,
    val flipboardActivity: BaseActivity,
    parentBottomSheet: BottomSheetLayout,
    private val eventMethodData: UsageEvent.MethodEventData?,
    private val navFrom: String,
    notifyDismissed: () -> Unit,
) {

    /**
     * Inflated with attachToRoot false, so the view is not placed in the sheet here; whoever shows
     * the sheet must add `contentView`.
     */
    val contentView: View = LayoutInflater.from(flipboardActivity).inflate(
        LayoutRes.board_topic_customize_view, parentBottomSheet, false
    )

    private val topicPicker: TopicPickerCloud = contentView.findViewById(ResourceIds.topic_customize_picker)
    private val titleView: TextView = contentView.findViewById(ResourceIds.topic_customize_title)
    private val searchBar: FLSearchEditText = contentView.findViewById(ResourceIds.topic_customize_search_bar)
    private val searchIcon: View = contentView.findViewById(ResourceIds.topic_customize_search_icon)
    private val navBackButton: View = contentView.findViewById(ResourceIds.topic_customize_nav_back_button)
    val doneButton: IconButton = contentView.findViewById(ResourceIds.topic_customize_done)

    /**
     * Stays null until board info arrives, and `customizeBoard` is still called with it if that
     * load fails.
     */
    private var rootTopicRemoteId: String? = null
    private val gridSpacing = contentView.bindDimen(DimenRes.topic_grid_spacing)

    /**
     * Set only after an update response that contains a result. It drives the usage event's
     * success flag and stops dismissal from sending a second event.
     */
    private var edited = false
    /**
     * Baseline loaded from the server. `topics` is the working copy that Done compares against
     * this set.
     */
    private var selectedTopics = setOf<TopicInfo>()
    var topics = setOf<TopicInfo>()
    /**
     * Topic list reported in the usage event's target_id; it is replaced by the server's list
     * after a successful update.
     */
    private var relatedTopics: List<TopicInfo> = listOf()

    /**
     * Lazy so that the same listener instance is added and later removed from the activity.
     */
    private val backPressCallback = lazy {
        object : BaseActivity.BackPressedListener {
            override fun onBackPressed(): Boolean {
                navBackButton.performClick()
                return true
            }
        }
    }

    init {
        titleView.text = section.displayTitle
        // Row width is screen width minus horizontal padding and three grid gaps. For example,
        // 1080 - 24 - 24 - 3*8 = 1008 px.
        topicPicker.setup(
            ScreenUtil.getScreenWidth() - topicPicker.paddingLeft -
                topicPicker.paddingRight - (getGridSpacing() * 3),
            LayoutRes.board_related_topic_row,
            LayoutRes.board_related_topic_view
        )

        // Holds -1 until board info arrives. Done sends whatever value it holds at click time.
        var version = -1
        FlipboardManager.instance.flapNetwork.getBoardInfo(section.boardId)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext(Consumer<BoardsResponse> { response ->
                val toc = response.results.first()
                // Current subsections are flagged as selected before being added, so the picker
                // shows them as chosen.
                toc.subsections.orEmpty().forEach { it.isSelected = true }
                relatedTopics = toc.subsections.orEmpty()
                topicPicker.addTopics(toc.subsections.orEmpty())
                rootTopicRemoteId = toc.rootTopic?.remoteid
                selectedTopics = toc.subsections.orEmpty().toSet()
                // The working set starts equal to the baseline, so pressing Done without changes
                // only dismisses the sheet.
                topics = selectedTopics
                version = toc.version
            })
            .doFinally(Action {
                // Runs in `doFinally`, so suggestions load after board info completes, fails or is
                // disposed.
                FlipboardManager.instance.flapNetwork.customizeBoard(rootTopicRemoteId)
                    .subscribeOnIo()
                    .flatMap(CustomizeGroupsMapper)
                    .observeOnMain()
                    .doOnNext(Consumer<TopicGroup> { group ->
                        topicPicker.addTopics(group.subsections)
                        // Only for a hidden section are the group's preselected topics added to
                        // the working set. They then count as additions when Done is pressed.
                        // Completion clears `isHidden`, so later sheets skip this step.
                        if (section.isHidden) {
                            // Mark the group's preselected topics as chosen
                            val preselectedTopics = group.subsections.filter { it.preselect }
                                .also { it.forEach { topic -> topic.isSelected = true } }
                            topics += preselectedTopics
                            topicPicker.refreshTopics()
                        }
                    })
                    .doOnComplete(Action { section.isHidden = false })
                    .subscribe(DisposableSubscriber())
            })
            .subscribe(DisposableSubscriber())

        topicPicker.setOnSelectedTopicsChangedListener(object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(
                currentSelectedTopics: Map<String, TopicInfo>,
                topicInfo: TopicInfo,
                selected: Boolean
            ) {
                // Tapping a quasi-topic opens search instead of changing the selection.
                if (topicInfo.isQuasiTopic) {
                    setSearchMode(true)
                    topicPicker.enterSearchMode()
                } else {
                    // The working set is replaced wholesale by the picker's current selection map.
                    topics = currentSelectedTopics.values.toSet()
                }
            }
        })

        // Focusing the search bar also expands the sheet, giving room for results.
        searchBar.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                setSearchMode(true)
                parentBottomSheet.expandSheet()
                topicPicker.enterSearchMode()
            }
        }

        // Search topics as the query text changes
        val textChanges = RxTextView.textChanges(searchBar).debounce(250L, TimeUnit.MILLISECONDS)
        // Text changes are debounced by 250 ms. A blank or whitespace-only query emits nothing; it
        // only switches the picker into or out of search mode, depending on focus.
        textChanges.observeOnMain().flatMap(Function<CharSequence, Observable<SectionSearchResponse>> { text ->
            val searchQuery = text.toString().trim()
            if (searchQuery.isNotEmpty()) {
                return@Function FlipboardManager.instance.flapNetwork
                    .sectionSearch(searchQuery, "topic", null)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext(Consumer<SectionSearchResponse> {
                        // Each search hit becomes a bare TopicInfo with feedType "topic", its
                        // remote id and its title.
                        val topics = it.searchResultItems.map { item ->
                            TopicInfo().apply {
                                feedType = "topic"
                                remoteid = item.remoteid as String
                                title = item.title
                            }
                        }
                        // Posting defers the update to the view's message queue.
                        contentView.post { topicPicker.showSearchResults(topics) }
                    })
                    .onErrorResumeNext(Observable.empty())
            } else {
                if (searchBar.isFocused) {
                    topicPicker.enterSearchMode()
                } else {
                    topicPicker.exitSearchMode()
                }
                return@Function Observable.empty()
            }
        }).subscribe(DisposableSubscriber())

        // Also reached through the back-press listener while search mode is on. It clears the
        // query, leaves search mode, drops focus and hides the keyboard.
        navBackButton.setOnClickListener {
            searchBar.setText("")
            setSearchMode(false)
            topicPicker.exitSearchMode()
            contentView.requestFocus()
            ScreenUtil.hideKeyboard(flipboardActivity)
        }

        doneButton.setOnClickListener {
            // An empty selection is rejected with an error toast and no request is sent.
            if (topics.isEmpty()) {
                ToastHelper.showError(flipboardActivity, flipboardActivity.getString(StringRes.personalize_deselect_all_error_message))
                return@setOnClickListener
            }

            // Set differences. With baseline {A, B} and working set {B, C}, added is {C} and
            // removed is {A}.
            val added = topics - selectedTopics
            val removed = selectedTopics - topics
            if (added.isEmpty() && removed.isEmpty()) {
                parentBottomSheet.dismissSheet()
            } else {
                // An empty side is sent as null rather than as an empty list.
                val addedIds = if (added.isNotEmpty()) {
                    added.map { topic -> topic.remoteid }
                } else {
                    null
                }

                val removedIds = if (removed.isNotEmpty()) {
                    removed.map(TopicInfo::remoteid)
                } else {
                    null
                }

                // The button shows progress and is disabled until `doFinally` restores it, whether
                // the request succeeds or fails.
                doneButton.showLoading(flipboardActivity.getString(StringRes.editing_magazine_progress_text))
                doneButton.setEnabled(false)
                FlipboardManager.instance.flapNetwork
                    .updateBoardAddAndRemoveSections(section.boardId, addedIds, removedIds, version)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doFinally(Action {
                        doneButton.showContent()
                        doneButton.setEnabled(true)
                    })
                    .doOnNext(Consumer<BoardsResponse> {
                        // With no result in the response, `edited` stays false and the dismissal
                        // listener submits the event instead.
                        it.results.firstOrNull()?.let { section ->
                            edited = true
                            relatedTopics = section.subsections.orEmpty()
                            submitUsageEvent()
                        }
                    })
                    .doOnComplete(Action {
                        ToastHelper.show(flipboardActivity, flipboardActivity.getString(StringRes.magazine_editing_updated_item_toast))
                        parentBottomSheet.dismissSheet()
                        SectionRefresher.refresh(section, false)
                    })
                    .doOnError(Consumer<Throwable> {
                        // On error the sheet stays open with the user's selection intact, so Done
                        // can be pressed again.
                        ToastHelper.showError(flipboardActivity, flipboardActivity.getString(StringRes.please_try_again_later))
                    })
                    .subscribe(DisposableSubscriber())
            }
        }

        // The listener unregisters itself, so its cleanup runs for one dismissal only.
        parentBottomSheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                notifyDismissed.invoke()
                flipboardActivity.removeBackPressedListener(getBackPressCallback())
                ScreenUtil.hideKeyboard(flipboardActivity)
                // Skipped when an update already submitted the event, which avoids a duplicate.
                if (!edited) submitUsageEvent()
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
    }

    /**
     * Shows the back arrow in place of the search icon. Back presses go through the nav button
     * only while search mode is on.
     */
    private fun setSearchMode(on: Boolean) {
        navBackButton.visibility = if (on) View.VISIBLE else View.GONE
        searchIcon.visibility = if (on) View.GONE else View.VISIBLE

        if (on) {
            flipboardActivity.addBackPressedListener(getBackPressCallback())
        } else {
            flipboardActivity.removeBackPressedListener(getBackPressCallback())
        }
    }

    private fun getBackPressCallback() = backPressCallback.value

    /**
     * Converts the spacing dimension to Int by truncation.
     */
    private fun getGridSpacing() = gridSpacing.value.toInt()

    /**
     * Reports success as 1 or 0 from `edited`. target_id joins the current related topics with
     * commas through `TopicIdExtractor`.
     */
    private fun submitUsageEvent() {
        UsageTracker.createEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section).apply {
            set(UsageEvent.CommonEventData.success, if (edited) 1 else 0)
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
            set(UsageEvent.CommonEventData.method, eventMethodData)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.target_id, relatedTopics.joinToString(",", transform = TopicIdExtractor))
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            submit()
        }
    }
}
