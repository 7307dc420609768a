package flipboard.util

import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/** Tags the items shown next to a brand-safety ad that its advertiser avoids (by site or keyword) as unsafe for it. */
object BrandSafetyTagger {
    const val TAG_KEY = "brandSafety"

    /** The tag of an item that [ad]'s advertiser avoids. */
    fun unsafeTag(ad: Ad) = "unsafe:${ad.ad_id}"

    fun tagItems(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): Completable = Completable.fromAction {
        val keywords = keys.getRegexForLanguage(Locale.getDefault().language)
        for (item in items) {
            val text = listOfNotNull(item.strippedTitle, item.getStrippedExcerptText()).joinToString(" ")
            val unsafe = item.sourceDomain in keys.domains || keywords.pattern() != "(?i)" && keywords.matcher(text).find()
            if (unsafe) {
                val tags = (item.additionalUsage?.get(TAG_KEY) as? List<*>).orEmpty().map { it.toString() }
                item.additionalUsage = item.additionalUsage.orEmpty() + (TAG_KEY to ArrayList(tags + unsafeTag(ad)))
            }
        }
    }.subscribeOn(Schedulers.computation())
}
