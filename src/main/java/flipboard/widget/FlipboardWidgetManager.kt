/*
 * Tracks the app's medium and small home-screen widgets, keeps a list of updaters (one per section
 * being shown), and drives periodic background refreshes through an alarm. Constructing the
 * manager publishes it as the shared instance and subscribes to user changes, which rebuild the
 * updater list around the user's cover stories and store that section for every widget in private
 * preferences. Lookups read a widget's section id from those preferences and fall back to cover
 * stories. scheduleUpdates arms the repeating alarm that AlarmReceiver handles, and the receiver
 * also reacts to boot and unlock broadcasts.
 */
package flipboard.widget

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import app.onboarding.OnboardingUtil
import app.util.getStringOrNull
import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import flipboard.service.SectionRefresher
import flipboard.util.FlipLogger
import io.reactivex.disposables.Disposable

class FlipboardWidgetManager(private val context: Context) {
    val logger = FlipLogger.getOrCreate("widget")
    private val sections = arrayListOf<SectionWidgetUpdater>()
    private var sectionsObserver: Disposable? = null

    companion object {
        /**
         * Assigned only in init, so reading it before any manager is constructed throws, as with
         * any unset lateinit property.
         */
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        lateinit var instance: FlipboardWidgetManager
            private set

        @JvmStatic
        fun getPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences("widget_state", Context.MODE_PRIVATE)
        }
    }

    init {
        instance = this
        addSectionsObserver()
    }

    fun restartSectionsObserver() = addSectionsObserver()

    /**
     * Existing updaters are disposed before clearing so their subscriptions stop. Every widget's
     * stored section is then overwritten with cover stories, which discards per-widget choices on
     * each user change.
     */
    private fun rebuildSections() {
        sections.forEach { it.disposeSubscriptions() }
        sections.clear()
        val widgetIds = getWidgetIds()
        if (widgetIds.isNotEmpty()) {
            sections.add(SectionWidgetUpdater(context, FlipboardManager.instance.user.coverStories))
            widgetIds.forEach {
                getPrefs(context).edit().putString(it.toString() + "Section", FlipboardManager.instance.user.coverStories.remoteId).apply()
            }
        }
    }

    private fun addSectionsObserver() {
        // This guard keeps a single subscription, so restartSectionsObserver does nothing while an
        // observer is active.
        if (sectionsObserver == null) {
            if (logger.isEnabled) {
                logger.debug("addSectionsObserver")
            }
            sectionsObserver = OnboardingUtil.userChanges.events().subscribe {
                rebuildSections()
                if (logger.isEnabled) {
                    logger.debug("switch user / reset section")
                }
            }
        }
    }

    fun onWidgetsRemoved(context: Context, removedWidgetIds: IntArray) {
        // Collects the section ids of the widgets that remain after the removal. Example: widgets
        // 1 and 2 show sections A and B; removing 2 leaves [A], so B's updater is disposed and
        // dropped.
        val sectionIdsRemoved = (getWidgetIds().toList() - removedWidgetIds.toList()).map { getWidgetSectionId(context, it) }.toList()
        val updatersIterator = sections.listIterator()
        while (updatersIterator.hasNext()) {
            val updater = updatersIterator.next()
            if (!sectionIdsRemoved.contains(updater.section.remoteId)) {
                updater.disposeSubscriptions()
                updatersIterator.remove()
            }
        }
        // With no updaters left, user changes stop triggering rebuilds until
        // restartSectionsObserver subscribes again.
        if (sections.isEmpty()) {
            sectionsObserver?.let {
                if (logger.isEnabled) {
                    logger.debug("removeSectionsObserver")
                }
                it.dispose()
                sectionsObserver = null
            }
        }
    }

    fun getSectionWidget(context: Context, appWidgetId: Int): SectionWidgetUpdater {
        val sectionId = getWidgetSectionId(context, appWidgetId)
        val user = FlipboardManager.instance.user
        // If no updater matches the stored id, the section is resolved through the user, with
        // cover stories as the fallback. An updater already cached for the resolved id is reused;
        // otherwise a new one is created and cached.
        var updater = sections.firstOrNull { it.section.remoteId == sectionId }
        if (updater == null) {
            val section = user.getSection(sectionId) ?: user.coverStories
            updater = sections.firstOrNull { it.section.remoteId == section.remoteId }
                ?: SectionWidgetUpdater(context, section).also { sections.add(it) }
        }
        return updater
    }

    fun getWidgetIds() = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FlipboardWidgetMedium::class.java.name)) + AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FlipboardWidgetSmall::class.java.name))

    fun getWidgetSectionId(context: Context, appWidgetId: Int): String {
        val sectionId = getPrefs(context).getStringOrNull("${appWidgetId}Section")
        return sectionId ?: FlipboardManager.instance.user.coverStories.remoteId
    }

    /**
     * The default of -1 means no interval is stored. Every caller treats values of zero or less as
     * updates being off, and a positive value is used as milliseconds.
     */
    fun getUpdateInterval(): Long = getPrefs(context).getInt("widget_updates", -1).toLong()

    fun scheduleUpdates(initialDelay: Long) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java)
        intent.action = "widget_alarm_update"
        // The fixed request code and action make this intent match the one from earlier calls, so
        // cancel removes the previous alarm before it is re-armed.
        val pendingIntent = PendingIntent.getBroadcast(context, 8276, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val interval = getUpdateInterval()
        manager.cancel(pendingIntent)
        if (interval > 0) {
            // ELAPSED_REALTIME alarms do not wake a sleeping device. The first delivery comes
            // about initialDelay ms from now.
            manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + initialDelay, interval, pendingIntent)
        }
    }

    class AlarmReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // The receiver may start in a fresh process, so initialization must run before
            // instance is read.
            CoreInitializer.init(context)
            val manager = instance
            val action = intent.action
            var interval = manager.getUpdateInterval()
            if (manager.getWidgetIds().isNotEmpty() && interval > 0 && !action.isNullOrBlank()) {
                var shouldUpdate = false
                // Example: with an interval of 3600000 ms and a last update 1000000 ms ago, the
                // alarm is rescheduled 2600000 ms out. When no update was ever recorded, elapsed
                // is 0, so a full interval is waited.
                if (action == "android.intent.action.BOOT_COMPLETED" || action == "android.intent.action.USER_PRESENT") {
                    val now = System.currentTimeMillis()
                    val elapsed = now - getPrefs(context).getLong("pref_key_last_widget_alarm_update", now)
                    if (elapsed >= interval) {
                        shouldUpdate = true
                    } else {
                        interval -= elapsed
                        manager.scheduleUpdates(interval)
                    }
                }
                if (shouldUpdate || action == "widget_alarm_update") {
                    getPrefs(context).edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis()).apply()
                    // Sections are refreshed and the alarm re-armed only when the cover stories
                    // refresh reports true.
                    if (FlipboardManager.instance.user.refreshCoverStories(interval)) {
                        instance.sections.forEach { SectionRefresher.refresh(it.section, true, fromBackground = true) }
                        manager.scheduleUpdates(interval)
                    }
                }
            }
        }
    }

}
