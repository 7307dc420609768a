/*
 * Runs first-launch onboarding from an activity: when online it shows a progress message, then on
 * the main thread merges the first-run sections with configured defaults, adds them to the user
 * and refreshes the home section plus the first two user sections. A private observer counts the
 * refreshes as they finish. On the first refreshed section with items it leaves first launch,
 * opening the tiles page and clearing first-run state under the two object-level flags. If every
 * refresh finishes empty, it shows a failure dialog instead.
 */
package flipboard.util

import android.content.DialogInterface
import android.content.Intent
import app.config.FirstLaunchConfigProvider
import app.resources.StringResources
import lib.toolbox.MessageObserver
import flipboard.activities.BaseActivity
import flipboard.gui.dialog.FLAlertDialog
import flipboard.gui.dialog.FLChoiceDialogFragment
import flipboard.home.TabletTocActivity
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.AppPrefs
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher

object FirstLaunchHelper {

    private var setupInProgress = false // makes the first launch cleanup run only once per setup.
    var firstLaunchCompleted = false // skips the first launch cleanup while set; reset after leaving first launch.

    @JvmStatic
    fun startFirstLaunch(flipboardActivity: BaseActivity) {

        // Offline check
        if (!FlipboardManager.instance.networkManager.isConnected) {
            val dialog = FLChoiceDialogFragment()
            dialog.setTitleRes(StringResources.first_launch_failed_title)
            dialog.setTitle(flipboardActivity.getString(StringResources.fl_account_login_failed_offline_message))
            dialog.setNeutralTextRes(StringResources.ok_button)
            dialog.show(flipboardActivity.supportFragmentManager, "error")
            return
        }

        val progress = flipboardActivity.newProgressBuilder()
        progress.setMessageRes(StringResources.building_your_flipboard)
        progress.show()

        // The fresh_user flag is written before the setup work is posted.
        AppPrefs.prefs.edit().putBoolean("fresh_user", true).apply()

        // Setup runs later on the main thread, so the config and firstRunSections are read then,
        // not at call time.
        FlipboardManager.instance.postOnMainThread {
            runFirstLaunchSetup(flipboardActivity, FirstLaunchConfigProvider.config, FlipboardManager.instance.firstRunSections)
        }
    }

    private fun runFirstLaunchSetup(activity: BaseActivity,
                                    launch: ConfigFirstLaunch?, set: Set<FirstRunSection>) {
        // Clearing the guard lets the observer's one-time cleanup run again for this setup.
        setupInProgress = false

        // Copying into a new list leaves the shared first-run set untouched by the inserts below.
        val list: MutableList<FirstRunSection> = ArrayList(set)

        // Default sections, preferring the topic picker defaults while the topic picker isn't done
        val launchSectionsDefault = if (FlipboardManager.instance.isTopicPickerSkipped() && launch != null && launch.TopicPickerDefaultSections != null) {
            launch.TopicPickerDefaultSections!!
        } else {
            launch?.DefaultSections ?: emptyList()
        }

        // Followed sections are inserted from index 2 on, the others are appended.
        var i = 2
        // Sections for which isExcludedSection is true go in at index i, starting at 2 and clamped
        // to the list end; others are appended. For example, list [A] and defaults [X, Y] both
        // excluded: X goes to index 1, then Y to index 2.
        for (section in launchSectionsDefault) {
            if (FlipboardManager.instance.isExcludedSection(section.remoteid)) {
                list.add(if (i <= list.size) i else list.size, section)
                i++
            } else {
                list.add(section)
            }
        }

        // The filter drops every excluded section, so what remains is the non-excluded first-run
        // entries followed by the non-excluded defaults in their order.
        val firstLaunchSections: MutableList<FirstRunSection> = ArrayList()
        for (firstRunSection in list) {
            if (!FlipboardManager.instance.isExcludedSection(firstRunSection.remoteid)) {
                firstLaunchSections.add(firstRunSection)
            }
        }

        val sections = firstLaunchSections.map { Section(it, it.title) }
        var j = 0
        for (section in sections) {
            // Only the final addSection call gets true for this flag.
            val lastSection = (j == sections.size - 1)
            FlipboardManager.instance.user.addSection(section, true, lastSection, "firstlaunch", null, null)
            j++
        }
        // The fetch step works on the user's full section list, not only the sections just added.
        val userSections = FlipboardManager.instance.user.sections

        fetchFirstLaunchSections(activity, userSections)
    }

    /**
     * Refreshes the home section together with the first two sections of the list.
     */
    private fun fetchFirstLaunchSections(activity: BaseActivity, list: List<Section>) {
        for (section in list) {
            // Every user section is flagged and then saved before any refresh starts.
            section.isEligibleForRightAway = true
        }

        list.forEach(FlipboardManager.instance.user::saveSection)

        val sectionsToFetch = mutableListOf<Section>()
        sectionsToFetch.add(FlipboardManager.instance.user.homeSection)
        // take(2) also copes with lists shorter than two.
        sectionsToFetch.addAll(list.take(2.coerceAtLeast(0)))

        // The remaining count uses distinct sections, so home appearing again in the first two
        // counts once. For example, home plus [home, B] gives 2.
        SectionRefresher.refreshSections(sectionsToFetch, true, -1, list, emptyMap(), SectionLoadObserver(activity).also { it.remaining = sectionsToFetch.distinct().size })
    }

    /**
     * One instance tracks one batch of refreshes, and its flags make it act at most once.
     */
    private class SectionLoadObserver(private val activity: BaseActivity) : MessageObserver<Section, Section.SectionMessage, Any?> {
        private var handled = false
        private var exception: Exception? = null
        private var navigated = false
        var remaining = 0
        override fun onMessage(observable: Section, msg: Section.SectionMessage, o: Any?) {
            when (msg) {
                // Only the first exception reported is kept.
                Section.SectionMessage.EXCEPTION -> if (exception == null) {
                    exception = o as Exception
                }
                Section.SectionMessage.IN_PROGRESS -> {
                    val inProgress = o as Boolean
                    if (inProgress) {
                        return
                    }
                    // Each section that stops loading detaches this observer and is counted off.
                    observable.removeObserver(this)
                    remaining--
                    if (handled) {
                        return
                    }
                    // Once a finished section has items, handled stays true and every later
                    // completion returns here.
                    handled = observable.hasItems()
                    val hasSuccessfulFirstFlip = handled
                    if (navigated) {
                        return
                    }
                    // Without items, the observer waits for the last refresh. For example, with
                    // remaining at 2, the first empty result leaves 1 and returns, and the second
                    // empty result reaches 0 and shows the failure dialog.
                    if (!hasSuccessfulFirstFlip && remaining > 0) {
                        return
                    }
                    // Set before posting, so success and failure cannot both be acted on.
                    navigated = true
                    if (hasSuccessfulFirstFlip) {
                        // Exit first launch mode
                        FlipboardManager.instance.postOnMainThread {
                            FlipboardManager.instance.resetOnboarding()
                            val intent = TabletTocActivity.createIntent(activity, TabletTocActivity.TocAction.OPEN_TILES_PAGE)
                            // The new task flags clear the back stack, so the finished onboarding
                            // activity cannot be returned to.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            activity.finish()
                            activity.startActivity(intent)
                            ThanksManager.showPitchIfNeeded(activity)

                            // Make sure the first launch content is only cleared once.
                            if (!firstLaunchCompleted) {
                                if (!setupInProgress) {
                                    setupInProgress = true

                                    AccountLogin.trackActivation("firstlaunch")

                                    FlipboardManager.instance.setShowFirstLaunch(false)
                                    val firstRunSections = FlipboardManager.instance.firstRunSections
                                    firstRunSections.clear()

                                    AppPrefs.prefs.edit().remove("key_playstore_flipit_redirect").apply()
                                }
                            }
                            // This is cleared after every successful exit, whatever the branch
                            // above did.
                            firstLaunchCompleted = false
                        }
                    } else {
                        // Reached only when all refreshes finished without items; the neutral
                        // button opens the FAQs.
                        FlipboardManager.instance.postOnMainThread {
                            val builder = FLAlertDialog.FLAlertDialogBuilder(activity)
                            builder.setTitleRes(StringResources.first_launch_failed_title)
                            builder.setMessageRes(StringResources.please_try_again_later)
                            builder.setPositiveButton(StringResources.ok_button, null)
                            builder.setNeutralButton(StringResources.help_button, DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> HelpshiftHelper.showFaqs(activity) })
                            activity.showDialogBuilder(builder)
                        }
                    }
                }
                else -> {
                }
            }
        }
    }
}
