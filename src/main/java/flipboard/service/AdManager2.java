/*
 * Paces ads through a paged feed, fetches each ad, holds it until a page can take it, and reports
 * impressions, clicks and metrics. reinit resets the per-feed counters. onPageLanded runs on each
 * page change: it records ads flipped past or landed on, updates the page counters and, when
 * pacing allows, calls fetchAd. fetchAd gathers brand-safety tags and hands off to
 * requestAdFromDfp or requestAdFromFlint. Both subscribe a callback from createAdCallback, which
 * keeps a non-native ad in pendingAd or a native one in unseenAd and passes it to adCallback;
 * getNextAd later moves pendingAd into adQueue. These counters and pending fields are shared
 * between callers and the request callback, so they are guarded by locks on the instance and by
 * volatile fields.
 */
package flipboard.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import app.button.ButtonLauncher;
import app.resources.DimenRes;
import app.resources.StringResources;
import app.util.MathUtil;
import app.util.ScreenUtil;
import app.util.StringFormatter;
import app.toolbox.rx.AdSet;
import app.util.rx.DisposableSubscriber;
import app.vast.AdOptions;
import flipboard.activities.BaseActivity;
import flipboard.gui.Floater;
import flipboard.gui.ToastHelper;
import flipboard.gui.board.AdMetricsTracker;
import flipboard.gui.dialog.FLChoiceDialogFragment;
import flipboard.gui.dialog.FLDialogListenerAdapter;
import flipboard.gui.section.Group;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Ad;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.util.AdUnitUtil;
import flipboard.util.CrashReporter;
import flipboard.util.FlipLogger;
import flipboard.util.ImageLoader;
import flipboard.util.NavigationHelper;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class AdManager2 {
    public static final FlipLogger LOG = FlipLogger.getOrCreate("admanager");

    /**
     * Fallback pacing, used when getPacingForPage has no section id or the config has no list for
     * the pacing key.
     */
    private static int defaultAdPacing = 7;

    private final String sectionId;
    private final FeedItem feedItem;
    private final AdOptions adRequestParams;
    private ScreenSizeProvider sizeProvider;
    private boolean adsEnabled;
    /**
     * Static and filled only while null, so it is read once per process on the first reinit and
     * later accessibility changes are not seen. While true, reinit turns ads off for every
     * instance.
     */
    private static Boolean touchExplorationEnabled;

    /**
     * Page index of the last ad counted by recordPlacement, or -1 after reinit.
     * getAdInsertionRange adds the pacing to it to find where the next ad may go.
     */
    volatile int lastPlacedPageIndex;
    private volatile int lastPageIndexShown;
    /**
     * Page the user last landed on. onPageLanded reads it as the start of the skipped-ad scan
     * before it overwrites it with the new page.
     */
    private volatile int landedPageIndex;
    /**
     * Forward pages counted since the last ad. getNextAd places an ad only once this reaches the
     * ad's min_pages_before_shown.
     */
    private volatile int pagesSinceLastAd;
    private volatile int itemsSinceLastAd;
    /**
     * Fetched non-native ad waiting for a page. The request callback fills it only while it is
     * null, so at most one ad waits at a time.
     */
    volatile AdHolder pendingAd;
    volatile Ad lastAd;
    /**
     * Subscription of the request in flight. doFinally clears it, and while it is set both request
     * methods refuse to start another.
     */
    volatile Disposable pendingRequest;
    /**
     * Created only by reinit. Until reinit has run, adsEnabled keeps its default of false, so
     * onPageLanded and getNextAd return before they touch the queue.
     */
    private AdQueue adQueue;
    private Function1<AdHolder, Object> adCallback;
    /**
     * Grows by one for each ad that onPageLanded records. It is the index into the pacing list
     * and, plus one, is passed when ads are built.
     */
    private int pagesSeen;
    /**
     * Native ad handed to adCallback but not yet landed on. While set, no new fetch starts and
     * later native results are logged as unplaced.
     */
    public Ad unseenAd;
    /**
     * Shared by all instances: sendAdMetric adds floater ads to it, and logAdClick adds every
     * clicked ad.
     */
    public static final AdSet<Ad> adCache = new AdSet<>();
    /**
     * When true, the last check in onPageLanded turns every fetch decision into false.
     */
    public Boolean fetchNextAdDisabled = false;
    /**
     * While true, getNextAd returns null. getNextAd sets it when the ad it hands out carries
     * brandSafetyKeys.
     */
    private boolean paused = false;
    private boolean allowPrefetch = true;
    /**
     * Defers a fetch after an ad when ad prep says it is too early. The next landing then fetches
     * only once pagesSinceLastAd reaches minPagesShownToFetchAd.
     */
    private boolean skipNextFetch = false;


    /** Set while ads wait for the user's privacy consent; the feed fetches one when it comes. */
    public boolean pendingConsent;

    /**
     * Supplies the ad area in pixels. getAdDimensions converts it for requests, and
     * createAdCallback uses it to pick an asset, falling back to the screen size when either side
     * is zero.
     */
    public interface ScreenSizeProvider {
        Point getSize();
    }

    /**
     * Private, so instances come only from createForSection or createForItem, which fix the
     * request options and whether a feed item is set.
     */
    private AdManager2(String sectionId, FeedItem feedItem, AdOptions adRequestParams, ScreenSizeProvider sizeProvider, Function1<AdHolder, Object> adCallback) {
        this.sectionId = sectionId;
        this.feedItem = feedItem;
        this.adRequestParams = adRequestParams;
        this.sizeProvider = sizeProvider;
        this.adCallback = adCallback;
    }

    /**
     * Uses the light-theme pacing list, with pagesSeen as the index. A manager built by
     * createForItem has a feed item and so uses the single-item key.
     */
    private int getAdPacing2() {
        return getPacingForPage(sectionId, pagesSeen, false, feedItem != null);
    }

    /**
     * Returns width and height in dp for ad requests. The action bar height is taken off the pixel
     * height first, so a 1920 px tall area with a 168 px action bar is requested as the dp value
     * of 1752 px.
     */
    private Pair<Integer, Integer> getAdDimensions() {
        Point size = sizeProvider.getSize();
        Context context = FlipboardManager.getInstance().getAppContext();
        int actionBarHeight = FlipboardManager.getInstance().getResources().getDimensionPixelSize(DimenRes.action_bar_height);
        int adWidth = ScreenUtil.pxToDp(size.x, context);
        int adHeight = ScreenUtil.pxToDp(size.y - actionBarHeight, context);
        return new Pair<>(adWidth, adHeight);
    }

    /**
     * Picks the pacing config key: one fixed section id always maps to "homefeed", otherwise
     * single-item sections use "article" and all others use "feed".
     */
    private static String getPacingKey(final String sectionId, final boolean isSingleItemSection) {
        return "auth/flipboard/coverstories".equals(sectionId) ? "homefeed" : isSingleItemSection ? "article" : "feed";
    }

    /**
     * Looks up the pacing list for the key, from the NGL map when darkTheme is set. Indexes past
     * the end reuse the last entry: with the list [3, 5, 7], index 0 gives 3 and index 5 gives 7.
     * A null section id or a missing key gives defaultAdPacing.
     */
    public static int getPacingForPage(String sectionId, int index, boolean darkTheme, boolean isSingleItemSection) {
        if (sectionId == null) {
            return defaultAdPacing;
        }

        String sectionIdKey = getPacingKey(sectionId, isSingleItemSection);
        List<Integer> configSetting = (List) (darkTheme ? ConfigSettings.getInstance().getAdPacingNGL() : ConfigSettings.getInstance().getAdPacing()).get(sectionIdKey);
        if (configSetting == null) {
            return defaultAdPacing;
        }

        return configSetting.get((index >= configSetting.size()) ? configSetting.size() - 1 : index);
    }

    // == Instance Factories

    public static AdManager2 createForSection(final String sectionId, final ScreenSizeProvider sizeProvider, Function1<AdHolder, Object> adCallback) {
        // Section-wide managers set all four request options and have no feed item.
        final AdOptions adRequestParams = new AdOptions(true, true, true, true);
        return new AdManager2(sectionId, null, adRequestParams, sizeProvider, adCallback);
    }

    public static AdManager2 createForItem(final String sectionId, final FeedItem feedItem, final ScreenSizeProvider sizeProvider, Function1<AdHolder, Object> adCallback) {
        // Item managers carry the feed item, whose partner id and service name requestAdFromFlint
        // sends along.
        final AdOptions adRequestParams = new AdOptions(false, false, true, false);
        return new AdManager2(sectionId, feedItem, adRequestParams, sizeProvider, adCallback);
    }

    public static boolean isFrequencyCapDisabled() {
        return FlipboardManager.getInstance().getSharedPreferences().getBoolean("disable_ad_frequency_cap", false);
    }

    public int getLastPlacedPageIndex() {
        return lastPlacedPageIndex;
    }

    public int getLastPageIndexShown() {
        return lastPageIndexShown;
    }

    public int getPagesSinceLastAd() {
        return pagesSinceLastAd;
    }

    /**
     * True when the pending ad has expired, so that getNextAd can drop and replace it, or when
     * enough pages have passed for it. onNext sets min_pages_before_shown to the pacing value.
     */
    public boolean isNextAdReady() {
        if (!adsEnabled) {
            return false;
        }
        final AdHolder nextAdToPlace = pendingAd;
        if (nextAdToPlace != null) {
            final long now = System.currentTimeMillis();
            return nextAdToPlace.ad.isExpired(now) || pagesSinceLastAd >= nextAdToPlace.ad.min_pages_before_shown;
        }
        return false;
    }

    /**
     * Without an insertion range (brand safety off) ads can always go in. Otherwise every page up
     * to the end of the range must exist: a range of (11, 13) needs at least 14 groups.
     */
    private boolean canInsertAds(List<Group> groupedItems, Boolean hasQueuedAds) {
        Pair<Integer, Integer> adInsertionRange = getAdInsertionRange(hasQueuedAds);
        return adInsertionRange == null || groupedItems != null && groupedItems.size() > adInsertionRange.second;
    }

    /**
     * Resets all per-feed state for a new landing point. cancelAds runs first, while adsEnabled
     * still holds its earlier value, so the very first reinit discards nothing. Later calls log or
     * cancel the old pending ad before the counters are cleared.
     */
    public void reinit(int landedPageIndex, int pagesShownSinceLastAd, int itemsShownSinceLastAd, List<String> trackingUrls, List<Group> groupedItems) {
        cancelAds();
        LOG.debug("Reinit ad manager");
        this.pendingAd = null;
        this.unseenAd = null;
        this.skipNextFetch = false;
        this.pagesSinceLastAd = pagesShownSinceLastAd;
        this.itemsSinceLastAd = itemsShownSinceLastAd;
        this.lastPageIndexShown = -1;
        this.lastAd = null;
        this.lastPlacedPageIndex = -1;
        this.pendingRequest = null;
        this.landedPageIndex = -1;
        this.pagesSeen = 0;
        this.adQueue = new AdQueue();
        /* disable ads based on settings */
        this.adsEnabled = FlipboardManager.getInstance().getSharedPreferences().getBoolean("enable_ads", true);
        // The service lookup runs only once per process, because the result is cached in the
        // static field.
        if (touchExplorationEnabled == null) {
            final AccessibilityManager accessibilityManager = (AccessibilityManager) FlipboardManager.getInstance().getAppContext()
                    .getSystemService(Context.ACCESSIBILITY_SERVICE);
            touchExplorationEnabled = accessibilityManager.isTouchExplorationEnabled();
        }
        adsEnabled &= !touchExplorationEnabled;
        // With this config flag set, the ad is requested at once as an initial query instead of
        // waiting for the first flip. It uses the landed index passed in and the counters just
        // reset.
        if (adsEnabled && ConfigSettings.getInstance().getDisableRenderRateFlipBeforeFirstAd()) {
            fetchAd(true, landedPageIndex, null, pagesSinceLastAd, null, trackingUrls, groupedItems, false);
        }
    }

    /**
     * Counts an ad as placed and fires the shown listener once per advance of lastPlacedPageIndex.
     */
    private void recordPlacement(final Ad ad, int placedPageIndex, final Function1<Ad, Unit> adShownListener) {
        // Native ads take the page being landed on, while other ads keep the page set on them when
        // they were placed.
        if (!ad.isNative()) {
            placedPageIndex = ad.getPage();
        }
        // Only pages at least two past the last placed one count. With lastPlacedPageIndex 4, an
        // ad on page 6 is recorded, but one on page 5 or earlier is ignored.
        if (placedPageIndex > lastPlacedPageIndex + 1) {
            if (adShownListener != null) {
                adShownListener.invoke(ad);
            }
            // A no-ad records one page less, so the next real ad one page later still passes the
            // check above.
            lastPlacedPageIndex = ad.isNoAd() ? placedPageIndex - 1 : placedPageIndex;
        }
    }

    /**
     * With brand safety enabled, returns the first and last page where the next ad may go, and
     * null otherwise.
     */
    private Pair<Integer, Integer> getAdInsertionRange(Boolean hasReadyAds) {
        int adPacing = getAdPacing2();
        // Next ad goes after both the pacing gap and the furthest page shown: lastPlaced 3, pacing
        // 7, lastShown 5 gives max(10, 5) + 1 = 11.
        int pageToInsertAd = Math.max(lastPlacedPageIndex + adPacing, lastPageIndexShown) + 1;
        if (hasReadyAds) {
            // When an ad is already waiting, the start is counted from the last page shown plus
            // the ad prep value instead, ignoring pacing.
            pageToInsertAd = lastPageIndexShown + AdMetricsTracker.getAdPrepValue() + 1;
        }
        Pair<Integer, Integer> fromPageIndex = null;
        // Range length comes from AdMetricsTracker: a start of 11 with a length of 3 gives (11,
        // 13).
        if (AdMetricsTracker.isBrandSafetyEnabled(false)) {
            fromPageIndex = new Pair<>(pageToInsertAd, pageToInsertAd + AdMetricsTracker.getAdInsertionRange2() - 1);
        }
        return fromPageIndex;
    }

    /**
     * Returns the brand-safety tags and keywords of the feed items around the insertion range.
     * Both sets are empty when there is no range or too few pages.
     */
    private Pair<Set<String>, Set<String>> gatherBrandSafetyTags(List<Group> groupedItems, Boolean hasReadyAds) {
        // Gather tags for brand Safety
        Set<String> brandSafetyTags = new HashSet<>();
        Set<String> brandSafetyKeywords = new HashSet<>();

        Pair<Integer, Integer> insertionRange = getAdInsertionRange(hasReadyAds);
        LOG.debug("[REQUEST-PREPARE] " + "Gathering Brand Safety Tags, groupedItems " + (groupedItems != null ? groupedItems.size() : 0));
        if (canInsertAds(groupedItems, hasReadyAds) && insertionRange != null) {
            LOG.debug("Brand Safety Ad insertion range {" + insertionRange.first + " , " + insertionRange.second + "}");
            // Starts one page before the range, without going below zero, so a range of (11, 13)
            // reads pages 10 through 13.
            int startIndex = insertionRange.first > 0 ? insertionRange.first - 1 : 0;
            for (int pageIndex = startIndex; pageIndex <= insertionRange.second; pageIndex++) {
                Group pageItem = groupedItems.get(pageIndex);
                // Every page whose tags were read is flagged here, so the flag marks exactly the
                // pages that fed the request.
                pageItem.isBrandSafetyOk = true;
                for (FeedItem item : pageItem.getItems()) {
                    brandSafetyTags.addAll(item.getBrandSafetyTags());
                    brandSafetyKeywords.addAll(item.getBrandSafetyKeywords());
                    LOG.debug(">>> Brand Safety page index " + pageIndex + " item: " + item.getStrippedTitle());
                }
            }
        }
        return new Pair<>(brandSafetyTags, brandSafetyKeywords);
    }

    /**
     * Whenever the page index changes, we call this to decide whether the next ad should be fetched.
     */
    public void onPageLanded(int landedOnPageIndex, Ad landedOnAd, final int itemsShownThisPage, final BaseActivity activity, final List<String> trackingUrls, final List<Group> groupedItems, final Function1<Ad, Unit> adShownListener) {
        // While ads are off, pagesSeen, the counters and the landed index all stay untouched.
        if (!adsEnabled) {
            return;
        }

        // record that we skipped an ad
        for (AdHolder holder : adQueue.getAdsInRange(landedPageIndex, landedOnPageIndex)) {
            // Ads queued strictly between the previous landed page and this one were flipped past
            // without being viewed. Each is counted, logged as SKIPPED and advances pagesSeen.
            // This must run before landedPageIndex is overwritten below.
            recordPlacement(holder.ad, landedOnPageIndex, adShownListener);
            logImpression(holder.ad.getImpressionValue(), AdEvent.SKIPPED, holder.ad.impression_tracking_urls, false, holder.ad, null);
            pagesSeen++;
        }
        // The landed-on ad is only counted when a listener is given.
        if (adShownListener != null && landedOnAd != null) {
            recordPlacement(landedOnAd, landedOnPageIndex, adShownListener);
            pagesSeen++;
        }

        final int adPacing = getAdPacing2();
        final int adPrep = AdMetricsTracker.getAdPrepValue();
        // An ad prep of -1 means fetch with no wait. Otherwise pacing minus prep, kept within 0 to
        // pacing: pacing 7 with prep 2 gives 5, prep 0 gives 7, and prep 10 gives 0.
        final int minPagesShownToFetchAd = (adPrep == -1) ? 0 : MathUtil.clamp(adPacing - adPrep, 0, adPacing);
        boolean fetchNextAd;
        boolean needReset = false;

        // figure out if we should try to load an ad in the background
        synchronized (this) {
            // The decision runs under the instance lock because createAdCallback and getNextAd
            // change pendingAd, unseenAd and lastAd from other calls.
            landedPageIndex = landedOnPageIndex;

            if (landedOnAd != null) {
                if (landedOnAd == unseenAd) {
                    unseenAd = null;
                    LOG.debug("landed on ad, making it no longer unseen: %s", landedOnAd);

                }
                // True once an ad has been seen and either no page was counted yet or the counted
                // page has reached that ad's page.
                final boolean pastLastAd = (lastAd != null) && (lastPageIndexShown == -1 || lastPageIndexShown >= lastAd.getPage());
                // A fetch is considered only when nothing is waiting, in flight or unseen and no
                // fetch is already deferred.
                if (pendingAd == null && pendingRequest == null && pastLastAd && unseenAd == null && !skipNextFetch) {

                    LOG.info("landed last ad at index %s, minPagesShownToFetchAd %s", landedPageIndex, minPagesShownToFetchAd);
                    // With a zero minimum the next ad is fetched right away. Otherwise
                    // skipNextFetch defers it until enough pages have passed.
                    if (minPagesShownToFetchAd == 0) {
                        fetchNextAd = true;
                    } else {
                        fetchNextAd = false;
                        skipNextFetch = true;
                    }
                    // Landing on an ad restarts the page and item counts from zero, whether or not
                    // a fetch starts.
                    pagesSinceLastAd = 0;
                    itemsSinceLastAd = 0;
                    lastPageIndexShown = landedOnPageIndex;
                } else {
                    fetchNextAd = false;
                }
            } else {
                // Only forward moves past the furthest page count, so flipping back and forth does
                // not inflate the counters.
                if (lastPageIndexShown < 0 || landedOnPageIndex > lastPageIndexShown) {
                    pagesSinceLastAd += 1;
                    itemsSinceLastAd += itemsShownThisPage;
                    lastPageIndexShown = landedOnPageIndex;
                }
                fetchNextAd = false;
                if (pendingAd == null && pendingRequest == null && unseenAd == null) {
                    // Very first ad: fetched on the first flip unless the config already fetched
                    // it in reinit.
                    if (lastAd == null && !ConfigSettings.getInstance().getDisableRenderRateFlipBeforeFirstAd()) {
                        LOG.info("landed on first flip");
                        fetchNextAd = true;
                    } else if (!skipNextFetch) {
                        // Reached only when no fetch is deferred and an ad was seen before.
                        // Jumping to or past that ad's page restarts counting at 1 for this page,
                        // and fetches at once only if the minimum is at most 1.
                        if (lastAd != null && landedOnPageIndex >= lastAd.getPage()) {
                            needReset = true;
                            LOG.info("resetting page counting because we skipped past last ad, page index %s, minPagesShownToFetchAd=%s", landedOnPageIndex, minPagesShownToFetchAd);
                            pagesSinceLastAd = 1;
                            itemsSinceLastAd = itemsShownThisPage;
                            lastPageIndexShown = landedOnPageIndex;

                            if (minPagesShownToFetchAd <= 1) {
                                fetchNextAd = true;
                            } else {
                                skipNextFetch = true;
                            }
                        }
                    } else {
                        // A deferred fetch fires once enough forward pages have passed: with a
                        // minimum of 5, the fifth page after landing on an ad triggers it.
                        if (pagesSinceLastAd >= minPagesShownToFetchAd) {
                            fetchNextAd = true;
                        }

                    }
                }
            }

            // Last gates: the manual kill switch, and enough grouped pages for the brand-safety
            // range.
            fetchNextAd = fetchNextAd && !fetchNextAdDisabled && canInsertAds(groupedItems, false);
        }

        LOG.info("landed on page index=%s landedOnAd=%s, fetchNextAd=%s, pendingFetchAd=%s, pagesShownSinceLastAd=%s lastPageIndexShown=%s, groupedItems %s, itemsShownSinceLastAd=%s unseenNativeAd=%s nextAdToPlace=%s",
                landedOnPageIndex, (landedOnAd != null), fetchNextAd, skipNextFetch, pagesSinceLastAd, lastPageIndexShown, (groupedItems != null ? groupedItems.size() : 0), itemsSinceLastAd, (unseenAd != null ? "true" : "false"), (pendingAd != null ? pendingAd.ad : null));

        // count impression event for any ad view
        AdManager2.AdEvent impressionEvent = AdManager2.AdEvent.IMPRESSION;
        // Ads with VAST, MRAID, MRAIDX or a custom template count as floater ads. This method
        // never reports their impression, neither with a request nor on its own.
        boolean isFloaterAd = landedOnAd != null && landedOnAd.item != null &&
                (landedOnAd.item.getVast() != null || landedOnAd.item.isMraidAd() || landedOnAd.item.isMraidAdx() || landedOnAd.item.getDfpNativeCustomTemplateAd() != null);
        if (fetchNextAd) {
            skipNextFetch = false;
            // After a reset the request reports zero pages since the last ad, which
            // requestAdFromFlint then sends as null.
            int pagesShown = needReset ? 0 : pagesSinceLastAd;
            if (landedOnAd != null && !isFloaterAd) {
                // The landed ad's impression travels with the new request, because fetchAd marks
                // it logged and hands its reason to requestAdFromFlint.
                fetchAd(false, landedOnPageIndex, landedOnAd, pagesShown, impressionEvent, trackingUrls, groupedItems, false);
                trackAdEvent(landedOnAd, impressionEvent);
            } else {
                fetchAd(false, landedOnPageIndex, null, pagesShown, impressionEvent, trackingUrls, groupedItems, false);
            }
            // Debug preference that shows a toast with the pacing numbers behind each fetch.
            if (FlipboardManager.getInstance().getSharedPreferences().getBoolean("pref_key_enable_fetch_ad_prompt", false)) {
                String toastMessage = "Fetching next ad after " + pagesSinceLastAd + " pages since last ad, Ad Prep=" + adPrep + " Ad Pacing=" + adPacing;
                ToastHelper.show(activity, toastMessage);
            }
        } else if (landedOnAd != null && !isFloaterAd) {
            // With no fetch to carry it, the impression is logged on its own. logImpressionAt
            // skips it if it was already logged.
            logImpression(landedOnAd.getImpressionValue(), impressionEvent, landedOnAd.impression_tracking_urls, /* shouldTrackUrls */ false, landedOnAd, null);
        }
    }

    /**
     * Synchronized so brand-safety gathering and the check of pendingRequest happen as one step
     * with the request start.
     */
    private synchronized void fetchAd(boolean isInitialQuery, int placedPageIndex, Ad placedAd, int pagesShownSinceLastAd, AdEvent action, List<String> trackingUrls, List<Group> groupedItems, Boolean adPrepDisplay) {
        Pair<Set<String>, Set<String>> brandSafetyTags = gatherBrandSafetyTags(groupedItems, adPrepDisplay);
        LOG.debug("Brand Safety Tags " + brandSafetyTags.first.toString() + " Keywords:" + brandSafetyTags.second.toString());

        boolean dfpEnabledRequestFromFlipboard = FlipboardManager.getInstance().getSharedPreferences().getBoolean("pref_key_enable_dfp_direct_request", false);
        boolean dfpEnabled = FlipboardManager.getInstance().isDfpEnabled();
        // Both the global flag and the debug preference must be on to take the DFP path. That path
        // ignores placedAd, action and trackingUrls.
        if (dfpEnabled && dfpEnabledRequestFromFlipboard) {
            requestAdFromDfp(brandSafetyTags, adPrepDisplay);
        } else {
            String reportImpressionReason = null;
            AdEvent reportImpressionAction = null;
            List<String> reportImpressionUrls = null;
            // If we have a placed ad, its impression is reported along with the request
            if (placedAd != null && !placedAd.impressionLogged) {
                // The placed ad's impression goes out only once: marking it logged here makes
                // logImpressionAt return early for it later.
                reportImpressionReason = placedAd.getImpressionValue();
                reportImpressionUrls = placedAd.impression_tracking_urls;
                reportImpressionAction = action;
                placedAd.impressionLogged = true;
            }
            requestAdFromFlint(isInitialQuery, placedPageIndex, reportImpressionReason, pagesShownSinceLastAd, reportImpressionAction, reportImpressionUrls, trackingUrls, brandSafetyTags, adPrepDisplay);
        }
    }

    /**
     * Starts an ad query, optionally reporting a placed ad's impression with it, and records the
     * subscription in pendingRequest.
     */
    private synchronized void requestAdFromFlint(boolean isInitialQuery, int landedPageIndex, final String adUsedForImpression, final int pagesShownSinceLastAd,
                                                 final AdEvent impressionEvent, final List<String> adImpressionUrls, final List<String> trackingUrls, final Pair<Set<String>, Set<String>> brandSafetyTags, final boolean adPrepDisplay) {
        // A second request while one is in flight is reported as a non-fatal error and dropped,
        // not queued.
        if (pendingRequest != null) {
            RuntimeException toThrow = new RuntimeException("Tried to get an ad when there was already a request in progress");
            toThrow.printStackTrace();
            CrashReporter.recordNonFatal(toThrow, null);
            return;
        }

        final long requestStart = System.currentTimeMillis();
        LOG.info("[AD-REQUEST-START] Requesting ad from Flint...");
        // Partner id and service name exist only for item managers.
        final String referringPartnerID = feedItem != null ? feedItem.getPartnerID() : null;
        final String serviceName = feedItem != null ? FlipboardManager.getInstance().getConfigService(feedItem.getService()).getName() : null;
        Section section = FlipboardManager.getInstance().getUser().getSection(sectionId);
        final String topic;
        // The topic is sent only for public topic sections that have a root topic.
        if (section != null && section.isTopic() && !section.isPrivate() && section.getMeta().getRootTopic() != null) {
            topic = section.getMeta().getRootTopic().getRemoteid();
        } else {
            topic = null;
        }
        // When no impression is being reported, the impression reason, event and time are all sent
        // as null.
        final boolean requireAdImpression = adUsedForImpression != null || impressionEvent != null;

        final Pair<Integer, Integer> adSize = getAdDimensions();
        final int adWidth = adSize.first;
        final int adHeight = adSize.second;

        // Zero pages and a false initial flag are also sent as null instead of 0 and false.
        Observable<AdHolder> o = AdService.adQuery2(sectionId, referringPartnerID, trackingUrls, landedPageIndex,
                        requireAdImpression ? adUsedForImpression : null, requireAdImpression && impressionEvent != null ? impressionEvent.key : null,
                        requireAdImpression ? System.currentTimeMillis() : null, pagesShownSinceLastAd > 0 ? pagesShownSinceLastAd : null,
                        serviceName, topic, isInitialQuery ? isInitialQuery : null, false, false, allowPrefetch)
                .subscribeOn(Schedulers.io()).doOnNext(new Consumer<FlintObject>() {
                    @Override
                    public void accept(FlintObject result) {
                        // An empty result becomes an error, so the subscriber's onError logs it
                        // and no ad is delivered.
                        if (result.ads == null || result.ads.isEmpty()) {
                            throw new RuntimeException("No ad key in result object:");
                        }
                    }
                })
                .flatMap(new Function<FlintObject, Observable<AdHolder>>() {
                    @Override
                    public Observable<AdHolder> apply(FlintObject result) {
                        Ad ad = null;
                        // The first candidate that is not a DFP redirect decides between native
                        // and standard ad building. Every candidate gets the elapsed load time.
                        for (Ad candidate : result.ads) {
                            if (ad == null && !"dfp_redirect".equals(candidate.sub_type)) {
                                ad = candidate;
                            }
                            candidate.setLoadingTime(System.currentTimeMillis() - requestStart);
                        }
                        // A chosen ad with flcpm set goes through createNativeAds. All others,
                        // including results made only of redirect candidates, go through
                        // createAds.
                        if (ad != null && ad.flcpm != null) {
                            return AdUnitUtil.createNativeAds(result.ads, adWidth, adHeight, false, allowPrefetch, false, adRequestParams, section, feedItem, pagesSeen + 1,
                                    brandSafetyTags.first, brandSafetyTags.second, adPrepDisplay);
                        } else {
                            return AdUnitUtil.createAds(result.ads, adWidth, adHeight, false, allowPrefetch, false, adRequestParams, section, feedItem, pagesSeen + 1,
                                    brandSafetyTags.first, brandSafetyTags.second, adPrepDisplay);
                        }
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        // Runs on completion, error or dispose, so a finished or cancelled request
                        // never blocks the next one.
                        pendingRequest = null;
                    }
                });
        DisposableSubscriber<AdManager2.AdHolder> subscriber = createAdCallback();
        o.subscribe(subscriber);
        // Kept so discardUnplacedAd can dispose the request.
        pendingRequest = (Disposable) subscriber;

        // The placed ad's tracking URLs are fired here for a real impression, alongside the
        // reported reason.
        if (impressionEvent == AdEvent.IMPRESSION && adImpressionUrls != null && !adImpressionUrls.isEmpty()) {
            // report tracking url opportunistically
            trackUrls(adImpressionUrls);
        }
    }

    /**
     * Asks the ad builder to fetch through DFP. Unlike the Flint path, an unseen native ad also
     * blocks the request.
     */
    private synchronized void requestAdFromDfp(final Pair<Set<String>, Set<String>> brandSafetyTags, final boolean adPrepDisplay) {
        if (pendingRequest != null || unseenAd != null) {
            RuntimeException toThrow = new RuntimeException("Tried to get an ad when there was already a request in progress or there is an unseen ads");
            toThrow.printStackTrace();
            CrashReporter.recordNonFatal(toThrow, null);
            return;
        }
        LOG.info("[AD-REQUEST-START] Requesting Ad from DFP...");
        Section section = FlipboardManager.getInstance().getUser().getSection(sectionId);
        final Pair<Integer, Integer> dimensions = getAdDimensions();
        final int adWidth = dimensions.first;
        final int adHeight = dimensions.second;
        // A single placeholder native ad of sub type dfp_redirect with a dfp-redirect item is
        // handed to createAds, which does the actual fetch.
        List<Ad> placeHolderAdList = new ArrayList<>();
        Ad ad = new Ad();
        ad.ad_type = "native";
        ad.sub_type = "dfp_redirect";
        FeedItem item = new FeedItem();
        item.setType("dfp-redirect");
        ad.item = item;
        placeHolderAdList.add(ad);

        // Results are delivered on the main thread. The same callback as the Flint path handles
        // them.
        Observable<AdManager2.AdHolder> o = AdUnitUtil.createAds(placeHolderAdList, adWidth, adHeight, false, allowPrefetch, false,
                adRequestParams, section, feedItem, pagesSeen + 1,
                brandSafetyTags.first, brandSafetyTags.second, adPrepDisplay)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).doFinally(new Action() {
                    @Override
                    public void run() {
                        pendingRequest = null;
                    }
                });
        DisposableSubscriber<AdManager2.AdHolder> subscriber = createAdCallback();
        o.subscribe(subscriber);
        pendingRequest = (Disposable) subscriber;
    }

    /**
     * Builds the subscriber shared by both request paths and by handleBrandSafetyDrop.
     */
    private DisposableSubscriber<AdManager2.AdHolder> createAdCallback() {
        return new DisposableSubscriber<AdManager2.AdHolder>() {
            // Runs for each delivered holder. It keeps the ad, passes it on, or logs it as
            // unplaced.
            @Override
            public void onNext(AdHolder adHolder) {
                Ad.Asset cacheMe = null;
                // Every delivered ad is stamped with the current pacing as both its minimum pages
                // and its minimum items before showing.
                int min_pages_before_shown_adPacing = getAdPacing2();
                adHolder.ad.min_items_before_shown = min_pages_before_shown_adPacing;
                adHolder.ad.min_pages_before_shown = min_pages_before_shown_adPacing;

                boolean adValid;
                synchronized (AdManager2.this) {
                    // Accepts an ad only while no other ad waits. The time stamp set here is what
                    // isExpired later measures against.
                    if (adHolder.ad != null && pendingAd == null) {
                        adHolder.ad.setTime(System.currentTimeMillis());
                        // Native ads are not stored in pendingAd; unseenAd tracks them below.
                        if (adHolder.ad.isNative()) {
                            // native ads are always valid
                            adValid = true;
                        } else {
                            // A zero-sized area falls back to the full screen size before the best
                            // asset is chosen.
                            Point size = sizeProvider.getSize();
                            if (size.x == 0 || size.y == 0) {
                                size.set(ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight());
                            }
                            adHolder.asset = adHolder.ad.getBestAssetToDisplay(size.x, size.y, false);

                            // Only non-native ads become pendingAd, and their asset image is
                            // prefetched after the lock is released.
                            pendingAd = adHolder;
                            cacheMe = adHolder.asset;
                            adValid = true;
                        }
                    } else {
                        adValid = false;
                    }
                }

                LOG.info("[AD-RECEIVED] Got an Ad: ad type=" + adHolder.ad.ad_type + ", min_pages_before_shown=" + adHolder.ad.min_pages_before_shown);
                if (adValid) {
                    if (adHolder.ad.isNative()) {
                        // Only one native ad is shown at a time. Later ones are logged as unplaced
                        // while one is still unseen.
                        if (unseenAd == null) {
                            lastAd = adHolder.ad;
                            unseenAd = adHolder.ad;
                            adCallback.invoke(adHolder);
                        } else {
                            logImpression(adHolder.ad.getImpressionValue(), AdManager2.AdEvent.UNPLACED, adHolder.ad.impression_tracking_urls, /* shouldTrackUrls */ false, adHolder.ad, null);
                        }
                    } else {
                        adCallback.invoke(adHolder);
                    }

                } else {
                    // "discarded" ad, e.g. the query was started but the ad was discarded before it completed
                    if (adHolder.ad != null) {
                        // Reached when a pending ad already existed when this result arrived, so
                        // the ad could not be kept.
                        logImpression(adHolder.ad.getImpressionValue(), AdManager2.AdEvent.UNPLACED, adHolder.ad.impression_tracking_urls, /* shouldTrackUrls */ false, adHolder.ad, null);
                    }
                }
                // Warms the image cache with the chosen asset so the page can show it without
                // waiting.
                if (cacheMe != null) {
                    ImageLoader.with(FlipboardManager.getInstance().getAppContext()).load(cacheMe.url).fetch();
                }
            }

            // Errors, including an empty result, are only logged. doFinally clears pendingRequest.
            @Override
            public void onError(Throwable responseException) {
                LOG.error("QUERY FAIL %s", responseException.getMessage());
            }
        };
    }

    /**
     * Logs the impression with the current time.
     */
    public static void logImpression(final String impressionReason, final AdEvent impressionEvent, List<String> trackingUrls, boolean shouldTrackUrls, final Ad ad, View adView) {
        logImpressionAt(impressionReason, System.currentTimeMillis(), impressionEvent, trackingUrls, shouldTrackUrls, ad, adView);
    }

    /**
     * Reports one ad event at most once per ad, using impressionLogged as the guard.
     */
    private static void logImpressionAt(final String impressionReason, final long time, final AdEvent impressionEvent, List<String> trackingUrls, boolean shouldTrackUrls, final Ad ad, View adView) {
        if (ad.impressionLogged) {
            return;
        }
        // Custom template ads record their impression with the SDK, and only for real impressions.
        // Open measurement starts only when the ad's view is given.
        if (ad != null && ad.item != null && ad.item.getDfpNativeCustomTemplateAd() != null) {
            if (impressionEvent == AdManager2.AdEvent.IMPRESSION) {
                ad.impressionLogged = true;
                NativeCustomTemplateAd nativeCustomTemplateAd = ad.item.getDfpNativeCustomTemplateAd();
                // The SDK impression call is run off the calling thread through runAsync.
                FlipboardManager.getInstance().runAsync(new Runnable() {
                    @Override
                    public void run() {
                        ad.item.getDfpNativeCustomTemplateAd().recordImpression();
                    }
                });
                NativeCustomTemplateAd.DisplayOpenMeasurement displayOpenMeasurement = nativeCustomTemplateAd.getDisplayOpenMeasurement();
                if (displayOpenMeasurement != null && adView != null) {
                    displayOpenMeasurement.setView(adView);
                    displayOpenMeasurement.start();
                }
            }
        }
        // With a reason, the event goes to the ad service. Tracking URLs fire only for IMPRESSION
        // events.
        if (impressionReason != null) {
            ad.impressionLogged = true;
            AdService.adImpression2(impressionReason, impressionEvent == null ? null : impressionEvent.key, time, shouldTrackUrls, ad.impressionReason)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new DisposableSubscriber<FlintObject>() {
                        @Override
                        public void onError(Throwable responseException) {
                            LOG.error("IMPRESSION FAIL %s", responseException.getMessage());
                        }
                    });

            if (impressionEvent == AdEvent.IMPRESSION && trackingUrls != null && !trackingUrls.isEmpty()) {
                trackUrls(trackingUrls);
            }
        }

        // Analytics and seenAds see the ad only if one of the steps above marked it logged. An ad
        // with neither a custom template nor a reason is reported nowhere.
        if (ad.impressionLogged) {
            trackAdEvent(ad, impressionEvent);
            seenAds.onNext(ad);
        }
    }

    /**
     * PublishSubject, so subscribers get only ads logged after they subscribe, on the thread that
     * logged them.
     */
    private static final io.reactivex.subjects.PublishSubject<Ad> seenAds = io.reactivex.subjects.PublishSubject.create();

    /** The ads whose impression is logged, as it is. */
    public static io.reactivex.Observable<Ad> getSeenAds() {
        return seenAds;
    }

    /**
     * Maps the event to its analytics name, and tags it with the ad type.
     */
    private static void trackAdEvent(final Ad ad, final AdEvent impressionEvent) {
        String event = null;
        switch (impressionEvent) {
            case IMPRESSION:
                event = "see_ad";
                break;
            case SKIPPED:
                event = "skipped_ad";
                break;
            case UNPLACED:
                event = "unplaced_ad";
                break;
        }
        Bundle params = new Bundle();
        params.putString("content_type", ad.ad_type);
        FlipboardManager.getInstance().getAnalytics().logEvent(event, params);
    }

    public static void logAdMetric(final String action, Ad ad, boolean isFloaterAd, boolean dfpEnabled) {
        logAdMetricWithFlag(action, ad, isFloaterAd, null, dfpEnabled);
    }

    /**
     * Sends 0 as the event time, so only the recording time is set.
     */
    public static void logAdMetricWithFlag(final String action, Ad ad, boolean isFloaterAd, Boolean brandSafetyEnabled, boolean dfpEnabled) {
        sendAdMetric(action, System.currentTimeMillis(), 0L, null, ad, isFloaterAd, null, brandSafetyEnabled, dfpEnabled);
    }

    /**
     * The given time is the event time, and the recording time is the current time.
     */
    public static void logAdMetricAt(final String action, final long time, Ad ad, boolean isFloaterAd, Boolean brandSafetyEnabled, boolean dfpEnabled) {
        sendAdMetric(action, System.currentTimeMillis(), time, null, ad, isFloaterAd, null, brandSafetyEnabled, dfpEnabled);
    }

    /**
     * Sends one metric to the ad service. An empty action does nothing, not even the floater
     * caching below.
     */
    private static void sendAdMetric(final String action, long recordedOn, long time, Integer page, Ad ad, boolean isFloaterAd, Integer elapsedMs, Boolean brandSafetyEnabled, boolean dfpEnabled) {
        if (TextUtils.isEmpty(action)) {
            return;
        }

        LOG.info("logging ad metric: " + action);
        // The brand-safety flag is sent as 1 or 0, or as null when unknown.
        Integer isBrandSafetyDisplay = brandSafetyEnabled != null ? (brandSafetyEnabled ? 1 : 0) : null;
        AdService.adMetric2(action, time, recordedOn, page, elapsedMs, isBrandSafetyDisplay, dfpEnabled)
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableSubscriber<FlintObject>() {
                    @Override
                    public void onError(Throwable responseException) {
                        LOG.error("IMPRESSION FAIL %s", responseException.getMessage());
                    }
                });

        // Floater ads that report a metric are kept in the shared ad cache.
        if(isFloaterAd && ad != null) {
            adCache.add(ad);
        }
    }

    /**
     * Timing metrics carry a page and an elapsed time but no ad.
     */
    public static void logAdTiming(final String action, final long time, final Integer page, final Integer elapsedMs, boolean dfpEnabled) {
        sendAdMetric(action, System.currentTimeMillis(), time, page, null, false, elapsedMs, null, dfpEnabled);
    }

    /**
     * Fires each non-empty URL through the app's URL tracker for the current user. The list itself
     * must not be null.
     */
    public static void trackUrls(List<String> trackingUrls) {
        for (final String url : trackingUrls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            FlipboardManager.getInstance().getUrlTracker().trackUrl(FlipboardManager.getInstance().getUser(), url);
        }
    }

    /**
     * Custom template clicks are performed on the main thread, then logged like any other click.
     */
    public static void logNativeClick(final String clickReason, final List<String> trackingUrls, final Ad ad, final NativeCustomTemplateAd nativeCustomTemplateAd, final String templateId, boolean dfpEnabled) {
        if (nativeCustomTemplateAd != null) {
            FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    nativeCustomTemplateAd.performClick(templateId);
                }
            });
        }
        logAdClick(clickReason, trackingUrls, ad, dfpEnabled);
    }


    /**
     * Reports a click to the ad service, its tracking URLs and analytics. Each part runs
     * independently of the others.
     */
    public static void logAdClick(final String clickReason, final List<String> trackingUrls, final Ad ad, boolean dfpEnabled) {
        if (!TextUtils.isEmpty(clickReason)) {
            LOG.info("logging ad click: " + clickReason);
            AdService.adClick2(clickReason, System.currentTimeMillis(), dfpEnabled)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new DisposableSubscriber<FlintObject>() {
                        @Override
                        public void onError(Throwable responseException) {
                            LOG.warn("ad click request failed with error: %s", responseException.getMessage());
                        }
                    });
        }

        // Click URLs fire whether or not a click reason was given.
        if (trackingUrls != null && !trackingUrls.isEmpty()) {
            trackUrls(trackingUrls);
        }

        // Clicked ads join the shared ad cache.
        if (ad != null) {
            adCache.add(ad);
        }

        // The analytics event is always sent, with a content type only when there is an ad.
        Bundle params = new Bundle();
        if (ad != null) {
            params.putString("content_type", ad.ad_type);
        }
        FlipboardManager.getInstance().getAnalytics().logEvent("click_ad", params);
    }

    /**
     * Routes an ad click by its URL: deep links and store links, the app's own scheme, purchase
     * links, then plain URLs. The ad must be non-null because deeplink_clicks is read before any
     * other use.
     */
    public static void handleAdClick(final BaseActivity activity, final Section section, final Ad ad, final String clickActionUrl) {
        String navFrom = "advertisement";
        if (clickActionUrl == null) {
            return;
        }
        // Deep-link ads and store links open through a plain VIEW intent that carries the origin
        // section id.
        if (ad.deeplink_clicks || clickActionUrl.startsWith("market:")) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(clickActionUrl));
            if (section != null) {
                intent.putExtra("extra_origin_section_id", section.getSectionId());
            }
            intent.putExtra("flipboard_nav_from", "advertisement");
            activity.startActivity(intent);
            return;
        }
        // URLs in the app's own scheme are handled in the app and never fall through to
        // ButtonLauncher.
        if (clickActionUrl.startsWith("flipboard:")) {
            final Uri uri = Uri.parse(clickActionUrl);
            final String uriTail = uri.getLastPathSegment();
            // showSection opens the section named by the last path segment, with title, image and
            // referrer taken from the query. An empty segment does nothing.
            if ("showSection".equalsIgnoreCase(uri.getHost())) {
                if (!TextUtils.isEmpty(uriTail)) {
                    String title = uri.getQueryParameter("title");
                    String imageUrl = uri.getQueryParameter("imageURL");
                    String navFromFromUrl = uri.getQueryParameter("referrer");
                    if (!TextUtils.isEmpty(navFromFromUrl)) {
                        navFrom = navFromFromUrl;
                    }
                    SectionLauncher.of(uriTail, null, title, "flipboard", imageUrl, ad, section).launch(activity, navFrom);
                }

            } else if ("addsection".equalsIgnoreCase(uri.getHost())) {
                // addsection asks for confirmation first, and the section is added only on the
                // positive button.
                if (!TextUtils.isEmpty(uriTail)) {
                    FLChoiceDialogFragment dlg = new FLChoiceDialogFragment();
                    dlg.setTitle2(activity.getString(StringResources.add_section_title));
                    String title = uri.getQueryParameter("title");

                    if (TextUtils.isEmpty(title)) {
                        dlg.setTitle(activity.getString(StringResources.add_section_msg));
                    } else {
                        String template = activity.getString(StringResources.add_section_msg_format);
                        dlg.setTitle(StringFormatter.format(template, title));
                    }

                    dlg.setPositiveTextRes(StringResources.social_button_follow);
                    dlg.setNegativeTextRes(StringResources.cancel_button);
                    dlg.setListener(new FLDialogListenerAdapter() {
                        @Override
                        public void onPositiveClick(DialogFragment dialogFragment) {
                            FlipboardUrlHandler.addSection(activity, uri);
                        }
                    });
                    dlg.show(activity, "ad_follow_section");
                }

            } else if (!FlipboardUrlHandler.handleUrl(activity, uri, "advertisement", null)) {
                // Other hosts go to the URL handler, and open as a normal URL only when it
                // declines them.
                NavigationHelper.openUrl(activity, clickActionUrl, ad, section);
            }
            return;
        }

        // Let ButtonLauncher handle the URL when it applies
        if (ButtonLauncher.shouldUseButton(clickActionUrl, false, null, null, false, false, false, true)) {
            // For URLs that ButtonLauncher accepts, openUrl is handed to it as the callback to
            // open the link.
            ButtonLauncher.fetchPurchasePath(clickActionUrl, activity, section, null, "advertisement", false, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    NavigationHelper.openUrl(activity, clickActionUrl, ad, section);
                    return null;
                }
            });
        } else {
            NavigationHelper.openUrl(activity, clickActionUrl, ad, section);
        }
    }

    /**
     * Carries one fetched ad together with the asset, views, backup ad and brand-safety keys
     * attached to it on the way to a page.
     */
    public static class AdHolder {
        public final Ad ad;
        public Ad.Asset asset;
        public View view;
        public Floater<? extends View> adViewHolder;
        public Ad backupAd;
        public BrandSafetyKeys brandSafetyKeys;


        /**
         * Takes an already chosen asset.
         */
        public AdHolder(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }

        public AdHolder(Ad ad) {
            this.ad = ad;
        }

        /**
         * Picks the best asset for the given size, passing true where createAdCallback passes
         * false.
         */
        public void selectAsset(int width, int height) {
            asset = ad.getBestAssetToDisplay(width, height, true);
        }
    }

    /**
     * Event kinds for ad reporting; key is the string sent to the ad service.
     */
    public enum AdEvent {
        IMPRESSION("impression"),
        SKIPPED("skipped"),
        UNPLACED("unplaced"),
        ;

        public final String key;

        AdEvent(String key) {
            this.key = key;
        }

    }

    /** Placed ads ordered by page index. **/
    static class AdQueue {
        /**
         * An AdHolder sorted map where the keys are ad indexes
         */
        private TreeMap<Integer, AdHolder> ads = new TreeMap<Integer, AdHolder>();

        /** pass the page index, which is converted to an ad index (2 indices per page, depending on whether an asset is set) **/
        public void addAd(int index, AdHolder adHolder) {
            // A holder without an asset goes one key below its page (2p - 1) and one with an asset
            // goes at 2p, so both fit on one page in a set order.
            if (adHolder.asset == null) {
                ads.put((index * 2) - 1, adHolder);
            } else {
                ads.put(index * 2, adHolder);
            }

        }

        /**
         * Both ends are excluded and the arguments can come in either order. From 3 to 7 the keys
         * run from 7 to 13: ads with assets on pages 4 to 6 and ads without on pages 4 to 7.
         */
        public Collection<AdHolder> getAdsInRange(int fromQueryIndex, int toQueryIndex) {
            final SortedMap<Integer, AdHolder> tailMap;
            if (toQueryIndex > fromQueryIndex) {
                tailMap = ads.subMap(fromQueryIndex * 2, false, toQueryIndex * 2, false);
            } else {
                tailMap = ads.subMap(toQueryIndex * 2, false, fromQueryIndex * 2, false);
            }
            return tailMap.values();
        }
    }

    /**
     * Drops the waiting ad or cancels the request in flight, and can fetch a replacement. With
     * replaceAd false the dropped ad is only logged as unplaced.
     */
    public void discardUnplacedAd(final int currentPageIndex, boolean replaceAd, final List<String> trackingUrls) {
        if (!adsEnabled) {
            return;
        }

        AdHolder adToDiscard = null;

        boolean attemptingFetch = false;
        // Only one of the two is handled: a waiting ad wins over an in-flight request.
        synchronized (this) {
            if (pendingAd != null) {
                adToDiscard = pendingAd;
                pendingAd = null;
            } else if (pendingRequest != null) {
                attemptingFetch = true;
                pendingRequest.dispose();
            }
        }

        if (adToDiscard != null) {
            LOG.debug("Discarding unplaced ad, replacing: " + replaceAd);
            // The replacement request also reports the dropped ad as UNPLACED.
            if (replaceAd) {
                fetchAd(false, currentPageIndex, adToDiscard.ad, pagesSinceLastAd, AdEvent.UNPLACED, trackingUrls, null, false);
            } else {
                logImpression(adToDiscard.ad.getImpressionValue(), AdEvent.UNPLACED, adToDiscard.ad.impression_tracking_urls, /* shouldTrackUrls */ false, adToDiscard.ad, null);
            }
        } else if (replaceAd && attemptingFetch) {
            // The disposed request has already cleared pendingRequest through doFinally, so a
            // fresh fetch can start.
            LOG.info("discarding in progress ad");
            fetchAd(false, currentPageIndex, null, pagesSinceLastAd, AdEvent.UNPLACED, trackingUrls, null, false);
        } else {
            LOG.debug("no ad to discard");
        }
    }

    /**
     * Cancel any fetched or in-progress ads.
     */
    public void cancelAds() {
        // No page index and no replacement, so nothing new is fetched.
        discardUnplacedAd(-1, false, null);
    }

    /**
     * Hands out the waiting ad when its page has come, or null. A placed ad is recorded in adQueue
     * and becomes lastAd.
     */
    public synchronized AdHolder getNextAd(final int currentPageIndex, final List<String> trackingUrls, final List<Group> groupedItems) {
        if (!adsEnabled || paused) {
            return null;
        }
        AdHolder nextAdToPlace = null;
        LOG.debug("next ad %s, currentPageIndex=%s", pendingAd != null, currentPageIndex);
        // isNextAdReady also passes expired ads, so they can be dropped and replaced below.
        if (isNextAdReady()) {
            nextAdToPlace = pendingAd;
            // The ad goes on the page after the furthest one seen: current 4 with lastShown 6
            // gives page 7.
            int desiredPageIndex = Math.max(currentPageIndex, lastPageIndexShown) + 1;
            Ad adInfoToReplace = null;
            if (nextAdToPlace != null) {
                final Ad ad = nextAdToPlace.ad;
                final long now = System.currentTimeMillis();
                // An expired ad is dropped and a replacement is fetched, reporting the old one as
                // UNPLACED.
                if (ad.isExpired(now)) {
                    pendingAd = null;
                    LOG.info("nextAdToPlace: discarding expired ad, %s ms ago", now - ad.getTime());
                    adInfoToReplace = ad;
                } else {
                    // Besides the pacing count, the ad's own page must not lie beyond the target
                    // page.
                    if (pagesSinceLastAd >= ad.min_pages_before_shown && ad.getPage() <= desiredPageIndex) {
                        LOG.info("next ad at page index=%s lastPageIndexShown=%s pagesShownSinceLastAd=%s itemsShownSinceLastAd=%s",
                                desiredPageIndex, lastPageIndexShown, pagesSinceLastAd, itemsSinceLastAd);
                        ad.setPage(desiredPageIndex);
                        // An ad with brand-safety keys is returned but stays pending and out of
                        // adQueue. Later calls return null until setPaused(false).
                        if (nextAdToPlace.brandSafetyKeys != null) {
                            setPaused(true);
                        } else {
                            pendingAd = null;
                            lastAd = ad;
                            adQueue.addAd(desiredPageIndex, nextAdToPlace);
                        }

                        return nextAdToPlace;
                    }
                }
            }
            // Reached only for expired ads. A not-yet-due ad stays pending and nothing is fetched.
            if (adInfoToReplace != null) {
                LOG.debug("No unplaced ad, trying to get a new one");
                fetchAd(false, currentPageIndex, adInfoToReplace, pagesSinceLastAd, AdEvent.UNPLACED, trackingUrls, groupedItems, false);
            }
        }
        return null;
    }

    /**
     * Replaces an ad dropped for brand safety: with its backup ad, with a no-ad when it was already a retry,
     * or else with a newly fetched ad.
     * @param replacePosition the index at which the current ad was placed
     * @param adInfo the AdInfo of the ad to replace
     */
    @SuppressLint("CheckResult")
    public void handleBrandSafetyDrop(AdHolder adInfo, int replacePosition, List<Group> groupedItems) {
        // The replacement comes through createAdCallback, so it lands in pendingAd or unseenAd
        // like any fetched ad.
        String method;
        // Both are cleared first so the callback accepts the replacement ad.
        this.unseenAd = null;
        this.pendingAd = null;
        // The backup ad is built with zero size, no section and no tags. This subscription is not
        // stored in pendingRequest, so discardUnplacedAd cannot cancel it.
        if(adInfo.backupAd != null) {
            LOG.debug("> Replacing it with the Flint backup Ad");
            method = "brand_safety_flint_ad";
            adInfo.backupAd.impressionReason = "brand_safety_flint_ad";
            List<Ad> adList = new ArrayList<>();
            adList.add(adInfo.backupAd);
            AdUnitUtil.createAds(adList, 0, 0, false, allowPrefetch, false, adRequestParams, null, feedItem, pagesSeen + 1, null, null,
                    false)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(createAdCallback());
        } else if("brand_safety_retry".equals(adInfo.ad.impressionReason)) {
            // The same Ad object is turned into a no-ad with no item, so its later analytics event
            // reports an empty content type.
            method = "brand_safety_dropped";
            LOG.debug("> Replacing it with a no-ad, this is already a retry ad");
            Ad noAd = adInfo.ad;
            noAd.ad_type = "no-ad";
            noAd.item = null;
            noAd.impressionReason = "brand_safety_dropped";
            List<Ad> adList = new ArrayList<>();
            adList.add(noAd);
            AdUnitUtil.createAds(adList, 0, 0, false, allowPrefetch, false, adRequestParams, null, feedItem, pagesSeen + 1, null, null,
                    false)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(createAdCallback());
        } else {
            // A new fetch with adPrepDisplay true takes its brand-safety range from the last page
            // shown plus the ad prep value.
            LOG.debug("> Replace it with a new Ad, fetch a new ad right away ...");
            // Fetch a new Ad Right away
            method = "brand_safety_retry";
            fetchAd(false, replacePosition, null, pagesSinceLastAd, null, null, groupedItems, true);
        }

        // One analytics event per drop, naming which of the three replacements was chosen.
        Bundle params = new Bundle();
        params.putString("content", adInfo.ad.sub_type);
        params.putString("content_type", adInfo.ad.item != null ? adInfo.ad.item.getType() : "");
        params.putString("method", method);
        FlipboardManager.getInstance().getAnalytics().logEvent("brand_safety_ad_dropped", params);
    }

    /**
     * Records an ad the caller placed itself: it is queued at the page already set on it and
     * becomes lastAd.
     */
    public void placeAd(final AdHolder adHolder) {
        this.pendingAd = null;
        lastAd = adHolder.ad;
        adQueue.addAd(lastAd.getPage(), adHolder);
    }

    /**
     * Synchronized to match getNextAd, which reads this flag under the same lock.
     */
    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }
}
