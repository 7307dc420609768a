/*
 * Shows one audio feed item as a card: bind fills the title, duration, subtitle and the SoundCloud
 * service icon, starts the image load and binds the action bar. When the image arrives, a blurred,
 * darkened copy becomes the card background. While the view is attached it listens to the shared
 * AudioPlayer and flips the play overlay between play and pause. The compact flag, set through
 * setCompactPadding, controls two things: whether onMeasure stretches the card, and whether bind
 * wires the overlay to toggle playback, so it must be set before bind.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.R;
import app.util.ScreenUtil;
import app.util.rx.ObserverAdapter;
import app.util.rx.RxViewUtil;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.FollowerCountFormatter;
import flipboard.gui.section.ItemActionBar;
import flipboard.media.AudioPlayer;
import flipboard.model.AudioItem;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;
import flipboard.util.TimeUtil;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class AudioView extends LinearLayout implements SectionItemView {

    public FLMediaView imageView;
    public ImageView playOverlay;

    private LinearLayout contentContainer;
    private ItemActionBar actionBar;
    private FLTextView durationView;
    private FLTextView titleView;
    private FLTextView subtitleView;
    private ImageView serviceIconView;
    private int maxHeight;
    /**
     * Set by bind and read back through getItem.
     */
    FeedItem item;
    Section section;
    private boolean compact = false;

    /**
     * Playable form of the bound item, or null when the conversion gives nothing; the click
     * listener and the playback listener both check it for null.
     */
    private AudioItem<FeedItem> audioItem;

    public AudioView(Context context) {
        super(context);
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only id 0 reaches the action bar, so getActionView is always called with 0; any other id
     * returns null, and setClickListenerById then does nothing.
     */
    public View getViewById(int id) {
        if (id != 0) {
            return null;
        }
        return actionBar.getActionView(id);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    public boolean isFullBleedImage() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered here and removed in onDetachedFromWindow, so a detached card never receives
        // play/pause updates from the shared player.
        FlipboardManager.getInstance().getAudioPlayer().addPlaybackListener(playbackListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        FlipboardManager.getInstance().getAudioPlayer().removePlaybackListener(playbackListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (FLTextView) findViewById(R.id.item_title);
        durationView = (FLTextView) findViewById(R.id.item_duration);
        subtitleView = (FLTextView) findViewById(R.id.item_subtitle);
        serviceIconView = (ImageView) findViewById(R.id.item_service_icon);
        imageView = (FLMediaView) findViewById(R.id.item_image);
        actionBar = (ItemActionBar) findViewById(R.id.item_action_bar);
        playOverlay = (ImageView) findViewById(R.id.item_play_overlay);
        contentContainer = (LinearLayout) findViewById(R.id.content_container);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In compact mode the size from super.onMeasure is kept as it is; only the full-size card
        // is adjusted below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!compact) {
            // Computed once from the screen height minus vertical padding and cached, since zero
            // means not yet set.
            if (maxHeight == 0) {
                maxHeight = ScreenUtil.getHeight(getContext()) - getPaddingTop() - getPaddingBottom();
            }
            // Stretch to the full height when the content fits and already fills most of it
            int measuredHeight = contentContainer.getMeasuredHeight() + actionBar.getMeasuredHeight();
            boolean fitsInScreen = measuredHeight <= maxHeight;
            float ratio = measuredHeight / (float) maxHeight;
            // Example with maxHeight 2000: content 1500 gives ratio 0.75, so the card grows to
            // 2000; content 1200 gives 0.6 and stays 1200; content 2100 does not fit and stays
            // 2100.
            boolean shouldUseMaxHeight = fitsInScreen && ratio >= 0.7;
            if (shouldUseMaxHeight) {
                measuredHeight = maxHeight;
            }
            setMeasuredDimension(getMeasuredWidth(), measuredHeight);
        }
    }

    public void setClickListenerById(int id, OnClickListener listener) {
        View v = getViewById(id);
        if (v != null) {
            v.setOnClickListener(listener);
        }
    }

    public boolean isActionEnabled(int actionId) {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Records compact mode and resets the padding. The top padding equals the action bar height
     * only when this is an update and the action bar overlays content; otherwise it is 0.
     */
    public void setCompactPadding(boolean compact, boolean isUpdate) {
        this.compact = compact;
        int padding = 0;
        if (isUpdate && FlipboardManager.getInstance().isActionBarOverlaid())
            padding = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        setPadding(0, padding, 0, 0);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.section = section;
        this.item = item;

        // May be null; playback toggling and icon state then treat this card as not playable.
        audioItem = (AudioItem) ValidItemConverterKt.toValidItem(item, false);

        titleView.setText(item.getTitle());

        // The duration is hidden whenever it formats to "00:00", for example when it is zero,
        // rather than showing an empty time.
        if (TimeUtil.formatDuration(item.getDuration()).toString().equals("00:00")) {
            durationView.setVisibility(View.GONE);
        } else {
            durationView.setText(TimeUtil.formatDuration(item.getDuration()));
            durationView.setVisibility(View.VISIBLE);
        }

        final Context context = getContext();
        // Solid black background until the blurred image replaces it, and the fallback when there
        // is no image or the blur returns null.
        setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.true_black));

        Image image = item.getAvailableImage();
        if (image != null) {
            ImageLoader.with(context)
                    .load(image)
                    .into(imageView)
                    .observeOn(io.reactivex.schedulers.Schedulers.computation())
                    .map(new Function<Drawable, BitmapDrawable>() {
                        @Override
                        public BitmapDrawable apply(Drawable view) {
                            // The drawable comes from imageView rather than from the emitted
                            // value. It is copied into an ARGB_8888 bitmap at its intrinsic size,
                            // blurred and darkened on the computation scheduler, and the result is
                            // moved back to the main thread before it touches the view.
                            Drawable drawable = imageView.getDrawable();
                            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            drawable.draw(new Canvas(bitmap));
                            Bitmap blurredBitmap = FollowerCountFormatter.blurBitmap(context, bitmap, 250);
                            BitmapDrawable bitmapDrawable = null;
                            if (blurredBitmap != null) {
                                bitmapDrawable = new BitmapDrawable(getResources(), blurredBitmap);
                                bitmapDrawable.setColorFilter(ContextCompat.getColor(context, R.color.image_foreground_darkening), PorterDuff.Mode.DARKEN);
                            }
                            return bitmapDrawable;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(RxViewUtil.<BitmapDrawable>bindTransformer(this))
                    .subscribe(new ObserverAdapter<BitmapDrawable>() {
                        @Override
                        public void onNext(BitmapDrawable bitmapDrawable) {
                            // A null result, when the blur fails, leaves the black background in
                            // place.
                            if (bitmapDrawable != null) {
                                setBackground(bitmapDrawable);
                            }
                        }
                    });
        }

        String subtitle = FollowerCountFormatter.getSubtitle(getContext(), section, item, 0, false, false, false);
        boolean hasSubtitle = subtitle != null;
        if (hasSubtitle) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);

            ConfigService service = FlipboardManager.getInstance().getServiceByDomain(item.getSourceDomain());
            // Only SoundCloud sources get an icon, and only when a subtitle exists; every other
            // case hides the icon.
            final boolean isSoundcloud = service != null && "soundcloud".equals(service.id);
            // Having no service icon is okay.
            if (isSoundcloud) {
                serviceIconView.setVisibility(View.VISIBLE);
                ImageLoader.with(context).load(service.getIcon()).into(serviceIconView);
            } else {
                serviceIconView.setVisibility(View.GONE);
            }
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        actionBar.setInverted(true);
        actionBar.bind(section, item);

        // Without compact mode the overlay gets no click listener from this class.
        if (compact) {
            setPlayClickListener();
        }
    }

    private void setPlayClickListener() {
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioItem != null) {
                    AudioPlayer audioPlayer = FlipboardManager.getInstance().getAudioPlayer();
                    if (audioPlayer.isPlaying(audioItem)) {
                        audioPlayer.pause();
                    } else {
                        audioPlayer.play(audioItem, section);
                    }
                }
            }
        };
        playOverlay.setOnClickListener(onClickListener);
    }

    /**
     * Called by the AudioPlayer with an item id and a playing flag. It shows the pause icon only
     * when that id is this card's item and it is playing; every other notification resets the
     * overlay to play.
     */
    private final Function2<String, Boolean, Unit> playbackListener = new Function2<String, Boolean, Unit>() {
        @Override
        public Unit invoke(String itemId, Boolean playing) {
            boolean isCurrent = audioItem != null && audioItem.getId().equals(itemId);
            playOverlay.setImageResource(isCurrent && playing ? R.drawable.audio_pause_button_inverted : R.drawable.audio_play_button_inverted);
            return null;
        }
    };
}
