/*
 * Plays one video item full screen, builds its player, media controls, optional VAST ad label and
 * loading spinner in code, and reports playback, time-spent and ad metrics as the video runs and
 * ends. The intent extras fill the shared fields (URL, section, feed item, ad, metric values), and
 * onResume or a network-available event then starts playback through startPlayback. MediaPlayer
 * callbacks move the state on: onPrepared records size and duration and starts the video, progress
 * and completion go to AdMetricsTracker, and errors close the screen. unregisterReceivers submits
 * the playback usage event at most once per prepared video. finish hands position, completion and
 * fired-impression flags back to the caller in a result intent with code 3.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;
import app.usage.FeedItemUsageLogger;
import app.util.AppUtils;
import app.util.ColorFilters;
import app.util.rx.RxViewUtil;
import app.vast.VastUtilKt;
import app.vast.VerificationSession;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLTextView;
import flipboard.gui.MediaControls;
import flipboard.gui.VideoPlayerView;
import flipboard.gui.board.AdMetricsTracker;
import flipboard.gui.section.SectionTimeSpent;
import flipboard.gui.section.SectionTracker;
import flipboard.io.NetworkAvailable;
import flipboard.io.NetworkState;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.service.AdManager2;
import flipboard.service.FeedItemFactory;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FeedItemUtil;
import flipboard.util.FlipLogger;
import flipboard.util.VideoLauncher;
import io.reactivex.functions.Consumer;

public class VideoActivity extends BaseActivity
        implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        View.OnClickListener,
        MediaPlayer.OnVideoSizeChangedListener {
    private static final FlipLogger LOG = FlipLogger.getOrCreate("video");

    /**
     * Set by the controls when they force a sensor orientation. On the next matching reading, the
     * orientation listener clears the flag instead of giving rotation back to the user setting.
     */
    private boolean lockedLandscape, lockedPortrait;

    VideoPlayerView videoView;
    private boolean firstResume = true;
    private boolean playbackPrepared = false;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private boolean videoStarted;
    /**
     * Five flags shared with AdMetricsTracker on every progress and completion report. They come
     * in through the "video_fired_imp" extra and go back out in finish, so the state carries over
     * when the player is reopened.
     */
    private boolean[] firedImpressions = new boolean[5];
    private FLBusyView busyView;
    private String sectionId;
    private Section section;
    private String videoUrl;
    private String videoType;
    private FeedItem feedItem;
    /**
     * -1 means no saved position. It is filled from the "vast_resume_position" extra, on
     * save-state and on a call-to-action click, and startPlayback prefers it over the
     * "vast_seek_to" extra.
     */
    private int resumePosition;
    private Vast vast = null;
    private Ad ad = null;
    /**
     * Keeps the playback event from being submitted twice for one prepared video. onPrepared sets
     * it back to false, so a new preparation opens a new reporting window.
     */
    private boolean usageSubmitted = false;
    private long playStartTime;
    /**
     * -1 means not yet known, and unregisterReceivers then works it out from the current position.
     * Completion sets it to 100 and errors set it to 0, and finish reports playback as completed
     * only at exactly 100.
     */
    private int completionPercent = -1;
    private String navFrom;
    private String articleUrl;
    private boolean logUsage;
    private AdMetricValues adMetricValues;
    MediaControls controls;
    private int videoHeight;
    private int videoWidth;
    private View vastLabel;
    private boolean isPortrait;
    /**
     * Stays 0 until onPrepared, and unregisterReceivers checks for 0 so it never divides by zero.
     */
    private int durationMs = 0;
    private boolean openedFromBriefing = false;
    /**
     * True after completion or a seek to the exact end, so the controls show the full duration as
     * the position.
     */
    private boolean atEnd = false;
    private VerificationSession verificationSession = null;
    private OrientationEventListener orientationEventListener;

    public VideoActivity() {
        lockedLandscape = false;
        lockedPortrait = false;
    }

    @Override
    public String getScreenName() {
        return "video";
    }

    /**
     * Submits the pending playback event before finishing, because finish itself never submits it.
     * Used when an ad completes and when playback fails.
     */
    private void dismiss() {
        LOG.debug("VideoActivity dismiss");
        unregisterReceivers();
        finish();
    }

    /**
     * Works out the orientation by comparing the display's width and height, not from the
     * configuration. A 1080x1920 display gives portrait, 1920x1080 gives landscape, and equal
     * sides give square.
     */
    private int getScreenOrientation() {
        Display screenDisplay = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        screenDisplay.getSize(screenSize);
        if (screenSize.x < screenSize.y) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else if (screenSize.x > screenSize.y) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_SQUARE;
        }
    }

    /**
     * timeSpent and resumeTime are inherited from BaseActivity. Watched time reaches
     * FeedItemUsageLogger only when the intent asked for logging and a feed item was resolved;
     * otherwise the method only writes debug lines.
     */
    private void logWatchTime() {
        LOG.debug("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", videoView.getTotalWatchedTime());
        LOG.debug("VideoActivity activeTime: %s seconds", timeSpent / 1000.0);
        LOG.debug("VideoActivity: now-lastActivityTime (sec): %s ", (System.currentTimeMillis() - resumeTime) / 1000.0);
        if (logUsage && feedItem != null) {
            FeedItemUsageLogger.logUsage(feedItem, section, false, 1, 1, videoView.getTotalWatchedTime(), null, null);
        }
    }

    @Override
    public void applyOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Only "type_h264" videos produce an event, and usageSubmitted makes later calls do nothing
     * until the next onPrepared. If completion is still unknown, it is taken as position times 100
     * over duration in integer math: 30000 ms of 120000 ms gives 25. The time spent is wall-clock
     * time since playStartTime, so paused time counts too.
     */
    void unregisterReceivers() {
        if ("type_h264".equals(videoType) && !usageSubmitted) {
            usageSubmitted = true;
            long playDuration = System.currentTimeMillis() - playStartTime;
            if (completionPercent == -1) {
                completionPercent = durationMs == 0 ? 0 : videoView.getCurrentPosition() * 100 / durationMs;
            }

            UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item);
            usageEvent
                    .set(UsageEvent.CommonEventData.section_id, sectionId)
                    .set(UsageEvent.CommonEventData.url, articleUrl)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.success, completionPercent)
                    .set(UsageEvent.CommonEventData.time_spent, playDuration);
            if (feedItem != null) {
                usageEvent
                        .set(UsageEvent.CommonEventData.server_properties, feedItem.findAdditionalUsage())
                        .set(UsageEvent.CommonEventData.item_partner_id, feedItem.getArticlePartnerID());
            }
            usageEvent.submit();
        }
    }

    @Override
    public void finish() {
        if (playbackPrepared && adMetricValues != null) {
            long duration = videoView.getTotalWatchedTime();
            AdManager2.logAdMetricAt(adMetricValues.getPlayback_duration(), duration, null, false, null, openedFromBriefing);
        }

        long activeTime = this.timeSpent;
        Intent data = new Intent();
        // resumeTime of 0 means no active stretch is open, so nothing is added. For example, 40000
        // ms stored plus a 5000 ms open stretch posts 45000.
        if (resumeTime > 0) {
            activeTime += System.currentTimeMillis() - resumeTime;
        }

        if (section != null) {
            SectionTracker.registry.post(new SectionTimeSpent(section.getRemoteId(), activeTime));
        }
        if (videoView != null) {
            data.putExtra("vast_seek_to", videoView.getCurrentPosition());
            data.putExtra("result_data_playback_completed", completionPercent == 100);
        }
        if (verificationSession != null) {
            verificationSession.finishSession();
        }
        verificationSession = null;
        data.putExtra("video_fired_imp", firedImpressions);
        // Result code 3 carries the extras above back to the launching screen.
        setResult(3, data);
        super.finish();
        overridePendingTransition(0, AnimRes.fade_out);
    }

    /**
     * Watches network state for as long as the activity is bound. distinctUntilChanged keeps a
     * repeated state from restarting playback. When the network comes back, a video that has not
     * advanced is loaded from its URL, and one with progress simply resumes.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (videoUrl != null) {
            FlipboardManager.getInstance().getNetworkManager().observeState()
                    .distinctUntilChanged()
                    .compose(RxViewUtil.<NetworkState>bindTransformer(VideoActivity.this))
                    .subscribe(new Consumer<NetworkState>() {
                        @Override
                        public void accept(NetworkState networkState) {
                            if (networkState instanceof NetworkAvailable) {
                                if (videoView.getCurrentPosition() <= 0) {
                                    startPlayback(Uri.parse(videoUrl));
                                } else {
                                    videoView.start();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        LOG.debug("VideoActivity onPause");
        if (feedItem != null && feedItem.getVideoInfo() != null && feedItem.getVideoInfo().getMetric_values() != null) {
            AdManager2.logAdMetric(feedItem.getVideoInfo().getMetric_values().getCollapse(), ad, true, openedFromBriefing);
        }
        if (verificationSession != null) {
            verificationSession.finishSession();
        }
        unregisterReceivers();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (FlipboardManager.getInstance().isActivityBlocked()) {
            return;
        }

        if (controls != null && resumed && !isFinishing()) {
            controls.show();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        AdMetricsTracker.trackVideoPosition(feedItem, 100, adMetricValues, verificationSession,
                mediaPlayer.getDuration(), this, VastUtilKt.getTrackingEvents(vast), firedImpressions, true, openedFromBriefing);
        completionPercent = 100;
        atEnd = true;
        if (ad != null) {
            dismiss();
        } else {
            controls.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        View contentView = getRootView();
        if (contentView != null) {
            contentView.requestLayout();
            contentView.invalidate();
        }
        if(videoView != null) {
            int orientation = getScreenOrientation();
            videoView.setVideoSize(videoWidth, videoHeight, orientation);
            setVastLabelVisibility(orientation);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.debug("VideoActivity onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        touchEnabled = false;

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        readIntentExtras(intent);
        // Logs the open of the item once here. onNewIntent does the same for items that replace
        // it.
        if (logUsage && feedItem != null) {
            FeedItemUsageLogger.logUsage(feedItem, section, navFrom, null, null);
        }

        setContentView(LayoutRes.video_landscape);
        RelativeLayout layout = (RelativeLayout) findViewById(ResourceIds.video_landscape_layout);
        layout.setBackgroundColor(ContextCompat.getColor(this, ColorRes.true_black));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // A tap flips the orientation back when the screen already matches the video's shape;
        // otherwise it shows the controls.
        videoView = new VideoPlayerView(this, new VideoPlayerView.OnVideoTapListener() {
            @Override
            public void onTap() {
                if (resumed && !isFinishing()) {
                    if (controls.isOrientationMatched()) {
                        controls.toggleOrientation();
                    } else {
                        controls.show();
                    }
                }
            }
        }, new VideoPlayerView.OnPlaybackProgressListener() {
            @Override
            public void onProgress(int percentageDone) {
                // Every progress percentage goes to the tracker together with the shared
                // impression flags and the current duration.
                AdMetricsTracker.trackVideoPosition(feedItem, percentageDone, adMetricValues, verificationSession,
                        videoView.getDuration(), VideoActivity.this, VastUtilKt.getTrackingEvents(vast), firedImpressions, true, openedFromBriefing);
            }
        });
        layout.addView(videoView, params);

        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnClickListener(this);
        // A generated id is needed because the controls and the VAST label place themselves with
        // RelativeLayout rules that point to the video view's id.
        videoView.setId(View.generateViewId());
        controls = new MediaControls(this, new MediaControls.MediaControlsListener() {
            @Override
            public boolean hasPrevious() {
                if (section != null && feedItem != null) {
                    FeedItem previousItem = section.findPreviousItemOfType(feedItem, "video");
                    return previousItem != null && previousItem.getVideoUrl() != null;
                }
                return false;
            }

            @Override
            public void toggleOrientation() {
                // In portrait mode this asks for sensor portrait and sets lockedLandscape;
                // otherwise it asks for sensor landscape and sets lockedPortrait. The orientation
                // listener later clears whichever flag is set.
                if (isPortrait) {
                    lockedLandscape = true;
                    lockedPortrait = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    lockedLandscape = false;
                    lockedPortrait = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            @Override
            public boolean hasNext() {
                if (section != null && feedItem != null) {
                    FeedItem nextItem = section.findNextItemOfType(feedItem, "video");
                    return nextItem != null && nextItem.getVideoUrl() != null;
                }
                return false;
            }

            @Override
            public boolean isOrientationMatched() {
                // True when the display shape already matches the isPortrait extra; square
                // displays never match.
                int orientation = getScreenOrientation();
                return isPortrait ? orientation == Configuration.ORIENTATION_PORTRAIT : orientation == Configuration.ORIENTATION_LANDSCAPE;

            }

            @Override
            public FeedItem getNextItem() {
                if (section != null && feedItem != null) {
                    return section.findNextItemOfType(feedItem, "video");
                    }
                return null;
            }

            @Override
            public boolean isVideoPlayable() {
                return feedItem != null && feedItem.isVideo() && section != null && FeedItemUtil.isPlayableSection(section);
            }

            @Override
            public void lockLandscape() {
                lockedLandscape = true;
                lockedPortrait = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            @Override
            public int getBufferPercentage() {
                return videoView.getBufferPercentage();
            }

            @Override
            public int getCurrentPosition() {
                // After completion, reports the duration so the progress bar stays full even if
                // the player's own position is slightly short of it.
                return atEnd ? videoView.getDuration() : videoView.getCurrentPosition();
            }

            @Override
            public int getDuration() {
                return videoView.getDuration();
            }

            @Override
            public boolean isPlaying() {
                return videoView.isPlaying();
            }

            @Override
            public void next() {
                if (section != null && feedItem != null) {
                    FeedItem nextItem = section.findNextItemOfType(feedItem, "video");
                    if(nextItem!=null) {
                        VideoLauncher.playFeedItem(VideoActivity.this, sectionId, nextItem.getIdString(), nextItem, nextItem.getSourceURL(), navFrom, true, true);
                    }
                }
            }

            @Override
            public void pause() {
                videoView.pause();
                if (verificationSession != null) {
                    verificationSession.pause();
                }
                AdMetricsTracker.trackPause(adMetricValues, ad, VastUtilKt.getTrackingEvents(vast), openedFromBriefing);
            }

            @Override
            public void previous() {
                if (section != null && feedItem != null) {
                    FeedItem prevItem = section.findPreviousItemOfType(feedItem, "video");
                    if(prevItem != null) {
                        VideoLauncher.playFeedItem(VideoActivity.this, sectionId, prevItem.getIdString(), prevItem, prevItem.getSourceURL(), navFrom, true, true);
                    }
                }
            }

            @Override
            public void onRewind() {
                AdMetricsTracker.trackRewind(adMetricValues, ad, openedFromBriefing);
            }

            @Override
            public void seekTo(int position) {
                atEnd = position == videoView.getDuration();
                videoView.seekTo(position);
            }

            @Override
            public void start() {
                atEnd = false;
                videoView.start();
                if (verificationSession != null) {
                    verificationSession.resume();
                }
                if (adMetricValues != null) {
                    AdManager2.logAdMetric(adMetricValues.getResume(), ad, true, openedFromBriefing);
                }
            }
        });

        controls.attach();
        RelativeLayout.LayoutParams controllerLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // The four align rules stretch the controls over the video view's bounds.
        controllerLayout.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
        controllerLayout.addRule(RelativeLayout.ALIGN_TOP, videoView.getId());
        controllerLayout.addRule(RelativeLayout.ALIGN_START, videoView.getId());
        controllerLayout.addRule(RelativeLayout.ALIGN_END, videoView.getId());
        layout.addView(controls, controllerLayout);

        // The label exists only for VAST items. It starts invisible and is shown in portrait or
        // removed in landscape once the video size is known.
        if (feedItem != null && feedItem.isVast()) {
            vastLabel = getLayoutInflater().inflate(LayoutRes.vast_label, null);
            vastLabel.setVisibility(View.INVISIBLE);

            TextView callToAction = (FLTextView) vastLabel.findViewById(ResourceIds.vast_call_to_action);
            TextView videoLabel = (FLTextView) vastLabel.findViewById(ResourceIds.vast_video_label);
            TextView videoCaption = (TextView) vastLabel.findViewById(ResourceIds.vast_video_caption);
            RelativeLayout.LayoutParams labelLayout = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // A missing reason falls back to an empty string, which hides the label.
            String label = feedItem.getReason() != null ? feedItem.getReason().getText() : "";
            if (TextUtils.isEmpty(label)) {
                videoLabel.setVisibility(View.INVISIBLE);
            } else {
                videoLabel.setText(label);
            }

            AppUtils.setTextOrHide(videoCaption, feedItem.getCaptionText());
            String cta = feedItem.getCta_text();
            if (TextUtils.isEmpty(cta)) {
                callToAction.setVisibility(View.INVISIBLE);
            } else {
                callToAction.setText(cta);
                callToAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ad != null) {
                            // Saves the position first so the next startPlayback seeks back to it
                            // after returning from the click-through. Then it sends the click
                            // tracking and opens the ad's click-through URL.
                            resumePosition = videoView.getCurrentPosition();
                            AdManager2.logAdClick(feedItem.getClickValue(), VastUtilKt.getClickTrackingUrls(vast), ad, openedFromBriefing);
                            AdManager2.handleAdClick(VideoActivity.this, section, ad, VastUtilKt.getClickThroughUrl(vast));
                        }
                    }
                });
            }

            labelLayout.addRule(RelativeLayout.BELOW, videoView.getId());
            layout.addView(vastLabel, labelLayout);
        }
        // A white-tinted spinner, centered and shown while loading. It is hidden once the player
        // reports a non-zero width and height.
        busyView = new FLBusyView(this);
        int loadingViewSize = getResources().getDimensionPixelSize(DimenRes.video_player_loading_view_size);
        RelativeLayout.LayoutParams busyViewLayout = new RelativeLayout.LayoutParams(loadingViewSize, loadingViewSize);
        busyViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        busyView.getIndeterminateDrawable().setColorFilter(ColorFilters.createColorFilter(Color.WHITE));
        layout.addView(busyView, busyViewLayout);

        // Takes no action while system auto-rotate is off or the requested orientation is already
        // the user setting. A reading within 5 degrees of 0 or 180 counts as upright, for example
        // 178 gives |178-180| = 2, and within 5 of 90 or 270 counts as sideways. When a matching
        // lock flag is set, the first such reading only clears it; if neither flag is set,
        // rotation goes back to the user setting.
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                final boolean autoRotateOn = (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1);

                if (!autoRotateOn || getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER) {
                    return;
                }

                if (Math.abs(orientation) < 5 || Math.abs(orientation - 180) < 5) {
                    if (lockedLandscape) {
                        lockedLandscape = false;
                    } else if (!lockedPortrait) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                } else if (Math.abs(orientation - 90) < 5 || Math.abs(orientation - 270) < 5) {
                    if (lockedPortrait) {
                        lockedPortrait = false;
                    } else if (!lockedLandscape) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                }
            }
        };
        orientationEventListener.enable();
    }

    @Override
    public void onDestroy() {
        if (controls != null && controls.isOrientationMatched()) {
            controls.toggleOrientation();
        }
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        logWatchTime();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        LOG.error("Error playing video ad: %d, %d", what, extra);
        completionPercent = 0;
        dismiss();
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        LOG.debug("VideoActivity onNewIntent");
        setVisible(true);
        unregisterReceivers();
        logWatchTime();
        completionPercent = -1;
        readIntentExtras(intent);
        if (logUsage && feedItem != null) {
            FeedItemUsageLogger.logUsage(feedItem, section, navFrom, null, null);
        }
    }

    @Override
    protected void onPause() {
        LOG.debug("VideoActivity onPause");
        // Audio focus is released at once. The pause waits until the app is idle, and the playback
        // event is only submitted if the video was still playing by then.
        AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        if (controls != null) {
            controls.toggleOrientation();
        }

        FlipboardManager.getInstance().runWhenIdle(new Runnable() {
            @Override
            public void run() {
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    unregisterReceivers();
                }
            }
        });

        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.videoHeight = mp.getVideoHeight();
        this.videoWidth = mp.getVideoWidth();
        this.durationMs = mp.getDuration();
        mp.setOnVideoSizeChangedListener(this);
        mp.setScreenOnWhilePlaying(true);
        if (videoView != null) {
            int orientation = getScreenOrientation();
            videoView.setVideoSize(videoWidth, videoHeight, orientation);
            setVastLabelVisibility(orientation);
            controls.setEnabled(true);
            usageSubmitted = false;
            playStartTime = System.currentTimeMillis();
            atEnd = false;
            videoView.start();
            if (videoHeight > 0 && videoWidth > 0) {
                busyView.setVisibility(View.GONE);
            }
            playbackPrepared = true;
        }
    }

    @Override
    protected void onResume() {
        LOG.debug("VideoActivity onResume");
        super.onResume();
        // Pretend not to get a resume on first creation
        if (!firstResume && !videoStarted) {
            finish();
        }
        firstResume = false;

        if (videoUrl != null) {
            startPlayback(Uri.parse(videoUrl));
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (videoView != null && videoView.getDuration() > 0) {
            resumePosition = videoView.getCurrentPosition();
            videoView.pause();
            outState.putInt("vast_resume_position", resumePosition);
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStart() {
        LOG.debug("VideoActivity onStart");
        super.onStart();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        this.videoHeight = height;
        this.videoWidth = width;

        if (videoHeight > 0 && videoWidth > 0) {
            busyView.setVisibility(View.GONE);
        }

        int orientation = getScreenOrientation();
        videoView.setVideoSize(videoWidth, videoHeight, orientation);
        setVastLabelVisibility(orientation);
    }

    private void readIntentExtras(Intent intent) {
        // Reads all playback state from the intent, whether the activity is new or reused.
        // openedFromBriefing defaults to its current value, so a reused instance keeps it when the
        // extra is absent.
        videoUrl = intent.getStringExtra("video_url");
        videoType = intent.getStringExtra("video_type");
        isPortrait = intent.getBooleanExtra("extra_is_portrait", false);
        resumePosition = intent.getIntExtra("vast_resume_position", -1);
        sectionId = intent.getStringExtra("extra_section_id");

        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing);

        if (sectionId != null) {
            // An unknown section id gets an empty Section that is registered as pending, so
            // lookups and tracking still have a section object.
            section = FlipboardManager.getInstance().getUser().getSection(sectionId);
            if (section == null) {
                section = new Section(sectionId, null, null, null, null, false);
                FlipboardManager.getInstance().getUser().addPendingSection(section);
            }
        }

        // A missing URL ends the screen, but the remaining extras are still read.
        if (videoUrl == null) {
            LOG.error("No URL given");
            finish();
        }

        String feedItemID = intent.getStringExtra("feed_item_id");
        // Without a feed item id, feedItem, vast and ad keep any values from the previous intent.
        if (feedItemID != null && section != null) {
            feedItem = section.findItem(feedItemID);
            feedItem = FeedItemFactory.resolveItem(feedItem);
        }

        if (feedItem != null) {
            vast = feedItem.getVast();
            ad = feedItem.getFlintAd();
        }

        adMetricValues = (AdMetricValues) intent.getSerializableExtra("impressionValues");
        firedImpressions = intent.getBooleanArrayExtra("video_fired_imp");

        // Falls back to five cleared flags when the caller passed none.
        if (firedImpressions == null) {
            firedImpressions = new boolean[5];
        }

        articleUrl = intent.getStringExtra("article_url");
        navFrom = intent.getStringExtra("flipboard_nav_from");
        logUsage = intent.getBooleanExtra("log_usage", false);
    }

    private void startPlayback(Uri videoUri) {
        // The spinner appears only while completion is still unknown, so replaying a finished or
        // failed video does not show it.
        if (completionPercent == -1) {
            busyView.setVisibility(View.VISIBLE);
        }
        try {
            videoView.setVideoURI(videoUri);
            Intent intent = getIntent();
            int seekTo = (intent != null) ? intent.getIntExtra("vast_seek_to", -1) : -1;
            // A saved resume position of 0 or more wins; the caller's "vast_seek_to" is used only
            // when it is above 0.
            if (resumePosition >= 0) {
                videoView.seekTo(resumePosition);
            } else if (seekTo > 0) {
                videoView.seekTo(seekTo);
            }

            if (ad != null && ad.getVendor_verification_scripts() != null) {
                // Any earlier verification session is finished before a new one is created for
                // this ad's vendor scripts.
                if (verificationSession != null) {
                    verificationSession.finishSession();
                }
                verificationSession = VerificationSession.factory.create(getRootView(),
                        this,
                        ad.getVendor_verification_scripts());

                if (vast != null) {
                    videoView.setBufferingUpdateCallback(new VideoPlayerView.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(int percentLoaded) {
                            // Buffering is reported only for VAST items, and only once loading
                            // reaches 100%.
                            if (percentLoaded >= 100 && verificationSession != null) {
                                verificationSession.setBuffered(true);
                            }
                        }
                    });
                }

                verificationSession.start();
            }

            AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                // The listener does nothing, but it is kept in a field so onPause and onCompletion
                // can give up the same focus request.
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        // nothing
                    }
                };
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // Set only when setup ran without an exception; onResume closes the screen on later
            // resumes if it is still false.
            videoStarted = true;
        } catch (Exception e) {
            LOG.errorThrowable(e);
        }
    }

    /**
     * Shows the VAST label only in portrait; landscape and square both remove it from the layout.
     */
    private void setVastLabelVisibility(int orientation) {
        if (vastLabel != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                vastLabel.setVisibility(View.VISIBLE);
            } else {
                vastLabel.setVisibility(View.GONE);
            }
        }
    }
}
