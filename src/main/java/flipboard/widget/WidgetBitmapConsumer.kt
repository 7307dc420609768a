/*
 * Puts each loaded bitmap into the widget background image of the given RemoteViews without
 * pushing them; WidgetUpdateAction performs the push.
 */
package flipboard.widget

import android.graphics.Bitmap
import android.widget.RemoteViews
import app.resources.ResourceIds
import io.reactivex.functions.Consumer

class WidgetBitmapConsumer(private val views: RemoteViews) : Consumer<Bitmap> {
    override fun accept(bitmap: Bitmap) {
        views.setImageViewBitmap(ResourceIds.widget_background_image, bitmap)
    }
}
