/*
 * Decides whether a link should open through the Button SDK and, if so, fetches and starts a
 * purchase path; otherwise it runs a caller-supplied fallback opener. openWithButton checks
 * shouldUseButton, then fetchPurchasePath may add a publisher-reference query parameter from the
 * first matching domain config and hands the request to Button. PurchasePathCallback starts the
 * returned path or falls back. Its inner start listener logs usage events and falls back again if
 * the start fails. Domain, magazine and ad lists come from ConfigSettings, while the enable switch
 * and app ids come from RemoteFlags.
 */
package app.button

import android.content.Context
import com.usebutton.sdk.Button
import com.usebutton.sdk.purchasepath.PurchasePath
import com.usebutton.sdk.purchasepath.PurchasePathListener
import com.usebutton.sdk.purchasepath.PurchasePathRequest
import flipboard.model.FeedItem
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CrashReporter
import app.usage.FeedItemUsageLogger
import app.experiments.RemoteFlags
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ButtonLauncher {
    /**
     * Configures the Button SDK.
     */
    fun configureButton(context: Context) {
        // The app id depends on whether the current user is logged in. Any throwable raised during
        // configuration is swallowed, so the caller continues either way.
        try {
            Button.configure(
                context,
                if (FlipboardManager.instance.user.isLoggedIn) RemoteFlags.briefingAppId
                else RemoteFlags.flipboardAppId,
                ConfigureListener
            )
        } catch (t: Throwable) {
            // Configuration errors are ignored
        }
    }

    @JvmStatic fun openWithButton(
        urlString: String?,
        context: Context,
        section: Section?,
        item: FeedItem?,
        navFrom: String,
        isFirstClick: Boolean,
        disclaimerShown: Boolean,
        isSponsored: Boolean,
        isPreview: Boolean,
        openWithFallback: () -> Unit
    ) {
        // A null URL, or any rule in shouldUseButton rejecting it, goes straight to
        // openWithFallback. hasAdUrls is left at its default of false on this path.
        if (urlString != null && shouldUseButton(urlString, isFirstClick, section?.remoteId, item = item, disclaimerShown = disclaimerShown, isSponsored = isSponsored, isPreview = isPreview)) {
            fetchPurchasePath(urlString, context, section, item, navFrom, isFirstClick, openWithFallback)
        } else {
            openWithFallback()
        }
    }

    @JvmStatic fun fetchPurchasePath(
        urlString: String,
        context: Context,
        section: Section?,
        item: FeedItem?,
        navFrom: String,
        isFirstClick: Boolean,
        openWithFallback: () -> Unit
    ) {
        // startTime is passed into the callback so the usage event can report the milliseconds
        // from fetch to start result.
        val startTime = System.currentTimeMillis()
        val httpUrl = urlString.toHttpUrlOrNull()
        // An unparseable URL has no host to match against domain configs, so it falls back at
        // once.
        if (httpUrl == null) {
            openWithFallback()
            return
        }

        val pubRefVerbose = item?.sourceURL?.let { it.toHttpUrlOrNull()?.host }
        var url = urlString
        val domain = httpUrl.host
        // Only the first config that has a pubRefParam and lists the link's host rewrites the URL.
        // The break skips any later matches.
        for (buttonDomainConfig in ConfigSettings.instance.ButtonDomainConfigs) {
            val pubRefParam = buttonDomainConfig.pubRefParam ?: continue
            if (!buttonDomainConfig.domains.contains(domain)) continue
            // Lookup order is the exact mapping for the source host, then the "*" entry, then the
            // raw source host itself.
            val pubRef = buttonDomainConfig.pubRefMapping[pubRefVerbose] ?: buttonDomainConfig.pubRefMapping["*"] ?: pubRefVerbose
            // setQueryParameter replaces any existing values of that parameter instead of
            // appending another one.
            val pubRefUrl = httpUrl.newBuilder().setQueryParameter(pubRefParam, pubRef)
            url = pubRefUrl.toString()
            break
        }

        // The request carries the possibly rewritten url. The callback gets the unmodified
        // urlString for logging and error reports.
        val request = PurchasePathRequest(url)
        pubRefVerbose?.let { request.setPubRef(it) }
        Button.purchasePath().fetch(request, PurchasePathCallback(context, urlString, isFirstClick, startTime, item, section, navFrom, openWithFallback))
    }

    @JvmStatic fun shouldUseButton(
        url: String,
        isFirstClick: Boolean,
        sectionId: String? = null,
        item: FeedItem? = null,
        disclaimerShown: Boolean = false,
        isSponsored: Boolean = false,
        isPreview: Boolean = false,
        hasAdUrls: Boolean = false
    ): Boolean {
        // The remote flag is checked before any parsing, so a disabled SDK never reaches the
        // config lists.
        if (!RemoteFlags.isButtonSdkEnabled) return false

        val httpUrl = url.toHttpUrlOrNull() ?: return false
        val domain = httpUrl.host ?: return false
        val isSecondClick = !isFirstClick

        // For ads the answer is final: publisher, magazine and domain rules are not consulted. A
        // null ad-domain list yields false.
        if (hasAdUrls) {
            // If the item has an ad URL, only open it with button if the ad URL's domain is on the approved list.
            return ConfigSettings.instance.ButtonAdDomains?.contains(domain) == true
        }

        // Second clicks on items from a Button publisher domain are always accepted.
        if (isSecondClick && ConfigSettings.instance.ButtonPublisherDomains.contains(item?.sourceDomain)) {
            // This rule compares the item's sourceDomain, not the clicked URL's host, and applies
            // only when isFirstClick is false.
            return true
        }

        // Items from a Button magazine are always accepted.
        if (item != null && isMagazineButtonItem(item, sectionId)) {
            return true
        }

        // Otherwise a domain config has to match the url. Configs that require a disclaimer only count
        // on the second click, when the disclaimer was shown, or for previews and sponsored items.
        return ConfigSettings.instance.ButtonDomainConfigs.any {
            if (isSecondClick || !it.requireDisclaimer || disclaimerShown || isPreview || isSponsored)
                // Every query parameter name is passed with all its non-null values, e.g.
                // "?a=1&a=2" becomes a mapped to [1, 2].
                it.shouldOpenWithButton(domain, httpUrl.encodedPath, httpUrl.queryParameterNames.associateWith { name -> httpUrl.queryParameterValues(name).filterNotNull() })
            else false
        }
    }

    /**
     * Check for magazine item urls that should be opened with the Button Sdk.
     */
    private fun isMagazineButtonItem(item: FeedItem, sectionId: String?): Boolean {
        // The magazine id is taken from the item itself, or else from its primary item.
        val magazineSectionId = item.magazineSectionLink?.remoteid
            ?: item.getPrimaryItem().magazineSectionLink?.remoteid

        // Franchise-source usage data takes precedence over the parent group's detail section.
        val itemSectionId = item.findAdditionalUsage()["franchise_source"] as? String
            ?: item.parentGroup?.detailSectionLink?.remoteid

        // Candidates are tried in the order magazine, item section, detail section and caller's
        // sectionId. A config entry "mag1" matches either "mag1" or "auth/mag1".
        val detailSectionId = item.detailSectionLink?.remoteid

        // A magazine matches either its plain id or its "auth/" prefixed id.
        return sequenceOf(magazineSectionId, itemSectionId, detailSectionId, sectionId)
            .firstOrNull { id ->
                ConfigSettings.instance.ButtonMagazines.firstOrNull { magazine -> magazine == id || "auth/$magazine" == id } != null
            } != null
    }

    /**
     * Return true if this franchise has items that have urls that should be opened with the Button Sdk.
     */
    @JvmStatic fun hasButtonDomainItem(franchiseItem: FeedItem): Boolean {
        // Unlike shouldUseButton, this uses each child's sourceDomain rather than its URL host.
        // Only configs with requireDisclaimer count, so the result says whether the franchise
        // holds an item whose first click depends on the disclaimer.
        return franchiseItem.items.orEmpty()
            .any {
                val url = it.sourceURL ?: return@any false
                val httpUrl = url.toHttpUrlOrNull() ?: return@any false
                val domain = it.sourceDomain ?: return@any false
                ConfigSettings.instance.ButtonDomainConfigs
                    .any { it.requireDisclaimer && it.shouldOpenWithButton(domain, httpUrl.encodedPath, httpUrl.queryParameterNames.associateWith { name -> httpUrl.queryParameterValues(name).filterNotNull() }) }
            }
    }

    /**
     * The configuration result, including any error, is discarded.
     */
    private object ConfigureListener : Button.OnConfigureListener {
        override fun onComplete(t: Throwable?) {}
    }

    private class PurchasePathCallback(
        private val context: Context,
        private val urlString: String,
        private val isFirstClick: Boolean,
        private val startTime: Long,
        private val item: FeedItem?,
        private val section: Section?,
        private val navFrom: String,
        private val openWithFallback: () -> Unit
    ) : PurchasePathListener {
        /**
         * If a purchase path arrives alongside an error, it is still started, and the error is
         * recorded as non-fatal in both branches.
         */
        override fun onComplete(purchasePath: PurchasePath?, t: Throwable?) {
            if (purchasePath != null) {
                purchasePath.start(context, PurchasePathStartListener())
            } else {
                openWithFallback()
            }
            if (t != null) {
                CrashReporter.recordNonFatal(t, "url: $urlString. Purchase path: $purchasePath")
            }
        }

        private inner class PurchasePathStartListener : PurchasePath.Listener {
            override fun onStartResult(t: Throwable?) {
                // This one value feeds both usage events and chooses between click logging and
                // fallback below.
                val success = if (t == null) 1 else 0
                // Log that we are attempting to open with a Button fetched purchase path.
                val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                event.set(UsageEvent.CommonEventData.type, "button")
                event.set(UsageEvent.CommonEventData.url, urlString)
                event.set(UsageEvent.CommonEventData.method, if (isFirstClick) "first_click" else "second_click")
                event.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
                event.set(UsageEvent.CommonEventData.success, success)
                // The general event records every start attempt, with the click kind and elapsed
                // time.
                event.submit(true)

                item?.let {
                    // A second event ties the attempt to the original feed item when one exists.
                    val itemEvent = FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.enter, null, it, null)
                    itemEvent.set(UsageEvent.CommonEventData.type, "button_original_item")
                    itemEvent.set(UsageEvent.CommonEventData.success, success)
                    itemEvent.submit(true)
                }


                // Only a successful start on a first click counts as a click on the original item,
                // via two logUsage calls. Second clicks log no item click here. A failed start
                // opens the link through the fallback.
                if (success == 1) {
                    // Count this as a click for the original item.
                    if (isFirstClick && item != null) {
                        FeedItemUsageLogger.logUsage(item, section, navFrom, "button", null)
                        FeedItemUsageLogger.logUsage(item, section, false, 1, 1, 0, navFrom, "button")
                    }
                } else {
                    // Upon failure, fall back to default open with.
                    openWithFallback()
                }
            }
        }
    }
}
