/*
 * Keeps the home-screen widgets that show one section supplied with that section's image items,
 * and tells them when to show loading or redraw. When section widgets are enabled, construction
 * subscribes to the section's fetch events, starts a refresh and watches the item stream. Fetch
 * events drive a loading flag that decides which action the medium and small widget providers
 * receive. Both paths rebuild imageItems through refreshImageItems before broadcasting, so widgets
 * reading it on update see the new list.
 */
package flipboard.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import app.util.observeOnMain
import app.util.rx.ObserverAdapter
import flipboard.model.FeedItem
import flipboard.service.FeedItemFactory
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.Section.FetchEvent
import flipboard.service.SectionRefresher
import flipboard.util.FlipLogger
import io.reactivex.disposables.Disposable

/**
 * A helper class to refresh the app widgets showing a section with the image items of that section.
 */
class SectionWidgetUpdater(private val context: Context, val section: Section) {
    /**
     * True from the first item of a fresh (non load-more) fetch until that fetch ends or fails; it
     * is set after the loading broadcast, so each fetch sends that broadcast once.
     */
    private var loading = false
    private val logger: FlipLogger = FlipboardWidgetManager.instance.logger
    private val subscriptions: MutableList<Disposable> = mutableListOf()
    var imageItems: List<FeedItem> = emptyList<FeedItem>()
        private set

    init {
        if (FlipboardManager.instance.appPrefs.isSectionWidgetsEnabled) {
            val sectionEventSubscription = section.itemEventBus.events().doOnNext { event ->
                if (event is FetchEvent.ItemEmitted && !event.isLoadMore && !loading) {
                    broadcastToWidgets(BaseWidgetProvider.WidgetAction.ACTION_WIDGET_LOADING.keyValue)
                    loading = true
                } else if ((event is FetchEvent.FetchEnded
                                || event is FetchEvent.FetchError)
                        && !event.isLoadMore) {
                    if (logger.isEnabled) {
                        Log.d(if (logger == FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + logger.name, "widgetSection, fetch end")
                    }
                    if (!section.items.isEmpty()) {
                        refreshImageItems()
                    }
                    // A fetch that emitted items ends with the widget refresh action; one that
                    // ended without emitting any, so loading stayed false, gets a plain app-widget
                    // update instead.
                    broadcastToWidgets(if (loading) BaseWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH.keyValue else AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    loading = false
                }
            }.subscribeWith(ObserverAdapter<FetchEvent>())
            subscriptions.add(sectionEventSubscription)

            SectionRefresher.refresh(section, true)

            // Fills the list when items arrive and nothing has been picked yet; once imageItems is
            // non-empty, fetch events do the refreshing.
            section.itemsObservable.observeOnMain().doOnNext { feedItems ->
                if (imageItems.isEmpty()) {
                    refreshImageItems()
                    broadcastToWidgets(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                }
            }.subscribe(ObserverAdapter())
        }
    }

    fun disposeSubscriptions() {
        for (subscription in subscriptions) {
            subscription.dispose()
        }
    }

    /**
     * Rebuilds the list from scratch after making sure the section's items are loaded, then
     * replaces imageItems in one assignment.
     */
    fun refreshImageItems() {
        val images: MutableList<FeedItem> = mutableListOf()
        section.ensureLoaded()
        for (item in section.items) {
            if (!isEligible(item)) {
                continue
            }
            val groupItems = item.items
            // A group contributes its eligible children that have an image, not itself; for
            // example, a group of three children where two pass both checks adds those two. A
            // group whose items are null falls through and is handled like a single item.
            if (item.isGroup && groupItems != null) {
                images += groupItems.filter { item -> isEligible(item) && item.getAvailableImage() != null }
            } else if (item.getAvailableImage() != null) {
                images.add(item)
            }
        }
        imageItems = images
    }

    /**
     * Applied to top-level items and to group children alike, so a hidden or nsfw child is dropped
     * even when its group passes.
     */
    private fun isEligible(item: FeedItem) = FeedItemFactory.isDisplayable(item)
            && !section.isItemHidden(item)
            && !item.isStoryBoard()
            && !item.isAlbum
            && item.nsfw == 0

    private fun broadcastToWidgets(action: String) {
        broadcastToWidgetClass(FlipboardWidgetMedium::class.java, action)
        broadcastToWidgetClass(FlipboardWidgetSmall::class.java, action)
    }

    private fun broadcastToWidgetClass(clazz: Class<*>, action: String) {
        val appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, clazz.name))
        //Only send broadcast to widgets which display this section
        val activeWidgets = appWidgetIds.filter {
            FlipboardWidgetManager.instance.getWidgetSectionId(context, it) == section.remoteId
        }.toIntArray()
        // Nothing is sent when no widget of this provider class shows the section.
        if (activeWidgets.isNotEmpty()) {
            val intent = Intent(context, clazz)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, activeWidgets)
            intent.action = action
            context.sendBroadcast(intent)
        }
    }
}
