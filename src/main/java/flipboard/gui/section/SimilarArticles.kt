/*
 * Fetches related stories for a feed item after a remotely configured delay and inserts the first
 * acceptable one into the paginator just after the current position. The response is parsed into
 * feed items, only groups with children pass, and each group's children are screened against
 * hidden and duplicate items. Starting a new load disposes any pending one, and doFinally clears
 * the handle. Items inserted here are remembered so they do not trigger further loads until
 * clearInsertedItems is called.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.AppPrefs
import flipboard.service.FlipboardManager
import flipboard.util.AdUnitUtil
import flipboard.util.FlipLogger
import app.experiments.RemoteFlags
import app.json.JsonSerializationWrapper
import app.json.toIterable
import app.util.Option
import app.util.addPref
import app.util.isNotNullOrEmpty
import app.util.observeOnMain
import app.util.subscribeOnIo
import app.util.rx.ObserverAdapter
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import okhttp3.ResponseBody
import java.util.concurrent.TimeUnit

class SimilarArticles {
    /**
     * Holds the related items this class inserted; loadSimilarArticles returns early for any of
     * them, so inserted articles do not start loads of their own.
     */
    private val insertedItems = HashSet<FeedItem>()

    private var disposable: Disposable? = null

    fun clearInsertedItems() {
        insertedItems.clear()
    }

    private fun isInserted(item: FeedItem): Boolean = insertedItems.contains(item)

    /**
     * Only disposes when cancel is true; the handle is cleared later by doFinally.
     */
    fun cancelPending(cancel: Boolean) {
        if (cancel) {
            disposable?.dispose()
        }
    }

    // Drops the placeholder emitted when no usable item was found
    private object NonEmptyFilter : Predicate<Any> {
        override fun test(it: Any): Boolean = it != Option.empty()
    }

    private object GroupItemsExtractor : Function<FeedItem, List<FeedItem>> {
        override fun apply(it: FeedItem): List<FeedItem>? = it.items
    }

    private object GroupItemFilter : Predicate<FeedItem> {
        /**
         * Non-group entries and empty groups in the response are dropped here.
         */
        override fun test(feedItem: FeedItem) = feedItem.isGroup && feedItem.items.isNotNullOrEmpty()
    }

    private object RelatedStoriesMapper : Function<ResponseBody, Observable<FeedItem>> {
        override fun apply(it: ResponseBody): Observable<FeedItem> {
            val response = it.byteStream()
            val mapper = JsonSerializationWrapper.readStream(response, FeedItem::class.java)
            return Observable.fromIterable(mapper.toIterable())
        }
    }

    /**
     * Runs the request on the IO scheduler and emits the child list of every qualifying group, so
     * one response can yield several lists.
     */
    private fun getSimilarArticles(remoteId: String): Observable<List<FeedItem>> {
        return FlipboardManager.instance
            .flapNetwork.getRelatedStories(remoteId)
            .subscribeOnIo()
            .flatMap(RelatedStoriesMapper)
            .filter(GroupItemFilter)
            .map(GroupItemsExtractor)
    }

    fun loadSimilarArticles(feedItem: FeedItem, paginator: Paginator) {
        val relatedStoriesRemoteId = feedItem.moreStoriesUserSectionLink?.remoteid
        if (relatedStoriesRemoteId.isNullOrEmpty()) {
            return
        }

        val delay = RemoteFlags.similarArticleDelaySeconds
        // A negative delay turns the feature off, while zero fetches without waiting.
        if (delay < 0 || isInserted(feedItem)) {
            return
        }

        // Only the latest request may insert, so an earlier pending load is cancelled first.
        disposable?.dispose()

        val stream = (Observable.just(relatedStoriesRemoteId)
            .delay(delay, TimeUnit.SECONDS)
            .flatMap(Function(this::getSimilarArticles))
            .map(
                object : Function<List<FeedItem>, Any> {
                    // Takes the first child the user is not hiding and the paginator does not
                    // already hold, e.g. children [hidden, duplicate, C] yield C. With none left,
                    // Option.empty() is emitted because RxJava map cannot return null, and
                    // NonEmptyFilter drops it.
                    override fun apply(o: List<FeedItem>): Any {
                        return o
                            .filterNot { FlipboardManager.instance.user.shouldHideItem(it, true) || paginator.isDuplicateItem(it) }
                            .firstOrNull() ?: Option.empty()
                    }
                }
            )
            .filter(NonEmptyFilter) as Observable<FeedItem>)
            .observeOnMain()
            .doOnNext {
                // Adds the article's source domain to the ad unit's source_domains targeting value
                // without duplicates, e.g. ["a.com"] plus "b.com" gives ["a.com", "b.com"]; a new
                // map replaces kvs.
                val adHints = paginator.getSection().meta.adHints
                if (it.sourceDomain != null && adHints != null) {
                    (AdUnitUtil.getAdUnit(adHints))?.let { adUnit ->
                        val kvs = adUnit.kvs
                        if (kvs != null) {
                            val kSourceDomains = "source_domains"
                            val domains = (kvs[kSourceDomains] as? List<String>) ?: mutableListOf()
                            val domainsWithNew = if (!domains.contains(it.sourceDomain)) {
                                domains + it.sourceDomain
                            } else {
                                domains
                            }

                            adUnit.kvs = kvs.toMutableMap().apply { this[kSourceDomains] = domainsWithNew }
                        }
                    }
                }

                // Runs on the main thread because of observeOnMain above.
                paginator.insertItemAfterCurrent(it)
                insertedItems.add(it)

                if (loggingEnabled) {
                    FlipLogger.MAIN.debug { "Inserted article: " + it.title }
                }
            }
            .doFinally {
                // Runs on completion, error or disposal, so a finished load is never disposed
                // again.
                disposable = null
            }

        val observer = ObserverAdapter<FeedItem>()
        stream.subscribe(observer)
        disposable = observer as Disposable
    }

    companion object {
        /**
         * Local preference, off by default, that only switches on debug logging of inserted
         * articles.
         */
        private val similarArticleTest = AppPrefs.prefs.addPref("enable_similar_article_test", false)

        val loggingEnabled: Boolean by similarArticleTest
    }
}
