package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import app.resources.R
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.Section
import flipboard.util.ImageLoader

/** A full-page image ad (in a storyboard): the ad's best asset for the page's size. */
class AdItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), ItemContainer {
    private var feedItem: FeedItem? = null

    fun bindAd(section: Section, adHolder: AdManager2.AdHolder) {
        adHolder.asset?.url?.let { ImageLoader.with(context).load(it).into(findViewById<ImageView>(R.id.ad_item_image)) }
    }

    override fun bind(section: Section?, item: FeedItem?) {
        feedItem = item
    }

    override fun getView(): AdItemView = this

    override fun getItem(): FeedItem? = feedItem
}
