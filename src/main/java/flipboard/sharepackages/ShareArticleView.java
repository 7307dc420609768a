/*
 * Base view that draws an article for sharing inside a fixed-aspect frame. bind sets the frame's
 * shape, and getReadyEvents exposes readySubject read-only so that callers can wait for the view
 * before drawing it.
 */
package flipboard.sharepackages;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.gui.FixedAspectRatioFrameLayout;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public abstract class ShareArticleView extends FixedAspectRatioFrameLayout {
    /**
     * BehaviorSubject replays the latest emitted view, so a subscriber that attaches after the
     * view became ready still receives it.
     */
    protected BehaviorSubject<ShareArticleView> readySubject = BehaviorSubject.create();

    public ShareArticleView(Context context) {
        super(context);
    }

    public ShareArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareArticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShareArticleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void bind(Section section, FeedItem item, boolean removeWhiteBackgrounds) {
        Image image = item.getAvailableImage();
        // Example: a flip-magazine item with a portrait image gets 1.0 (square); any other item
        // gets 1.66.
        boolean isSquare = item.isFlipmagItem() && image != null && !image.isLandscape();
        setAspectRatio(isSquare ? 1.0F : 1.66F);
    }

    public Observable<ShareArticleView> getReadyEvents() {
        return readySubject.hide();
    }
}
