package flipboard.util

import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import kotlin.math.abs

/** Whether an item of the package feed can fill a whole page of [width] x [height]: a post or image whose image has that shape. */
object FullPageLayoutHelper {
    fun canUseFullPage(item: ValidItem<FeedItem>, image: ValidImage?, width: Int, height: Int): Boolean {
        if ((item !is PostItem && item !is ImageItem) || image == null || !image.canShowFullBleed || width <= 0 || height <= 0) return false
        return image.originalWidth >= width / 2 && abs(image.aspectRatio() - width.toFloat() / height) < 0.2f
    }
}
