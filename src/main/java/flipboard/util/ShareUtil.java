/*
 * Helpers for the social and share UI. They pick drawable ids from a ConfigService's id and
 * icon-style strings, filter followed items, and fall back through item, section and magazine data
 * to find a magazine target. They also prepare share images by downscaling, JPEG saving and EXIF
 * copying, and broadcast login and logout state with API tokens to a fixed package list. The
 * remaining helpers open detail screens, show branded snackbars, log usage events, build
 * user-agent strings and clear caches on logout. Almost everything reads shared state through
 * FlipboardManager.getInstance(), so that singleton must be set up before these static methods are
 * called.
 */
package flipboard.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.snackbar.Snackbar;

import app.resources.ColorRes;
import app.resources.DrawableRes;
import common.res.StringRes;
import app.util.ScreenUtil;
import app.util.StringFormatter;
import flipboard.gui.FLChameleonImageView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSession;
import flipboard.toolbox.usage.UsageEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Utility methods to handle social feature for different feed.
 */
public class ShareUtil {
    /**
     * List of packages which may react to service login/logout with sstream.
     */
    private static final String[] API_LIB_PACKAGES = new String[] {
            "sstream.app",
            "com.sec.android.magazinewidget",
            "com.samsung.android.internal.headlines",
            "com.samsung.android.app.headlines",
            "com.samsung.android.internal.providers.news",

            "flipboard.boxer.debug",
            "flipboard.boxer.internal",
            "flipboard.boxer.app",
    };

    /**
     * Package names that isBoxerInstalled looks for; they are also the last three entries of
     * API_LIB_PACKAGES.
     */
    private static final String[] BOXER_PACKAGES = new String[] {
            "flipboard.boxer.app",
            "flipboard.boxer.internal",
            "flipboard.boxer.debug"
    };

    /**
     * Returns a new list and leaves the input untouched; an empty input gives an empty list. An
     * item is kept when the user has no section for its remote id, or has one that is not
     * followed, so only followed sections are dropped.
     */
    public static List<FeedItem> removeHiddenItems(List<FeedItem> socialItems) {
        List<FeedItem> filteredItems = new ArrayList<FeedItem>();

        for (FeedItem feedItem : socialItems) {
            Section section = FlipboardManager.getInstance().getUser().getSection(feedItem.getRemoteid());
            if (section == null || !section.isFollowing()) {
                filteredItems.add(feedItem);
            }
        }
        return filteredItems;
    }

    /**
     * Only an exact match on the literal service id gets the reply icon; any other id, including
     * null, gets the comment icon.
     */
    public static int getReplyIcon(ConfigService service) {
        if ("twitter".equals(service.id)) {
            return DrawableRes.social_reply;
        } else {
            return DrawableRes.social_comment;
        }
    }

    public static int getLikeIcon(ConfigService service) {
        String likeIconStyle = service.likeIconStyle;

        // A missing style is treated as thumbsUp. An unknown style falls to default and shows the
        // same star icon as "star", whereas getLikeActionBarIcon returns 0 for it.
        if (likeIconStyle == null) {
            likeIconStyle = "thumbsUp";
        }

        switch (likeIconStyle) {
        case "thumbsUp":
            return DrawableRes.social_like;
        case "heart":
            return DrawableRes.ic_like_filled_old;
        case "star":
            return DrawableRes.social_star;
        case "plusOne":
            return DrawableRes.social_plus;
        default:
            return DrawableRes.social_star;
        }
    }

    public static int getShareIcon(ConfigService service) {
        String shareIconStyle = service.shareIconStyle;
        // Null defaults to "retweet", and every value other than "reblog" also maps to the retweet
        // icon.
        if (shareIconStyle == null) {
            shareIconStyle = "retweet";
        }

        if ("reblog".equals(shareIconStyle)) {
            return DrawableRes.social_reblog;
        } else {
            return DrawableRes.social_retweet;
        }

    }

    public static int getShareActionBarIcon(ConfigService service) {
        String shareIconStyle = service.shareIconStyle;
        if (shareIconStyle == null) {
            shareIconStyle = "retweet";
        }

        // Unlike getShareIcon, any style other than these two yields 0 instead of a fallback
        // drawable.
        if (shareIconStyle.equals("reblog")) {
            return DrawableRes.actionbar_reblog;
        } else if (shareIconStyle.equals("retweet")) {
            return DrawableRes.actionbar_retweet;
        }

        return 0;
    }

    public static boolean isBoxerInstalled() {
        try {
            // Flag 0 asks only for basic package info. Each installed package is compared against
            // the three BOXER_PACKAGES, and the first match returns true.
            List<PackageInfo> packages = FlipboardManager.getInstance().getAppContext().getPackageManager().getInstalledPackages(0);

            //check if flipboard boxer packages are installed
            for (PackageInfo p : packages) {
                for (String boxer_pkg : BOXER_PACKAGES) {
                    if (p.packageName.equals(boxer_pkg)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }

        // Reached when nothing matched or when the package query threw, since every exception is
        // swallowed above.
        return false;
    }

    private static boolean isArabicLocale() {
        // Checks the language by prefix, so the default locale's code only has to start with "ar".
        return Locale.getDefault().getLanguage().startsWith("ar");
    }

    public static boolean shouldWarnOnCompose() {
        // true for English, or when the compose string differs from its English text
        String clearMsg = FlipboardManager.getInstance().getAppContext().getString(StringRes.compose_clear_msg);
        // For example, a French locale whose resource still holds the English sentence returns
        // false, while a French translation returns true.
        return Locale.getDefault().getLanguage().equals("en") || !clearMsg.equals("All text and attachments will be removed.");
    }

    public static boolean isRtl() {
        // A forced left-to-right setting overrides the Arabic locale. Only Arabic counts here,
        // while getLayoutDirection also counts "fa".
        return isArabicLocale() && !FlipboardManager.getInstance().isLtrForced();
    }

    public static boolean shouldMirrorLayout() {
        // Computes exactly the same condition as isRtl.
        return isArabicLocale() && !FlipboardManager.getInstance().isLtrForced();
    }

    /**
     * Returns 1 for languages written right to left ("ar", "fa"), else 0.
     */
    public static int getLayoutDirection(String language) {
        // Matches by prefix, so a tag like "fa-IR" also gives 1, and a null language gives 0.
        return language != null && (language.startsWith("ar") || language.startsWith("fa")) ? 1 : 0;
    }

    public static int getFlipIcon() {
        return DrawableRes.social_flip;
    }

    /**
     * Return the resource id of the icon to show in the action bar for the service's like/favorite button.
     *
     * @param service the target social service.
     *
     * @return resource id (int)
     */
    public static int getLikeActionBarIcon(ConfigService service, boolean isLiked) {
        // Null is treated as thumbsUp, as in getLikeIcon. Each known style picks the filled or
        // outline variant from isLiked.
        String likeIconStyle = service.likeIconStyle;

        if (likeIconStyle == null) {
            likeIconStyle = "thumbsUp";
        }

        switch (likeIconStyle) {
        case "thumbsUp":
            return isLiked ? DrawableRes.actionbar_liked : DrawableRes.actionbar_like_like;
        case "heart":
            return isLiked ? DrawableRes.ic_like_tall_filled : DrawableRes.ic_like_tall;
        case "star":
            return isLiked ? DrawableRes.actionbar_starred : DrawableRes.actionbar_like_star;
        case "plusOne":
            return isLiked ? DrawableRes.actionbar_plussed : DrawableRes.actionbar_like_plus;
        }

        // Service has an unknown likeIconStyle.
        return 0;
    }

    public static int getReplyActionBarIcon(ConfigService service) {
        // Uses the same service-id test as getReplyIcon, but returns the action-bar drawables.
        if ("twitter".equals(service.id)) {
            return DrawableRes.actionbar_reply;
        } else {
            return DrawableRes.actionbar_comment;
        }
    }

    /**
     * Set the chameleon to a view properly.
     */
    public static void setChameleonChecked(FLChameleonImageView chameleonView, boolean enabled, boolean checked) {
        // The first color resource depends on enabled (white or black), while the second is always
        // brand_red; the checked state is applied after the colors.
        chameleonView.setColorResources(enabled ? ColorRes.white : ColorRes.black, ColorRes.brand_red);
        chameleonView.setChecked(checked);
    }

    /**
     * Open given url in a detail page.
     */
    public static void openDetailActivity(Context context, String url, String partnerId) {
        Intent intent = NavigationHelper.createDetailIntent(context, null, partnerId, true, null);
        // The detail screen gets the URL through the "detail_open_url" extra, not through the
        // intent data.
        intent.putExtra("detail_open_url", url);
        context.startActivity(intent);
    }

    public static void openDetailActivityForResult(Activity activity, String url, boolean enableCoverStories) {
        Intent intent = NavigationHelper.createDetailIntent(activity, null, null, true, null);
        intent.putExtra("detail_open_url", url);
        intent.putExtra("use_wide_viewport", enableCoverStories);
        // Request code 101 is what the calling activity's onActivityResult has to match to receive
        // the result.
        activity.startActivityForResult(intent, 101);
    }

    /**
     * Send out KeepAlive broadcasts because of user change.
     */
    public static void syncUserChange(UserSession userSession, final String tuuid, final String service_name, boolean isLogout) {
        // A null session sends a null uid, which only matters on the broadcast path, because the
        // token-fetch path needs a uid.
        final String uid = (userSession != null) ? userSession.uid : null;
        final String access_token = FlipboardManager.getInstance().getApiAccessToken();
        final String refresh_token = FlipboardManager.getInstance().getApiRefreshToken();

        // A login with either token missing sends no broadcast. It only starts a fetch, and only
        // when the uid is neither null nor "0". A logout always broadcasts, even with null tokens.
        if ((refresh_token == null || access_token == null) && !isLogout) {
            if (uid != null && !uid.equals("0")) {
                // Get api tokens from flap
                FlipLogger.log(FlipLogger.LogLevel.DEBUG, "Send request to fetch api accesstoken from flap (uid is %s)", uid);
                // The callbacks only log, so the broadcast is not retried here once the tokens
                // arrive.
                FlipboardManager.getInstance().fetchApiTokens(userSession, new FlapClient.Callback<Map<String, Object>>() {
                    @Override
                    public void onSuccess(Map<String, Object> stringObjectMap) {
                        FlipLogger.log(FlipLogger.LogLevel.DEBUG, "Successfully fetched api accesstoken from flap", new Object[0]);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        FlipLogger.log(FlipLogger.LogLevel.ERROR, "Failed to fetch api accesstoken from flap: %s", errorMessage);
                    }
                });
            }
        } else {
            // One intent is built and reused. Setting the package on each loop pass makes every
            // send explicit to a single receiver app.
            Intent intent = new Intent("flipboard.app.broadcast.SYNC_USER_CHANGE");
            intent.putExtra("uid", uid);
            intent.putExtra("tuuid", tuuid);
            intent.putExtra("service_name", service_name);
            // Action id 1 means login and 0 means logout.
            intent.putExtra("sstream.api.action.id", isLogout ? 0 : 1);
            // Lets apps that are in the stopped state still receive the broadcast.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("sstream.api.access.token", access_token);
            intent.putExtra("sstream.api.refresh.token", refresh_token);

            for (String API_LIB_PACKAGE : API_LIB_PACKAGES) {
                // The receiver also has to hold the "sstream.app.broadcast.SYNC_USER" permission
                // passed to sendBroadcast. The tokens go to the log only after passing through
                // maskValue.
                intent.setPackage(API_LIB_PACKAGE);

                // send out broadcast to all source api library package
                FlipboardManager.getInstance().getAppContext().sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER");
                FlipLogger.log(FlipLogger.LogLevel.DEBUG,
                        "Broadcast sync intent to api lib package %s [userid: %s]  [service: %s]  [logout: %s] [accessToken: %s]  [refreshToken: %s]",
                        API_LIB_PACKAGE, uid, service_name, isLogout,
                        FlipLogger.maskValue(6, access_token), FlipLogger.maskValue(6, refresh_token));
            }

        }
    }

    public static void trackMagazineView(Magazine magazine, String nav) {
        // The event is logged with action create and category magazine. Its id is stripped of any
        // leading "auth/", and default magazines also get a type of "default_" plus the title.
        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine);
        String magazineId = ShareUtil.stripAuthPrefix(magazine.remoteid);
        if (magazine.magazineIsDefault) {
            String magazineType = ScreenUtil.concat("default_", magazine.title);
            usageEvent.set(UsageEvent.CommonEventData.magazine_type, magazineType);
        }
        // number_items is the number of magazines the user has, not the number of items in this
        // magazine. The type is public_mag or private_mag based on isMagazineVisible.
        usageEvent.set(UsageEvent.CommonEventData.magazine_id, magazineId)
                .set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory)
                .set(UsageEvent.CommonEventData.magazine_name, magazine.title)
                .set(UsageEvent.CommonEventData.number_items, FlipboardManager.getInstance().getUser().getMagazines().size())
                .set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag)
                .set(UsageEvent.CommonEventData.nav_from, nav)
                .submit();
    }

    public static String scaleShareImage(Context context, String filePath, int pixelAreaLimit) throws IOException {

        String originalImagePath = filePath;
        
        //find out the dimensions of the image
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // Decoding bounds only fills outWidth and outHeight without allocating pixels, so the full
        // decode happens only when scaling is needed.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(originalImagePath, bmOptions);
        
        //use the dimensions of the image to determine the scale factor
        double scaleFactor = (double) (bmOptions.outWidth * bmOptions.outHeight) / pixelAreaLimit;
        // For example, a 4000x3000 image with a limit of 3,000,000 gives a factor of 4. Each side
        // is divided by sqrt(4) = 2, giving 2000x1500, which is exactly 3,000,000 pixels. At a
        // factor of 1 or less, the original path is returned unchanged.
        if (scaleFactor > 1) {
            Bitmap originalBitmap = BitmapFactory.decodeFile(originalImagePath);
            // The EXIF data is read from the original file before it is replaced, so that
            // saveShareImage can copy it onto the scaled JPEG.
            ExifInterface exif = new ExifInterface(originalImagePath);

            //scale the bitmap down by the square root of the scale factor
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap,
                    (int) (bmOptions.outWidth / Math.sqrt(scaleFactor)),
                    (int) (bmOptions.outHeight / Math.sqrt(scaleFactor)), true);
            originalBitmap.recycle();

            //save the scaled bitmap to a jpeg file in the cache directory
            filePath = saveShareImage(context, scaledBitmap, exif);
        }
        
        return filePath;
    }
    
    /**
     * Tries the media DATA column first, then the URI's own path when the query returns no cursor,
     * and finally decodes the stream into a cached copy. Any exception is printed, and whatever
     * path was found up to that point (possibly null) is returned.
     */
    public static String getImagePathFromUri(Uri selectedImage, Activity activity) {
        if (selectedImage == null) {
            return null;
        }
        String filePath = null;
        try {
            // URIs of the com.android.gallery3d provider are rewritten to com.google.android.gallery3d
            if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
                selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
            }

            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            @SuppressWarnings("deprecation")
            Cursor cursor = activity.managedQuery(selectedImage, filePathColumn, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                // An empty result returns null right away and skips the stream fallback. A missing
                // DATA column, by contrast, leaves filePath null and reaches that fallback.
                if (cursor.getCount() == 0) {
                    // No results in the Cursor
                    return null;
                }

                filePath = column_index >= 0 ? cursor.getString(column_index) : null;
            } else {
                filePath = selectedImage.getPath();
            }

            // Still no file path? Decode the stream and save a copy to the cache.
            if (filePath == null) {
                try {
                    InputStream inputStream = activity.getContentResolver().openInputStream(selectedImage);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap != null) {
                        // Passing null EXIF means nothing is copied onto the cached copy.
                        filePath = saveShareImage(activity, bitmap, null);
                    }
                } catch (IOException e) {
                    FlipLogger.MAIN.warn("Error sharing image to somewhere else, %s", e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filePath;
    }

    /**
     * Saves the bitmap as share_image.jpg in the cache directory, copying selected exif attributes
     * from the original when given, and returns the file path.
     */
    @SuppressLint("InlinedApi")
    private static String saveShareImage(Context context, Bitmap bitmap, ExifInterface originalExif) throws IOException {
        // Save the image object into a new location in internal cache storage, and return the filepath to send it from.
        File cacheDir = context.getCacheDir();
        // The file name is fixed, so each call overwrites the previous share image, and any path
        // returned earlier now points to the new content.
        StringBuilder sbImageDir = new StringBuilder(cacheDir.getAbsolutePath());
        char lastChar = sbImageDir.charAt(sbImageDir.length() - 1);
        if (lastChar != '/') {
            sbImageDir.append("/");
        }
        sbImageDir.append("share_image.jpg");

        File shareImageLocation = new File(sbImageDir.toString());

        // Deleting first means the file is recreated empty before the JPEG is written.
        shareImageLocation.delete();
        shareImageLocation.createNewFile();

        // Store bitmap in file
        ShareUtil.saveBitmapAsJpeg(bitmap, shareImageLocation);
        // The bitmap is recycled here, so callers must not use it after this call.
        bitmap.recycle();

        // The EXIF tags are written after the JPEG because ExifInterface edits the file that is
        // already on disk.
        if (originalExif != null) {
            ExifInterface resizedExif = new ExifInterface(shareImageLocation.getAbsolutePath());
            List<String> attributes = new ArrayList<String>();
            attributes.add("FNumber");
            attributes.add("ExposureTime");
            attributes.add("ISOSpeedRatings");

            attributes.add("GPSAltitude");
            attributes.add("GPSAltitudeRef");
            attributes.add("DateTime");
            attributes.add("Flash");
            attributes.add("FocalLength");

            attributes.add("GPSDateStamp");
            attributes.add("GPSLatitude");
            attributes.add("GPSLatitudeRef");
            attributes.add("GPSLongitude");
            attributes.add("GPSLongitudeRef");
            attributes.add("GPSProcessingMethod");
            attributes.add("GPSTimeStamp");

            attributes.add("ImageLength");
            attributes.add("ImageWidth");
            attributes.add("Make");
            attributes.add("Model");
            attributes.add("Orientation");
            attributes.add("WhiteBalance");

            // Only the attributes in this list are carried over, and any the original lacks are
            // skipped.
            copyExifAttributes(originalExif, resizedExif, attributes);
        }

        return shareImageLocation.getAbsolutePath();
    }

    /**
     * Copy the exif data from the original bitmap to the resized copy so it can be uploaded with other attached data.
     */
    private static void copyExifAttributes(ExifInterface oldExif, ExifInterface newExif, List<String> attributes) throws IOException {
        // Tags with a null value are left out, and saveAttributes rewrites the file once after
        // every value has been set.
        for (String attribute : attributes) {
            String value = oldExif.getAttribute(attribute);
            if (value != null) {
                newExif.setAttribute(attribute, value);
            }
        }
        newExif.saveAttributes();
    }

    /**
     * Clear image and http cache, erase all cookies.
     */
    public static void logoutCleanup() {
        // do cache cleanup after signing out
        // image cache
        ImageLoader.clearCache();

        // url bytes cache
        UrlBytesCache.clearCache();

        // cookie cache
        CookieManager cookieManager = CookieManager.getInstance();
        // A null callback means nothing waits for or checks the asynchronous cookie removal.
        cookieManager.removeAllCookies(null);
    }

    public static void checkUiThread(String methodName) {
        // Off the main thread, this only records a non-fatal report and does not throw, so the
        // caller goes on running.
        if (!ScreenUtil.isMainThread(methodName)) {
            CrashReporter.recordNonFatal(new RuntimeException("checkUIThread failed"), null);
        }
    }

    /**
     * Tries four sources in order and stops at the first non-null value: the item's own target,
     * the section meta, the user's magazine whose id equals the section's remote id, and the first
     * referred-by item. It returns null if all of them fail. The section must be non-null whenever
     * the item gives no target.
     */
    public static String getMagazineTarget(Section section, FeedItem targetFeedItem) {
        String magazineTarget = null;

        if (targetFeedItem != null) {
            magazineTarget = targetFeedItem.getMagazineTarget();
        }

        if (magazineTarget == null) {
            magazineTarget = section.getMeta().getMagazineTarget();
        }

        if (magazineTarget == null) {
            // fall back to the magazine meta
            Magazine magazine = FlipboardManager.getInstance().getUser().getMagazineById(section.getRemoteId());
            if (magazine != null) {
                magazineTarget = magazine.magazineTarget;
            }
        }

        if (magazineTarget == null && targetFeedItem != null && targetFeedItem.hasReferredByItems()) {
            // try looking at the reference
            magazineTarget = targetFeedItem.getReferredByItems().get(0).getMagazineTarget();
        }

        return magazineTarget;
    }

    /**
     * Save a bitmap as JPEG format into a file.
     */
    public static void saveBitmapAsJpeg(Bitmap finalBitmap, File file) {
        try {
            // Closing in finally releases the stream even if compress throws. IOExceptions are
            // only logged, so callers cannot tell that a write failed.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // JPEG quality 80 out of 100.
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            FlipLogger.MAIN.errorThrowable(e);
        }
    }

    public static void showSnackbar(View view, Context context, int message, int duration) {
        makeSnackbar(view, context, message, duration).show();
    }

    public static void showSnackbarWithCallback(View view, Context context, int message, Snackbar.BaseCallback<Snackbar> callback) {
        // Always uses LENGTH_SHORT, and a null callback is simply not attached.
        Snackbar snackbar = makeSnackbar(view, context, message, Snackbar.LENGTH_SHORT);
        if (callback != null) {
            snackbar.addCallback(callback);
        }
        snackbar.show();
    }

    public static void showSnackbarText(View view, Context context, CharSequence message, int duration) {
        makeStyledSnackbar(view, context, message, duration).show();
    }

    public static void showSnackbarWithAction(View view, Context context, int message, int action, View.OnClickListener listener) {
        // 5000 is a custom duration in milliseconds, which gives the user time to tap the action.
        Snackbar snackbar = makeSnackbar(view, context, message, 5000);
        snackbar.setAction(action, listener);
        snackbar.show();
    }

    private static Snackbar makeSnackbar(View view, Context context, int message, int duration) {
        // Turns the string resource id into text so that every variant goes through the same
        // styling.
        return makeStyledSnackbar(view, context, context.getString(message), duration);
    }

    private static Snackbar makeStyledSnackbar(View view, Context context, CharSequence message, int duration) {
        Snackbar snackbar = Snackbar.make(view, message, duration);
        View sbView = snackbar.getView();
        // Sets a brand_red background, the app's default typeface on the message, and white_70 on
        // the action button, both looked up by the Material library's own view ids.
        sbView.setBackgroundColor(ContextCompat.getColor(context, ColorRes.brand_red));
        ((TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text))
                .setTypeface(FlipboardManager.getInstance().getDefaultTypeface());
        ((Button) sbView.findViewById(com.google.android.material.R.id.snackbar_action))
                .setTextColor(ContextCompat.getColor(context, ColorRes.white_70));
        return snackbar;
    }

    public static String buildUserAgent(String source) {
        // Joins the source, a space, a fixed product token and the version name. ", Android" is
        // appended only when the joined string does not already contain "Android".
        String userAgent = StringFormatter.format("%s Flipboard/%s", source,
                FlipboardManager.getInstance().getVersionName());
        if (!userAgent.contains("Android")) {
            userAgent += ", Android";
        }
        return userAgent;
    }

    /**
     * Removes a leading "auth/" from the given id.
     */
    public static String stripAuthPrefix(String inputString) {
        // Only one leading prefix is removed, so "auth/abc" becomes "abc" and "auth/auth/x"
        // becomes "auth/x"; null and unprefixed ids come back unchanged.
        return (inputString != null && inputString.startsWith("auth/")) ? inputString.substring("auth/".length()) : inputString;
    }
}
