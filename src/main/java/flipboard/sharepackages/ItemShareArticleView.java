package flipboard.sharepackages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ResourceIds;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

/** The picture of a shared item in its share package: the item's image with its title, ready once the image is in. */
public class ItemShareArticleView extends ShareArticleView {
    private static final int WIDTH_PX = 1080;

    public ItemShareArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bind(Section section, FeedItem item, boolean removeWhiteBackgrounds) {
        super.bind(section, item, removeWhiteBackgrounds);
        ((TextView) findViewById(ResourceIds.share_package_article_title)).setText(item.getTitle());
        ImageLoader.with(getContext()).load(item.getAvailableImage()).into((ImageView) findViewById(ResourceIds.share_package_article_background_image))
                .subscribe(drawable -> ready(), error -> ready());
    }

    private void ready() {
        measure(MeasureSpec.makeMeasureSpec(WIDTH_PX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        readySubject.onNext(this);
    }
}
