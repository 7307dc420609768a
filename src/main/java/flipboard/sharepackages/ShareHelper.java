/*
 * Builds a share of a feed item and hands it to the chosen app. share may first render the item
 * into a JPEG through a ShareArticleView and wraps the result in a SharePackage. It then shortens
 * links on an io thread, builds the text, and switches to the main thread to start a
 * messenger-specific intent or fillShareIntent and log a usage event. Every stage mutates the same
 * SharePackage instance, so the link fields must be filled before buildShareText and
 * fillShareIntent read them.
 */
package flipboard.sharepackages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import flipboard.activities.BaseActivity;
import flipboard.gui.ToastHelper;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.ConfigSettings;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ShareUtil;

import app.resources.LayoutRes;
import app.resources.StringResources;
import app.util.MathUtil;
import app.util.ScreenUtil;
import app.util.StringFormatter;

import app.usage.FeedItemUsageLogger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Locale;

public final class ShareHelper {
    /**
     * Builds a share package for the specified feed item and sends it to the app named in the intent.
     */
    public static Observable<?> share(final BaseActivity activity, final Section section, final FeedItem item, final Intent intent, final String navFrom) {
        // White backgrounds are kept only for one specific target package and removed for every
        // other target; the intent must carry an explicit component.
        boolean removeWhiteBackgrounds = !"com.facebook.orca".equals(intent.getComponent().getPackageName());
        // Only flip-magazine items with an image are rendered. Other items emit Uri.EMPTY because
        // RxJava 2 rejects null items, and the map below turns it back into a null imageUri.
        return (item.getAvailableImage() != null && item.isFlipmagItem() ?
                ShareHelper.renderShareImage(activity, section, item, removeWhiteBackgrounds) :
                Observable.just(Uri.EMPTY)
        )
                .map(new Function<Uri, SharePackage>() {
                    @Override
                    public SharePackage apply(Uri imageUri) {
                        SharePackage sharePackage = new SharePackage();
                        sharePackage.imageUri = imageUri == Uri.EMPTY ? null : imageUri;
                        sharePackage.id = item.getIdString();
                        sharePackage.sourceURL = item.getSourceURL();
                        return sharePackage;
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(ShareHelper.createLinkShortener(activity, section, item))
                .doOnNext(new Consumer<SharePackage>() {
                    @Override
                    public void accept(SharePackage sharePackage) {
                        // hasImage matters here because buildShareText includes the item title
                        // only when no image is attached.
                        sharePackage.text = buildShareText(activity, section, item, sharePackage.shortURL, sharePackage.sectionUrl, sharePackage.imageUri != null);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<SharePackage>() {
                    @Override
                    public void accept(SharePackage sharePackage) {
                        String sharePackageName = intent.getComponent().getPackageName();

                        // A few package names get dedicated intents built from scratch; every
                        // other target reuses the caller's intent through fillShareIntent.
                        switch (sharePackageName) {
                            case "com.whatsapp":
                                shareViaWhatsApp(activity, sharePackage);
                                break;
                            case "com.google.android.apps.messaging":
                            case "com.android.mms":
                            case "com.google.android.talk":
                                shareViaSms(activity, sharePackage, sharePackageName);
                                break;
                            default:
                                fillShareIntent(intent, sharePackage, activity, item);
                                break;
                        }

                        boolean isSectionShare = item.isSection();
                        // Section shares are logged under the section category and also record the
                        // nested section's remote id as the method value; item shares are logged
                        // under the item category.
                        UsageEvent usageEv = FeedItemUsageLogger.createUsageEvent(
                                isSectionShare ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item,
                                UsageEvent.EventAction.share, section, item, sharePackageName);

                        if (isSectionShare && item.getSection() != null) {
                            usageEv.set(UsageEvent.CommonEventData.method, item.getSection().remoteid);
                        }
                        usageEv.set(UsageEvent.CommonEventData.nav_from, navFrom);
                        usageEv.submit(true);
                    }
                });
    }

    /**
     * Returns the flatMap step that fills in shortened links. Section items skip the network and
     * reuse sourceURL as shortURL. Without a share section, only the item URL is shortened. With
     * one, the section and item requests run together on the same package. Each request turns its
     * own error into the unchanged package, so a failed request leaves its fields null and later
     * code falls back to the source URL.
     */
    public static Function<SharePackage, Observable<SharePackage>> createLinkShortener(final BaseActivity activity, final Section shareSection, final FeedItem item) {
        return new Function<SharePackage, Observable<SharePackage>>() {
            @Override
            public Observable<SharePackage> apply(final SharePackage sharePackage) {
                Function<Throwable, SharePackage> errorHandler = new Function<Throwable, SharePackage>() {
                    @Override
                    public SharePackage apply(Throwable throwable) {
                        return sharePackage;
                    }
                };
                if (item.isSection()) {
                    sharePackage.shortURL = sharePackage.sourceURL;
                    return Observable.just(sharePackage);
                } else if (shareSection == null) {
                    return ShareHelper.shortenItemUrl(activity, sharePackage, item).onErrorReturn(errorHandler);
                } else {
                    // Both inner streams mutate and emit the same package, so takeLast(1) waits
                    // for both to complete and emits once, carrying sectionUrl and shortURL
                    // together whichever finishes first.
                    return Observable.merge(
                            ShareHelper.shortenSectionUrl(shareSection, sharePackage).onErrorReturn(errorHandler),
                            ShareHelper.shortenItemUrl(activity, sharePackage, item).onErrorReturn(errorHandler)
                    ).takeLast(1);
                }
            }
        };
    }

    /**
     * Stores the section's permalink as sectionUrl; subscribeOn(io) starts the request off the
     * caller's thread.
     */
    static Observable<SharePackage> shortenSectionUrl(Section section, final SharePackage sharePackage) {
        return FlipboardManager.getInstance().getFlapNetwork().shortenSection(
                section.getRemoteId(),
                section.getDisplayTitle(),
                section.getImageUrl(),
                null,
                null)
                .subscribeOn(Schedulers.io())
                .map(new Function<ShortenSectionResponse, SharePackage>() {
                    @Override
                    public SharePackage apply(ShortenSectionResponse shortenSectionRequest) {
                        sharePackage.sectionUrl = shortenSectionRequest.getPermalink();
                        return sharePackage;
                    }
                });
    }


    /**
     * Non-section items use the multi-link endpoint, which yields a direct article link (shortURL)
     * and a preview link that the email body uses. Section items use the plain shortener, which
     * sets only shortURL.
     */
    static Observable<SharePackage> shortenItemUrl(final BaseActivity activity, final SharePackage sharePackage, FeedItem item) {
        if (!item.isSection()) {
            return FlipboardManager.getInstance().getFlapNetwork().shortenUrlMultipleLinks(sharePackage.sourceURL, item.getId(), true)
                    .map(new Function<ShortenURLMultipleLinkResponse, SharePackage>() {
                        @Override
                        public SharePackage apply(ShortenURLMultipleLinkResponse shortResponse) {
                            sharePackage.shortURL = shortResponse.getArticleDirectLink();
                            sharePackage.shortFlipboardPreviewUrl = shortResponse.getArticlePreviewLink();
                            return sharePackage;
                        }
                    });
        } else {
            return FlipboardManager.getInstance().getFlapNetwork().shortenUrl(sharePackage.sourceURL)
                    .map(new Function<ShortenURLResponse, SharePackage>() {
                        @Override
                        public SharePackage apply(ShortenURLResponse shortResponse) {
                            sharePackage.shortURL = shortResponse.result;
                            return sharePackage;
                        }
                    });
        }
    }

    /**
     * The map is only declared here; nothing is drawn until the caller subscribes, and the
     * BehaviorSubject replays a ready signal emitted before that. The view must already be
     * measured, because createBitmap rejects a zero width or height. RGB_565 has no alpha channel,
     * which suits the JPEG written by saveBitmap, and the bitmap is recycled only after it has
     * been saved.
     */
    public static Observable<Uri> renderShareImage(final BaseActivity activity, final Section section, FeedItem item, boolean removeWhiteBackgrounds) {
        final ShareArticleView root = (ShareArticleView) activity.getLayoutInflater().inflate(LayoutRes.package_article, null);
        Observable<Uri> result = root.getReadyEvents().map(new Function<ShareArticleView, Uri>() {
            @Override
            public Uri apply(ShareArticleView view) {
                Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.RGB_565);
                view.draw(new Canvas(bitmap));
                Uri image = saveBitmap(bitmap, activity);
                bitmap.recycle();
                return image;
            }
        });
        root.bind(section, item, removeWhiteBackgrounds);
        return result;
    }

    /**
     * Builds a share text based on the values provided.
     *
     * @return share text
     */
    static String buildShareText(BaseActivity activity, Section section, FeedItem item, String shortURL, String packageUrl, boolean hasImage) {
        // A null or empty shortened link falls back to the item's source URL.
        if (TextUtils.isEmpty(shortURL)) {
            shortURL = item.getSourceURL();
        }

        // The title goes into the text only when no image accompanies it.
        boolean hasTitle = !hasImage && item.getTitle() != null;

        String shareText;
        // The three section branches need a permalink in packageUrl. Magazines and profiles must
        // also be non-private; topic feeds need not be. Example: a public magazine with a
        // permalink, no image and a title uses the with-title string formatted with (title,
        // shortURL, section title, packageUrl).
        if (packageUrl != null && section.isMagazine() && !section.isPrivateSection()) {
            int formatKey = hasTitle ? StringResources.share_package_story_magazine_with_title : StringResources.share_package_story_magazine;
            shareText = hasTitle ?
                    StringFormatter.format(activity.getString(formatKey), item.getTitle(), shortURL, section.getDisplayTitle(), packageUrl) :
                    StringFormatter.format(activity.getString(formatKey), shortURL, section.getDisplayTitle(), packageUrl);
        } else if (packageUrl != null && section.isTopicFeed()) {
            int formatKey = hasTitle ? StringResources.share_package_story_topic_with_title : StringResources.share_package_story_topic;
            shareText = hasTitle ?
                    StringFormatter.format(activity.getString(formatKey), item.getTitle(), shortURL, section.getDisplayTitle(), packageUrl) :
                    StringFormatter.format(activity.getString(formatKey), shortURL, section.getDisplayTitle(), packageUrl);
        } else if (packageUrl != null && section.isProfile() && !section.isPrivateSection()) {
            int formatKey = hasTitle ? StringResources.share_package_story_generic_with_title : StringResources.share_package_story_generic;
            shareText = hasTitle ?
                    StringFormatter.format(activity.getString(formatKey), item.getTitle(), shortURL, section.getDisplayTitle(), packageUrl) :
                    StringFormatter.format(activity.getString(formatKey), shortURL, section.getDisplayTitle(), packageUrl);
        } else if (item.isSection()) {
            // The nested section's feedType takes precedence over the item's own; the check-out
            // block has an empty comment and ends with the source URL, not the shortened link.
            final String sectionFeedType = item.getSection() != null ? item.getSection().feedType : item.getFeedType();
            shareText =
                    buildCheckOutLine(
                            activity,
                            sectionFeedType,
                            item.getTitle() != null ? item.getTitle() : "",
                            "",
                            item.getSourceURL(), "\n");
        } else {
            // With no usable section context, the text is the link, preceded by the title only
            // when there is no image.
            int formatKey = hasTitle ? StringResources.share_package_story_no_section_with_title : StringResources.share_package_story_no_section;
            shareText = hasTitle ?
                    StringFormatter.format(activity.getString(formatKey), item.getTitle(), shortURL) :
                    StringFormatter.format(activity.getString(formatKey), shortURL);
        }
        return shareText;
    }

    static Uri saveBitmap(Bitmap bitmap, Activity activity) {
        if (bitmap == null) {
            return null;
        }
        Uri imageUri = null;
        // The file is named after the current epoch milliseconds. If it cannot be created, null is
        // returned; otherwise a FileProvider content URI under the app's share authority lets
        // receivers read it once they are granted read permission.
        File imageFile = ScreenUtil.createFile(activity, "share_images", System.currentTimeMillis() + ".jpg");
        if (imageFile != null) {
            ShareUtil.saveBitmapAsJpeg(bitmap, imageFile);
            imageUri = FileProvider.getUriForFile(activity, activity.getResources().getString(StringResources.share_file_provider_authorities), imageFile);
        }
        return imageUri;
    }

    /**
     * Sends the text, plus the image as a JPEG stream when present, straight to the messenger
     * package; if that app is absent, a toast is shown instead of starting anything.
     */
    static void shareViaWhatsApp(Activity activity, SharePackage sharePackage) {
        Intent waIntent = new Intent();
        waIntent.setAction(Intent.ACTION_SEND);
        waIntent.setPackage("com.whatsapp");
        waIntent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        if (sharePackage.imageUri != null) {
            waIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            waIntent.setType("image/jpeg");
        } else {
            waIntent.setType("text/plain");
        }
        waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(waIntent);
        } catch (ActivityNotFoundException ex) {
            new ToastHelper(activity, "WhatsApp is not installed.").show();
        }
    }

    /**
     * The text is put under both sms_body and EXTRA_TEXT, so messaging apps that read either key
     * receive it.
     */
    static void shareViaSms(Activity activity, SharePackage sharePackage, String sharePackageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (sharePackageName != null) {
            intent.setPackage(sharePackageName);
        }
        intent.putExtra("sms_body", sharePackage.text);
        intent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        if (sharePackage.imageUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            intent.setType("image/jpeg");
        } else {
            intent.setType("text/plain");
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }


    /**
     * Adds subject (when present) and body to the share intent and starts it.
     * <p>
     * For email intents the body is built as HTML and ends with an app download footer.
     */
    static void fillShareIntent(Intent intent, SharePackage sharePackage, BaseActivity activity, FeedItem item) {
        // shortURL is null when shortening failed or was skipped, so the source URL is used
        // instead.
        String url = sharePackage.shortURL;
        if (url == null) {
            url = item.getSourceURL();
        }

        String previewUrl = sharePackage.shortFlipboardPreviewUrl;
        String subject = null;
        String text = null;
        String title = null;

        // Asks the system to open the target activity as its own document in recents rather than
        // inside this task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        boolean useHtml = false;

        // Status items get a subject built from a tweet or status-update label, the author and the
        // service name. Other items get a type label followed by the title, and items matching
        // none of the type checks get no subject.
        if (item.isStatus()) {
            String tweetFormatString = activity.getString(StringResources.tweet_by_name_on_service_format);
            String author = item.getAuthorDisplayName();
            String serviceName = MathUtil.formatServiceName(item.getService());
            if ("twitter".equalsIgnoreCase(serviceName)) {
                subject = StringFormatter.format(tweetFormatString, activity.getString(StringResources.tweet), author, serviceName);
            } else {
                subject = StringFormatter.format(tweetFormatString, activity.getString(StringResources.status_update), author, serviceName);
            }
        } else {
            title = item.getTitle();
            if (title == null) {
                title = "";
            }
            if (item.isPost()) {
                subject = StringFormatter.format("%s: %s", activity.getString(StringResources.article), title);
            } else if (item.isVideo()) {
                subject = StringFormatter.format("%s: %s", activity.getString(StringResources.video), title);
            } else if (item.isImage()) {
                subject = StringFormatter.format("%s: %s", activity.getString(StringResources.picture), title);
            } else if (item.isAlbum()) {
                subject = StringFormatter.format("%s: %s", activity.getString(StringResources.album), title);
            } else if (item.isAudio()) {
                subject = StringFormatter.format("%s: %s", activity.getString(StringResources.audio), title);
            } else if (item.isSection()) {
                subject = StringFormatter.format(activity.getString(StringResources.you_might_like_section_on_flipboard_format), title);
            }
        }

        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        String componentString = intent.getComponent().toString();
        // Any component whose name contains "mail", in any case, is treated as an email client and
        // gets an HTML body.
        if (componentString.toLowerCase(Locale.US).contains("mail")) {
            // This is explicitly intended to configure an email message
            String excerpt = item.getStrippedExcerptText();
            if (!TextUtils.isEmpty(excerpt)) {
                text = excerpt;
                intent.setType("text/html");
                // Soft hyphens (U+00AD) are stripped before the length check. Excerpts over 300
                // characters are cut to 297 plus "...", so a 450-character excerpt ends up exactly
                // 300 long.
                text = text.replaceAll(String.valueOf('\u00ad'), "");
                if (text.length() > 300) {
                    text = StringFormatter.format("%s...", text.substring(0, 297));
                }
            }
            // useHtml is set even when there is no excerpt, so the email target still gets the
            // HTML link-only body and the footer below.
            useHtml = true;
        } else {
            if (item.isStatus()) {
                text = item.getPlainText();
            } else {
                text = item.getTitle();
            }

            // Samsung Messaging gets no body text when the title already appears in the subject.
            if (componentString.toLowerCase(Locale.US).contains("samsung.android.messaging")
                    && subject != null
                    && text != null
                    && text.equals(item.getTitle())
                    && subject.contains(text)) {
                text = null;
            }

            intent.setType("text/plain");
        }

        // Same precedence as in buildShareText: the nested section's feedType wins over the
        // item's.
        String feedItemFeedType = item.isSection() && item.getSection() != null ? item.getSection().feedType : item.getFeedType();

        // Empty text becomes just the link: an anchor in HTML, a check-out block for sections, or
        // the bare URL in plain text.
        if (TextUtils.isEmpty(text)) {
            if (useHtml) {
                if (item.isSection()) {
                    text = buildCheckOutLine(activity, feedItemFeedType, title, item.getDescription(), url, "<br />");
                } else {
                    text = StringFormatter.format("<a href=%s>%s</a>", url, url);
                }
            } else {
                text = url;
            }
        } else {
            // Text that already contains a link is kept as it is. Otherwise the link is appended:
            // in HTML with the direct and preview links under their labels, in plain text after a
            // blank line.
            if (ScreenUtil.findLinks(text, 0).isEmpty()) {
                if (useHtml) {
                    if (item.isSection()) {
                        text = buildCheckOutLine(activity, feedItemFeedType, title, item.getDescription(), url, "<br />");
                    } else {
                        text = StringFormatter.format(
                                "%s<br/><br/>%s<br/><a href=%s>%s</a><br/><br/>%s<br/><a href=%s>%s</a>",
                                text,
                                activity.getString(StringResources.view_article_flipboard), url, url,
                                activity.getString(StringResources.view_article_more_flipboard), previewUrl, previewUrl
                        );
                    }
                } else {
                    text = StringFormatter.format("%s\n\n%s", text, url);
                }
            }
        }

        if (useHtml) {
            String remindText;
            ConfigSetting dm = ConfigSettings.getInstance();
            // The download URL depends on what is shared: a bundle feed type, any other section,
            // or an item. It is filled into the footer string and also repeated on its own line.
            if ("bundle".equals(feedItemFeedType)) {
                remindText = dm.getAppDownloadUrlForSharePackage();
            } else if (item.isSection()) {
                remindText = dm.getAppDownloadUrlForShareMagazine();
            } else {
                remindText = dm.getAppDownloadUrlForShareItem();
            }

            String msgWithLinks = StringFormatter.format("%s<br/><br/>%s", text, StringFormatter.format(activity.getString(StringResources.share_email_body_footer), remindText) + "<br />" + remindText);

            // Html.fromHtml turns the markup into styled text. The image is attached, and the type
            // switched to image/jpeg, only on this email path; other targets get no image stream
            // from this method.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msgWithLinks));
            if (sharePackage.imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
                intent.setType("image/jpeg");
            }
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        activity.startActivity(intent);
    }

    /**
     * Joins an optional heading picked by feed type (bundle, magazine, profile or topic; any other
     * or empty type gets none), the title and the comment when non-empty, and the URL, using the
     * given break. Example: "magazine", "Cats", "", "u", "\n" gives the check-out-magazine string
     * + "\n\nCats\nu".
     */
    private static String buildCheckOutLine(Activity activity, String feedItemFeedType, String title, String userComment, String url, String lineBreakChar) {
        int checkOutItemStringId = 0;
        if (!TextUtils.isEmpty(feedItemFeedType)) {
            switch (feedItemFeedType) {
                case "bundle":
                    checkOutItemStringId = StringResources.check_out_package;
                    break;
                case "magazine":
                    checkOutItemStringId = StringResources.check_out_magazine;
                    break;
                case "profile":
                    checkOutItemStringId = StringResources.check_out_profile;
                    break;
                case "topic":
                    checkOutItemStringId = StringResources.check_out_topic;
                    break;
            }
        }

        String checkOutLine = "";
        if (checkOutItemStringId != 0) {
            checkOutLine = activity.getString(checkOutItemStringId) + lineBreakChar + lineBreakChar;
        }

        if (!TextUtils.isEmpty(title)) {
            checkOutLine = checkOutLine + title + lineBreakChar;
        }

        if (!TextUtils.isEmpty(userComment)) {
            checkOutLine = checkOutLine + userComment + lineBreakChar;
        }

        checkOutLine = checkOutLine + url;

        return checkOutLine;
    }
}
