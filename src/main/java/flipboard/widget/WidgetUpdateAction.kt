/*
 * Final step of a widget image load: it hides the progress bar in the shared RemoteViews and
 * pushes them to the given widget id, whether the image loaded, failed or was absent.
 */
package flipboard.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.RemoteViews
import app.resources.ResourceIds
import io.reactivex.functions.Action

class WidgetUpdateAction(
    private val views: RemoteViews,
    private val manager: AppWidgetManager,
    private val widgetId: Int
) : Action {
    override fun run() {
        views.setViewVisibility(ResourceIds.widget_progress_bar, View.GONE)
        manager.updateAppWidget(widgetId, views)
    }
}
