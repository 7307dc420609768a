/*
 * Renders home-screen widgets that show one image item at a time from a section, with
 * previous/next chevrons. System broadcasts and the custom WidgetAction intents both end in
 * updateWidget, once per widget id. updateWidget falls back to a sample layout when the user state
 * is not ready or the app is offline, and shows a loading layout for the loading action. Otherwise
 * it asks pickItem for the item, which stores the current item id in prefs under "<id>ItemId" so
 * navigation continues from it. It then builds RemoteViews, loads the image asynchronously and
 * lets WidgetUpdateAction push the finished views. getWidgetConfig picks the Small, Medium or
 * Large layout for all three view builders.
 */
package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.resources.StringResources
import app.util.DimensionUtil
import app.util.rx.ObserverAdapter
import flipboard.activities.BaseActivity
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.SectionRefresher
import flipboard.util.CrashReporter
import flipboard.util.FlipLogger
import flipboard.util.ImageLoader
import flipboard.util.NavigationHelper
import flipboard.widget.BaseWidgetProvider.WidgetAction.ACTION_NEXT_ITEM
import flipboard.widget.BaseWidgetProvider.WidgetAction.ACTION_PREVIOUS_ITEM
import flipboard.widget.BaseWidgetProvider.WidgetAction.ACTION_WIDGET_DEFAULT
import flipboard.widget.BaseWidgetProvider.WidgetAction.ACTION_WIDGET_LOADING
import flipboard.widget.BaseWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import java.util.Locale

/**
 * Base class for the regular widget implementation.
 *
 * Supports small, medium and large layouts.
 */
abstract class BaseWidgetProvider : AppWidgetProvider() {

    /**
     * Actions that can be requested via an Intent.
     */
    enum class WidgetAction(val keyValue: String) {
        /**
         * Each keyValue is matched against the Intent action in onReceive, and updateWidget sets
         * the previous/next values on the chevron broadcast intents.
         */
        ACTION_NEXT_ITEM("action_next_item"),
        ACTION_PREVIOUS_ITEM("action_previous_item"),
        ACTION_WIDGET_REFRESH("action_widget_refresh"),
        ACTION_WIDGET_LOADING("action_widget_loading"),
        /**
         * Also stands for any action onReceive does not recognise, and is the action onUpdate
         * uses, so the current item is redrawn with offset 0.
         */
        ACTION_WIDGET_DEFAULT("action_widget_default")
    }

    /**
     * Builds the layout shown when the user is not ready or the app is offline; taps on the sample
     * body and its call-to-action both open LaunchActivity with tap type "sample".
     */
    private fun createSampleViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val widgetInfo = getWidgetConfig(context, appWidgetManager, appWidgetId)
        val intent = Intent(context, LaunchActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            putExtra("launch_from", "widget")
            putExtra(BaseActivity.extraWidgetType, widgetInfo.size.value)
            putExtra(BaseActivity.extraWidgetTapType, "sample")
        }

        val layoutId = when (widgetInfo.size) {
            WidgetSize.Small -> LayoutRes.appwidget_sample_small
            WidgetSize.Medium -> LayoutRes.appwidget_sample_medium
            WidgetSize.Large -> LayoutRes.appwidget_sample_large
        }

        val views = RemoteViews(context.packageName, layoutId)

        val contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(ResourceIds.appwidget_sample, contentIntent)
        views.setOnClickPendingIntent(ResourceIds.appwidget_sample_cta, contentIntent)
        // Height is -1 when no options bundle was found and 0 when the key is missing, so text
        // scaling is skipped then; heights are in dp.
        if (widgetInfo.height > 0) {
            if (widgetInfo.size == WidgetSize.Medium || widgetInfo.size == WidgetSize.Large) {
                // Integer division truncates toward zero, e.g. height 280 gives (280-170)/55 = 2,
                // so title 22dip and subtitle 14dip; height 155 gives 0 and keeps the base sizes.
                val scaleFactor = (widgetInfo.height - 170) / 55
                views.setTextViewTextSize(ResourceIds.appwidget_sample_title, TypedValue.COMPLEX_UNIT_DIP, (20 + scaleFactor).toFloat())
                views.setTextViewTextSize(ResourceIds.appwidget_sample_subtitle, TypedValue.COMPLEX_UNIT_DIP, (12 + scaleFactor).toFloat())
            } else {
                // E.g. height 110 gives (110-80)/15 = 2, so 15dip and 11dip; height 60 gives
                // -20/15 = -1, so 12dip and 8dip.
                val scaleFactor = (widgetInfo.height - 80) / 15
                views.setTextViewTextSize(ResourceIds.appwidget_sample_title, TypedValue.COMPLEX_UNIT_DIP, (13 + scaleFactor).toFloat())
                views.setTextViewTextSize(ResourceIds.appwidget_sample_subtitle, TypedValue.COMPLEX_UNIT_DIP, (9 + scaleFactor).toFloat())
            }
        }
        return views
    }

    /**
     * Figure out the appropriate widget size layout to use based on the current orientation and
     * the widget's min and max widths and heights.
     */
    private fun getWidgetConfig(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ): WidgetSizeInfo {
        // These defaults survive only when the manager returns no options bundle: Medium with
        // unknown width and height of -1.
        var widgetSize: WidgetSize = WidgetSize.Medium
        var widgetWidth = -1
        var widgetHeight = -1
        appWidgetManager.getAppWidgetOptions(appWidgetId)?.let { options ->
            val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // Portrait uses max height and min width, landscape uses min height and max width; a
            // missing key reads as 0 from the Bundle.
            widgetHeight = if (isPortrait) options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) else options.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
            )
            widgetWidth = if (isPortrait) options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) else options.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
            )
            // Lowercasing lets the Sony match below ignore case in the reported manufacturer and
            // model.
            val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
            val model = Build.MODEL.lowercase(Locale.getDefault())
            // Examples: 450x500 dp gives Large, 300x200 gives Medium, 300x120 gives Small; a
            // matching Sony model is Medium regardless of size.
            widgetSize = when {
                // these Sony models always get the medium layout
                manufacturer == "sony" && (model.contains("c660") || model.contains("c650")) -> WidgetSize.Medium
                // normal logic for other devices
                widgetWidth >= 430 && widgetHeight >= 480 -> WidgetSize.Large
                widgetHeight >= 155 -> WidgetSize.Medium
                else -> WidgetSize.Small
            }
        }
        return WidgetSizeInfo(widgetSize, widgetWidth, widgetHeight)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // A resize or options change redraws the widget through the default path, so the layout
        // bucket is chosen again for the new size.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    /**
     * Called by the Android system on every widget that this provider manages when one of those
     * widgets are removed from the screen.
     *
     * @param context       application context
     * @param appWidgetIds  IDs of the widgets being deleted
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val logger = FlipboardWidgetManager.instance.logger
        if (logger.isEnabled) {
            // The tag is the base FlipLogger tag, suffixed with the logger name when the widget
            // logger is not MAIN.
            Log.d(if (logger === FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + logger.name, "onDeleted")
        }
        super.onDeleted(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            // Removes both per-widget pref keys, the stored section and the current item id, for
            // every deleted widget.
            FlipboardWidgetManager.getPrefs(context).edit().remove(appWidgetId.toString() + "Section").apply()
            FlipboardWidgetManager.getPrefs(context).edit().remove(appWidgetId.toString() + "ItemId").apply()
        }

        // Runs after the per-widget prefs are cleared, passing the same id array on to the widget
        // manager.
        FlipboardWidgetManager.instance.onWidgetsRemoved(context, appWidgetIds)
    }

    /**
     * Called by the Android system when the last of this provider's widgets are removed from the
     * screen.
     *
     * @param context       application context
     */
    override fun onDisabled(context: Context) {
        val logger = FlipboardWidgetManager.instance.logger
        if (logger.isEnabled) {
            Log.d(if (logger === FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + logger.name, "onDisabled")
        }
        super.onDisabled(context)
    }

    /**
     * Called by the Android system when the first of this provider's widgets appears on the screen.
     *
     * @param context       application context
     */
    override fun onEnabled(context: Context?) {
        val logger = FlipboardWidgetManager.instance.logger
        if (logger.isEnabled) {
            Log.d(if (logger === FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + logger.name, "onEnabled")
        }
        super.onEnabled(context)
        // The sections observer is restarted when the first widget of this provider is placed.
        FlipboardWidgetManager.instance.restartSectionsObserver()
    }

    /**
     * Called from the Android system for any broadcast that it sees fit to notify us about.
     * This could be updates due to other widget layouts changing or orientation changes.
     * So we filter on the actions we care about. For everything else we use the default handler.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // Both parameters are nullable here; a null is reported as non-fatal and the broadcast is
        // dropped.
        if (context == null || intent == null) {
            CrashReporter.recordNonFatal(IllegalArgumentException("Context or intent was null"), "Context: $context, Intent: $intent")
            return
        }

        // make sure the app core is initialized before handling the broadcast
        CoreInitializer.init(context)

        val logger = FlipboardWidgetManager.instance.logger
        if (logger.isEnabled) {
            Log.d(if (logger === FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + logger.name, "onReceived, $intent")
        }
        // Any other action, including the standard widget broadcasts, becomes
        // ACTION_WIDGET_DEFAULT and goes to the AppWidgetProvider handler, which dispatches to
        // onUpdate, onDeleted and the others.
        val action = when (intent.action) {
            ACTION_NEXT_ITEM.keyValue -> ACTION_NEXT_ITEM
            ACTION_PREVIOUS_ITEM.keyValue -> ACTION_PREVIOUS_ITEM
            ACTION_WIDGET_REFRESH.keyValue -> ACTION_WIDGET_REFRESH
            ACTION_WIDGET_LOADING.keyValue -> ACTION_WIDGET_LOADING
            else -> ACTION_WIDGET_DEFAULT
        }
        if (action == ACTION_WIDGET_DEFAULT) {
            FlipboardManager.instance.crashInfo.breadcrumbs.add("Default widget action: ${intent.action}")
            super.onReceive(context, intent)
        } else {
            val appWidgetManager: AppWidgetManager? = try {
                AppWidgetManager.getInstance(context)
            } catch (e: NullPointerException) {
                // getInstance can throw here; report it and skip the update
                CrashReporter.recordNonFatal(IllegalArgumentException("AppWidgetManager maybe null", e))
                null
            }
            appWidgetManager?.let {
                // The ids come only from EXTRA_APPWIDGET_IDS; if the extra is missing the loop
                // runs over an empty array and no widget is redrawn.
                for (appWidgetId in intent.extras?.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: intArrayOf()) {
                    val sectionWidget = FlipboardWidgetManager.instance.getSectionWidget(context, appWidgetId)
                    updateWidget(context, it, action, appWidgetId, sectionWidget)
                }
            }
            // After a previous or next tap, if the widget prefs hold no "widget_updates" entry, an
            // int pref of 0 is written through NavigationHelper.
            if ((action == ACTION_PREVIOUS_ITEM || action == ACTION_NEXT_ITEM)
                && !FlipboardWidgetManager.getPrefs(context).contains("widget_updates")
            ) {
                NavigationHelper.setIntPref(context, 0, "pref_widget_updates")
            }
        }
    }

    /**
     * Update a collection of widgets for section.
     *
     * @param context         application context
     * @param widgetManager   holds a list of widgets that the app uses
     * @param ids             array of widget IDs
     */
    override fun onUpdate(context: Context, widgetManager: AppWidgetManager, ids: IntArray) {
        // Each id is redrawn with the default action, so offset 0 keeps the item the widget
        // already shows.
        for (appWidgetId in ids) {
            val sectionWidget = FlipboardWidgetManager.instance.getSectionWidget(context, appWidgetId)
            updateWidget(context, widgetManager, ACTION_WIDGET_DEFAULT, appWidgetId, sectionWidget)
        }
    }

    /**
     * Only the logo is clickable in the loading layout, and it opens LaunchActivity with tap type
     * "logo".
     */
    private fun createLoadingViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val widgetInfo = getWidgetConfig(context, appWidgetManager, appWidgetId)
        val intent = LaunchActivity.createIntent(context, "widget").apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            putExtra("launch_from", "widget")
            putExtra(BaseActivity.extraWidgetType, widgetInfo.size.value)
            putExtra(BaseActivity.extraWidgetTapType, "logo")
        }

        val layoutId = when (widgetInfo.size) {
            WidgetSize.Small -> LayoutRes.appwidget_loading_small
            WidgetSize.Medium -> LayoutRes.appwidget_loading_medium
            WidgetSize.Large -> LayoutRes.appwidget_loading_large
        }

        val views = RemoteViews(context.packageName, layoutId)
        val contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(ResourceIds.appwidget_loading_logo, contentIntent)
        return views
    }

    /**
     * Draws one widget: the sample layout, the loading layout, or the item layout with text pushed
     * at once and the image filled in asynchronously.
     */
    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        action: WidgetAction,
        appWidgetId: Int,
        sectionWidget: SectionWidgetUpdater
    ) {
        if (FlipboardManager.instance.userState.isReady &&
            !FlipboardManager.instance.isOffline
        ) {
            if (action == ACTION_WIDGET_LOADING) {
                appWidgetManager.updateAppWidget(appWidgetId, createLoadingViews(context, appWidgetManager, appWidgetId))
                return
            } else if (action == ACTION_WIDGET_REFRESH) {
                // Refresh clears the stored item id, so pickItem ignores the offset of 0 and
                // starts again at the first image item.
                FlipboardWidgetManager.getPrefs(context).edit().putString("${appWidgetId}ItemId", "").apply()
            }
            // Previous moves one item back and next one item forward; refresh, default and any
            // other action keep the position.
            val offset = when (action) {
                ACTION_PREVIOUS_ITEM -> -1
                ACTION_NEXT_ITEM -> 1
                else -> 0
            }
            // Null means the section has no image items even after a refresh; see the else branch
            // below.
            val item = pickItem(context, sectionWidget, appWidgetId, offset)
            if (item != null) {
                val widgetInfo = getWidgetConfig(context, appWidgetManager, appWidgetId)
                val intent = NavigationHelper
                    .createItemIntent(context, item.id, sectionWidget.section.remoteId, false, "widget").apply {
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                        putExtra("extra_opened_from_widget", true)
                        putExtra(BaseActivity.extraWidgetType, widgetInfo.size.value)
                        putExtra(BaseActivity.extraWidgetTapType, "main")
                    }
                val intentLogo = LaunchActivity.createIntent(context, "widget").apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    putExtra("launch_from", "widget")
                    putExtra(BaseActivity.extraWidgetType, widgetInfo.size.value)
                    putExtra(BaseActivity.extraWidgetTapType, "logo")
                }
                // Targeting javaClass sends the chevron broadcasts to the concrete subclass, so
                // they come back to this provider's onReceive.
                val intentBack = Intent(context, javaClass).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    this.action = ACTION_PREVIOUS_ITEM.keyValue
                }
                val intentNext = Intent(context, javaClass).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    this.action = ACTION_NEXT_ITEM.keyValue
                }
                val layoutId = when (widgetInfo.size) {
                    WidgetSize.Small -> LayoutRes.appwidget_small
                    WidgetSize.Medium -> LayoutRes.appwidget_medium
                    WidgetSize.Large -> LayoutRes.appwidget_large
                }

                val views = RemoteViews(context.packageName, layoutId)

                // The item and logo taps are activity PendingIntents with request code 0; the item
                // intent carries the item id, section id and tap type "main".
                var contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                views.setOnClickPendingIntent(ResourceIds.widget, contentIntent)

                contentIntent = PendingIntent.getActivity(context, 0, intentLogo, PendingIntent.FLAG_UPDATE_CURRENT)
                views.setOnClickPendingIntent(ResourceIds.widget_logo, contentIntent)

                // Using appWidgetId as request code keeps each widget's chevron PendingIntents
                // apart; extras are not part of PendingIntent identity, so with a shared code
                // FLAG_UPDATE_CURRENT would rewrite another widget's id.
                contentIntent = PendingIntent.getBroadcast(context, appWidgetId, intentBack, PendingIntent.FLAG_UPDATE_CURRENT)
                views.setOnClickPendingIntent(ResourceIds.widget_chevron_previous, contentIntent)

                contentIntent = PendingIntent.getBroadcast(context, appWidgetId, intentNext, PendingIntent.FLAG_UPDATE_CURRENT)
                views.setOnClickPendingIntent(ResourceIds.widget_chevron_next, contentIntent)

                // A null title is shown as empty text; the subtitle is hidden when the formatter
                // returns null or blank text.
                views.setTextViewText(ResourceIds.widget_title, item.title ?: "")
                views.setTextOrHide(ResourceIds.widget_subtitle, FollowerCountFormatter.getSubtitle(
                    context,
                    sectionWidget.section,
                    item,
                    0,
                    includePluralizedArticles = true,
                    compressCuratorName = true,
                    useShortFlipsLabel = false
                ))
                // Medium and Large titles scale from 17dip, e.g. height 280 gives 19dip; below 95
                // dp the subtitle is hidden even if it has text.
                if (widgetInfo.height > 0) {
                    if (widgetInfo.size == WidgetSize.Medium || widgetInfo.size == WidgetSize.Large) {
                        val scaleFactor = (widgetInfo.height - 170) / 55
                        views.setTextViewTextSize(ResourceIds.widget_title, TypedValue.COMPLEX_UNIT_DIP, (17 + scaleFactor).toFloat())
                    }
                    
                    if (widgetInfo.height < 95) {
                        views.setViewVisibility(ResourceIds.widget_subtitle, View.GONE)
                    }
                }
                // Only the Large layout shows the list of author names.
                if (widgetInfo.size == WidgetSize.Large) {
                    views.setTextViewText(ResourceIds.widget_plus_list, buildPlusList(sectionWidget, context))
                }
                // The pattern background is set first and the progress bar shown;
                // WidgetUpdateAction hides the bar when the image stream ends.
                views.setImageViewResource(ResourceIds.widget_background_image, DrawableRes.background_pattern)
                views.setViewVisibility(ResourceIds.widget_progress_bar, View.VISIBLE)

                val images = item.getAvailableImage()
                // Without a usable image the placeholder stream completes at once, so doFinally
                // below pushes the views straight away.
                val bitmapObservable: Observable<Bitmap> = if (images != null && images.hasValidUrl()) {
                    val screenWidth = DimensionUtil.getScreenWidth()
                    val screenHeight = DimensionUtil.getScreenHeight()
                    // Orientation here comes from device type and screen size rather than the
                    // configuration: a phone always counts as portrait.
                    val isPortrait = FlipboardManager.instance.isPhone() ||
                        (FlipboardManager.instance.isTablet() && screenWidth < screenHeight)
                    val appWidgetWidthOption = if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
                    val appWidgetHeightOption = if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                    val appWidgetWidth = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(appWidgetWidthOption)
                    val appWidgetHeight = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(appWidgetHeightOption)
                    // Options are in dp and are converted to px, then capped at two thirds of the
                    // screen, e.g. a 1080x1920 portrait screen caps width at 720 and height at
                    // 1280.
                    var imageWidth = DimensionUtil.dpToPx(appWidgetWidth.toFloat(), context)
                    var imageHeight = DimensionUtil.dpToPx(appWidgetHeight.toFloat(), context)
                    val maxWidth = if (isPortrait) screenWidth * 2 / 3 else screenHeight * 2 / 3
                    val maxHeight = if (isPortrait) screenHeight * 2 / 3 else screenWidth * 2 / 3
                    // A zero or negative size, such as a missing option key, also falls back to
                    // the cap.
                    if (imageWidth <= 0 || imageWidth > maxWidth) {
                        imageWidth = maxWidth
                    }
                    if (imageHeight <= 0 || imageHeight > maxHeight) {
                        imageHeight = maxHeight
                    }
                    val imageLoader = ImageLoader.with(context)
                    val request = imageLoader.load(images)
                    // If the bitmap is not cached, the text and progress bar are pushed now so the
                    // widget does not wait on the download; a cached bitmap skips this first push.
                    val isCached = request.isCached(imageWidth, imageHeight)
                    if (!isCached) {
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    }
                    // doOnNext writes the bitmap into the same RemoteViews, and a load error swaps
                    // in the placeholder and completes without a value.
                    request
                        .bitmap(imageWidth, imageHeight)
                        .doOnNext(WidgetBitmapConsumer(views))
                        .onErrorResumeNext(Function<Throwable, ObservableSource<out Bitmap>> {
                            setPlaceholderImage(views, ResourceIds.widget_background_image, DrawableRes.background_pattern)
                        })
                } else {
                    setPlaceholderImage(views, ResourceIds.widget_background_image, DrawableRes.background_pattern)
                }
                // doFinally runs on completion or error and makes the final push with the progress
                // bar hidden; the subscription result is not kept.
                bitmapObservable
                    .observeOn(FlipboardManager.instance.scheduler.createScheduler("widget images"))
                    .doOnError(WidgetErrorLogger)
                    .doFinally(WidgetUpdateAction(views, appWidgetManager, appWidgetId))
                    .subscribe(ObserverAdapter())
            } else {
                // With no item, a default or refresh update leaves the widget's current views
                // unchanged; only previous or next triggers a section reload.
                if (FlipboardManager.instance.userState.isReady &&
                    (action == ACTION_NEXT_ITEM || action == ACTION_PREVIOUS_ITEM)) {

                    // no item to show yet, so load the section again
                    SectionRefresher.refresh(sectionWidget.section, false)
                }
            }
        } else {
            // Not ready or offline: every action, including loading, shows the sample layout.
            appWidgetManager.updateAppWidget(appWidgetId, createSampleViews(context, appWidgetManager, appWidgetId))
        }
    }

    /**
     * Sets the fallback image and returns an empty stream, so callers can use it in place of a
     * bitmap stream that ends at once.
     */
    private fun setPlaceholderImage(views: RemoteViews, viewId: Int, imageRes: Int): Observable<Bitmap> {
        views.setImageViewResource(viewId, imageRes)
        return Observable.empty<Bitmap>()
    }

    /**
     * Figure out which item we want the widget to display next, based on the current
     * widget position.
     */
    private fun pickItem(context: Context, sectionWidget: SectionWidgetUpdater, appWidgetId: Int, action: Int): FeedItem? {
        // load section and find appropriate article
        val section = sectionWidget.section
        // The section is loaded before its image items are read, and the item list is rebuilt only
        // when it is empty.
        section.ensureLoaded()
        // An empty stored id, either the default or after a refresh, means no current position.
        val id = FlipboardWidgetManager.getPrefs(context).getString("${appWidgetId}ItemId", "")
        if (sectionWidget.imageItems.isEmpty()) {
            sectionWidget.refreshImageItems()
        }
        val imageItems = sectionWidget.imageItems

        // An empty list returns null before the pref is touched, so the stored id stays as it was.
        if (imageItems.isEmpty()) {
            val logger = FlipboardWidgetManager.instance.logger
            if (logger.isEnabled) {
                Log.e(if (logger === FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + logger.name, "flattenItems is empty.")
            }
            return null
        }

        var currentIndex = -1
        if (id != "") {
            // look up where current item is located
            for ((index, imageItem) in imageItems.withIndex()) {
                if (imageItem.id == id) {
                    currentIndex = index
                    break
                }
            }
        }
        // An empty or unknown stored id starts at index 0 and ignores the offset.
        var newIndex = 0
        if (currentIndex != -1) {
            newIndex = currentIndex + action
        }
        // Navigation clamps instead of wrapping: with 5 items, index 0 and offset -1 stays on the
        // first item, and index 4 and offset +1 gives 5 == size and stays on the last.
        val newItem = when {
            newIndex < 0 -> // moving back beyond first item
                imageItems.first()
            newIndex == imageItems.size -> // moving forward beyond last item
                imageItems.last()
            else -> imageItems[newIndex]
        }

        // update pref
        FlipboardWidgetManager.getPrefs(context).edit().putString("${appWidgetId}ItemId", newItem.id).apply()
        // The new id is saved before returning, so the next call moves on from this item.
        return newItem
    }

    /**
     * Lists up to four author names, one per line, from the image items; duplicates are kept, and
     * 6 names give four lines and then a line with the "and more" string.
     */
    private fun buildPlusList(sectionWidget: SectionWidgetUpdater, context: Context): String {
        val imageItems = sectionWidget.imageItems
        if (imageItems.isEmpty()) {
            return ""
        }
        val andMoreString = context.resources.getString(StringResources.cover_stories_provenance_and_more)
        return imageItems
            .asSequence()
            .map(AuthorNameSelector)
            .filterNot(BlankStringPredicate)
            .filterNotNull()
            .joinToString(separator = "\n", limit = 4, truncated = andMoreString)
    }

    /**
     * Null or blank text hides the view; any other text shows it again, since RemoteViews may be
     * reused with a view that was hidden before.
     */
    private fun RemoteViews.setTextOrHide(viewId: Int, text: CharSequence?) {
        setTextViewText(viewId, text)
        if (text.isNullOrBlank()) {
            setViewVisibility(viewId, View.GONE)
        } else {
            setViewVisibility(viewId, View.VISIBLE)
        }
    }

    /**
     * Holds the size bucket and the height in dp used for text scaling, -1 when no options bundle
     * was found.
     */
    private class WidgetSizeInfo(
        val size: WidgetSize,
        width: Int,
        val height: Int
    )

    /**
     * value is the string passed as the widget type extra on every launch intent.
     */
    private enum class WidgetSize(val value: String) {
        Small("small"), Medium("medium"), Large("large")
    }
}
