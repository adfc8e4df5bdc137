/*
 * Plays a video inside an activity's video frame, either with a MediaPlayer drawn on a SurfaceView
 * or, when a YouTube video id is given and the activity is a FragmentActivity, with a YouTube
 * player fragment. The activity forwards its lifecycle, focus and rotation calls here. For the
 * MediaPlayer path, onCreate registers the surface callback, surfaceCreated picks a URL, and
 * initVideoPlayer prepares the player. onPrepared then starts, pauses or seeks according to
 * currentVideoState, the state shared by nearly every method. A preroll ad may be played first,
 * with tracking and action buttons, before endPreroll switches to the main video. A polling thread
 * drives the seekbar, the preroll countdown and quartile tracking, and timer events keyed to
 * accumulated play time, while errors lead to retries, a lower resolution or an overlay message.
 */
package com.dorvivik.common.view;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.annotation.TargetApi;
import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvivik.common.R;
import com.dorvivik.common.activities.actionbar.ActionBarActivityDef;
import com.dorvivik.common.activities.ad.AdActivityDef;
import com.dorvivik.common.analytics.Tracker;
import com.dorvivik.common.apex.ApexAdIntervalDelegate;
import com.dorvivik.common.apex.ApexParserPreroll.TrackerType;
import com.dorvivik.common.apex.ApexPrerollAction;
import com.dorvivik.common.network.ImageDownloader;
import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.Utils;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * T must be both an Activity and an ActionBarActivityDef, so rotation handling can set window
 * flags and hide the action bar. One instance serves either backend, and most methods branch on
 * youTubeFrame != null, which is set only when the YouTube frame was found during initialization.
 */
public class VideoWorker<T extends Activity & ActionBarActivityDef> implements OnErrorListener, OnVideoSizeChangedListener,
                                   OnBufferingUpdateListener, OnPreparedListener, OnCompletionListener, 
                                   SeekBar.OnSeekBarChangeListener, OnInfoListener, Callback, OnClickListener, OnInitializedListener, OnFullscreenListener,
                                   PlayerStateChangeListener
{
    /**
     * The log tag is the runtime class object rather than a string, so subclasses log under their
     * own class.
     */
    private final Class<?> TAG = getClass();
    /**
     * Static and weak, so it can name the most recently constructed or resumed worker without
     * keeping that worker reachable. onResume compares against it to tell whether another worker
     * became active in between, which changes how a pending preroll is resumed.
     */
    private static WeakReference<VideoWorker<?>> lastActiveVideoWorker;
    
    private final T activity;
    private final int videoFrameResId;
    private final int[] hideInLandscapeResIds;
    /**
     * Keys are resolutions and values are URLs. SparseArray keeps its keys ascending, and both
     * updateVideoResolution and setupBreakVideo depend on that order. It is null when a single URL
     * or YouTube id was passed in.
     */
    private final SparseArray<String> videoUrlsByResolution;
    private final String contentTitle;
    /**
     * Stays -1 until updateVideoResolution chooses a key. onError compares it with the lowest key
     * to decide whether a lower resolution is left to try.
     */
    private int videoResolution = -1;
    // Resolution that failed to play, so a lower one is picked next
    private int videoResolutionFailed;
    
    /**
     * videoFrame first holds the outer frame given by videoFrameResId, and onCreate replaces it
     * with the inner frame when one exists.
     */
    private ViewGroup videoFrame, prerollActionButtonsPortrait, prerollActionButtonsLandscape, youTubeFrame;
    private YouTubePlayerSupportFragment youTubeFragment;
    private YouTubePlayer youTubePlayer;
    private SurfaceView videoSurface;
    private ImageView previewImage, loadingImage, playBtn, replayBtn;
    private ImageView ctrlBarPlayBtn, ctrlBarPauseBtn;
    private LinearLayout ctrlBarFrame;
    private SurfaceHolder holder;
    private SeekBar ctrlBarSeekBar;
    private MediaPlayer videoPlayer;
    /**
     * videoPath is what setDataSource actually receives: the preroll ad URL set by setupPreroll,
     * or the main videoUrl copied in by setupBreakVideo. trackVideoError may rewrite its extension
     * before a retry.
     */
    private String videoUrl, youTubeVideoId, videoPath = "";
    private TextView overlayText, loadingPercent;
    private TextView ctrlBarTimeText;
    private View[] hideViewsInLandscape;
    private OnVideoStateChangeListener listener;
   
    private Animation ctrlBarFadeAnim;
    private Handler landscapeSeekbarDisplayHandler = new Handler();
    /**
     * Holds the "start/total" timer text that setSeekbarMax builds. It is shown again after
     * completion so the bar reads as reset.
     */
    private String initialAndCompletedVideoDuration = "0:00/0:00";
    private boolean activityPaused, playerPrepared, playerObscured, playerBufferingStarted;
    private boolean videoOrientationLandscape, screenOrientationLandscape;
    /**
     * firstLandscapeCheck makes onResume apply landscape layout once, in case the screen is
     * already landscape on the first resume. landscapeSeekbarVisible mirrors whether the control
     * bar is meant to be shown.
     */
    private boolean firstLandscapeCheck = true, landscapeSeekbarVisible;
    
    /**
     * Passed to Utils.getRecommendedVideoResolution, which sets the ceiling for the resolution
     * chosen in setupBreakVideo.
     */
    private boolean unlimitedCellData;
    /**
     * Last known position in ms. It is updated by buffering callbacks and polling, and onPrepared
     * seeks to it, so a re-prepared player resumes where the old one was.
     */
    private int playerPosition;
    /**
     * Position seen at the previous poll. The difference between it and the current position is
     * added to play time, so seeks and prepares set it to avoid counting jumps.
     */
    private int previousPlayerPosition;
    /**
     * Accumulated ms of playback, counted only from position changes between polls. It is the
     * clock for setVideoPlayTimer events.
     */
    private int videoTotalPlayTime;
    private int seekBarTotal;
    private int videoWidth, videoHeight;
    /**
     * Counts the preroll quartile events already sent, from 0 to 3. onPrepared treats 0 as the
     * sign that this preroll has not yet been started.
     */
    private int prerollQuartileTrackingCalls;
    /**
     * Whole seconds left in the preroll, shown by updatePrerollProgress.
     */
    private int prerollRemaining;
    
    /**
     * Guards setSeekbarMax so the duration is read once per prepare. onPrepared clears it before
     * calling setSeekbarMax again.
     */
    private boolean isSeekbarMaxSet = false;
    /**
     * videoStartTracked makes the start event fire once per playback, and it also stops
     * initVideoPlayer from inserting a preroll. videoErrorTracked limits error tracking to one
     * event per prepare. videoRetryAfterTypeError marks a retry begun by an extension rewrite.
     */
    private boolean videoStartTracked, videoErrorTracked, videoRetryAfterTypeError;
    /**
     * True until the first surfaceCreated finishes. Only that first preparation auto-starts from
     * surfaceCreated, and setupPreroll keeps an existing player before it.
     */
    private boolean firstStart = true;
    private boolean windowInFocus;
    private boolean prerollStarted;
        
    /**
     * Read by onPrepared to decide whether to start playback. pauseVideoImpl clears it so a pause
     * made while preparing is honoured.
     */
    private boolean startAfterPrepared;
    /**
     * Counts errors that happen before any buffering. onBufferingUpdate and setupBreakVideo reset
     * it, and onError compares it with START_RETRY_COUNT.
     */
    private int failedStartCount;
    /**
     * Once set it stays set, so later network-type failures still show the "reported" message.
     */
    private boolean videoPathInvalid;
    private boolean youTubeInitError;
    /**
     * While locked, screenRotated only records the orientation, and setScreenRotationLocked
     * replays it on unlock.
     */
    private boolean screenRotationLocked;
    /**
     * Set when polling sees the position stall. It is cleared when the position moves or when
     * setLoading runs, so the spinner caused by a stall is removed again.
     */
    private boolean frozenDetectedByPlayerPosition;
    /**
     * Set by the preroll action button listener. The first is the elapsedRealtime after which a
     * resumed preroll is dismissed, and the second is the click time it was computed at, where 0
     * means no timer is pending.
     */
    private long dismissPrerollOnResumeAfterTime, dismissPrerollOnResumeCalculationTime;
    
    /**
     * Offsets for the MediaError codes. Each enum code is its base minus a small index, for
     * example MEDIA_ERROR_BASE - 5 gives -1005.
     */
    private static final int HEARTBEAT_ERROR_BASE = -3000;
    private static final int DRM_ERROR_BASE = -2000;
    private static final int MEDIA_ERROR_BASE = -1000;
    private static final int SEEK_BAR_FADE_DELAY = 3000;
    /**
     * Retry limit. The main video gives up when failedStartCount >= 2, so on the second failure
     * before buffering, while the preroll uses > 2 and gives up on the third.
     */
    private static final int START_RETRY_COUNT = 2;
        
    /**
     * Shared by the UI thread, the callback thread and the worker threads in this class. Most
     * branching depends on it.
     */
    private PlayerState currentVideoState = PlayerState.INITIALIZING;
    
    
    /**
     * Typical main flow: INITIALIZING, then VIDEO_PLAYING and VIDEO_PAUSED, then VIDEO_COMPLETE. A
     * preroll moves between PREROLL_PLAYING and PREROLL_PAUSED and returns to INITIALIZING through
     * resetVideoAfterPreroll.
     */
    private enum PlayerState
    {
        INITIALIZING, PREROLL_PLAYING, PREROLL_PAUSED, VIDEO_PLAYING, VIDEO_PAUSED, VIDEO_COMPLETE;
    }
    
    
    /**
     * Callbacks fired to the owner when MediaPlayer playback pauses, starts (never during a
     * preroll) or ends. onDestroy and onError also report onVideoPaused.
     */
    public interface OnVideoStateChangeListener
    {
        void onVideoPaused();
        void onVideoStarted();
        void onVideoEnded();
    }
    
    
    /**
     * Receives the tag given to setVideoPlayTimer when accumulated play time reaches the event's
     * time, or on completion of the video.
     */
    public interface VideoTimerEventListener
    {
        void fireVideoTimerEvent(Object tag);
    }
    
    /**
     * One registered timer event. Events sharing a time form a singly linked list through
     * additionalData.
     */
    private static class VideoTimerEventData
    {
        VideoTimerEventListener listener;
        Object tag;
        VideoTimerEventData additionalData;
    }
    
    
    /**
     * Keyed by absolute play time in ms. Access is guarded by synchronizing on the array itself.
     */
    private SparseArray<VideoTimerEventData> videoTimerEvents;
    
    
    /**
     * Multi-resolution constructor. videoUrl stays unset until setupBreakVideo picks a key in
     * surfaceCreated. windowInFocus starts true so the first onResume is not treated as unfocused.
     */
    public VideoWorker(T activity, SparseArray<String> videoUrlsByResolution, String contentTitle, int videoFrameResId, int[] hideInLandscapeResIds)
    {
        videoTimerEvents = new SparseArray<VideoTimerEventData>();
        videoStartTracked = false;
        
        setAsLastActiveVideoWorker();
        
        this.activity = activity;
        this.contentTitle = contentTitle;
        this.videoFrameResId = videoFrameResId;
        this.hideInLandscapeResIds = hideInLandscapeResIds;
        this.videoUrlsByResolution = videoUrlsByResolution;
        
        windowInFocus = true;
        
    }
    
    
    /**
     * Takes either a YouTube id or a URL, chosen by useYouTubeVideoId. A URL ending in ".flv" is
     * rewritten to ".mp4", so "clip.flv" is played as "clip.mp4".
     */
    public VideoWorker(T activity, String video, String contentTitle, int videoFrameResId, int[] hideInLandscapeResIds, boolean useYouTubeVideoId)
    {
        videoTimerEvents = new SparseArray<VideoTimerEventData>();
        videoStartTracked = false;
        
        setAsLastActiveVideoWorker();
        
        this.activity = activity;
        this.contentTitle = contentTitle;
        this.videoFrameResId = videoFrameResId;
        this.hideInLandscapeResIds = hideInLandscapeResIds;
        
        if (useYouTubeVideoId)
        {
            youTubeVideoId = video;
            Log.i(TAG, "Load YouTube video: " + this.youTubeVideoId);
        }
        else
        {
            videoUrl = video.replace(".flv", ".mp4");
            Log.i(TAG, "Load video: " + this.videoUrl);
        }
        
        videoUrlsByResolution = null;
        windowInFocus = true;
        
    }
    
    
    /**
     * Returns true when this worker replaces another (or none) as the last active one, and false
     * when it already was. onResume inverts the result.
     */
    private boolean setAsLastActiveVideoWorker()
    {
        boolean sameAsPrevious = lastActiveVideoWorker != null && lastActiveVideoWorker.get() == this;
        if (!sameAsPrevious)
        {
            lastActiveVideoWorker = new WeakReference<VideoWorker<?>>(this);
        }
        
        return !sameAsPrevious;
    }
    
    
    public VideoWorker(T activity, String videoUrl, String contentTitle, int videoFrameResId, int[] hideInLandscapeResIds)
    {
        this(activity, videoUrl, contentTitle, videoFrameResId, hideInLandscapeResIds, false);
    }
    
    
    public void setListener(OnVideoStateChangeListener listener)
    {
        this.listener = listener;
    }
    
    
    /**
     * The delay is relative to play time already accumulated. For example, a delay of 5000 with
     * 12000 played stores the event at key 17000. It fires from checkForTimerEvent once play time
     * reaches that key, or from onCompletion if the video ends first.
     */
    public void setVideoPlayTimer(int delay, VideoTimerEventListener eventListener, Object tag)
    {
        int eventTime = delay + videoTotalPlayTime;
        VideoTimerEventData eventData = new VideoTimerEventData();
        eventData.listener = eventListener;
        eventData.tag = tag;
        
        synchronized (videoTimerEvents)
        {
            // An event for a time already taken is attached to the end of the existing entry's
            // additionalData chain and fires after those registered before it.
            VideoTimerEventData previousEventData = videoTimerEvents.get(eventTime);
            if (previousEventData == null)
            {
                videoTimerEvents.put(eventTime, eventData);
            }
            else
            {
                while (previousEventData.additionalData != null)
                {
                    previousEventData = previousEventData.additionalData;
                }
                previousEventData.additionalData = eventData;
            }
        }
    }
    
    
    public void setUnlimitedCellData(boolean unlimited)
    {
        unlimitedCellData = unlimited;
    }
    
    
    /**
     * Must run after the activity's layout is set, since every view is looked up here. Preroll
     * button containers are looked up in the outer frame before videoFrame may be replaced by the
     * inner frame. MediaPlayer setup happens only when the surface is visible, and
     * initializeYouTubePlayer hides it when the YouTube frame is found.
     */
    public void onCreate()
    {
        videoFrame = (ViewGroup)activity.findViewById(videoFrameResId);
        prerollActionButtonsPortrait = (ViewGroup)videoFrame.findViewById(R.id.video_preroll_buttons_portrait);
        prerollActionButtonsLandscape = (ViewGroup)videoFrame.findViewById(R.id.video_preroll_buttons_landscape);
        
        ViewGroup innerVideoFrame = (ViewGroup)videoFrame.findViewById(R.id.video_inner_frame);
        if (innerVideoFrame != null)
        {
            videoFrame = innerVideoFrame;
        }
        
        videoSurface = (SurfaceView)videoFrame.findViewById(R.id.video_surface);
        overlayText = (TextView)videoFrame.findViewById(R.id.video_text_overlay);
        previewImage = (ImageView)videoFrame.findViewById(R.id.video_preview_image);
        loadingImage = (ImageView)videoFrame.findViewById(R.id.video_loading_image);
        loadingPercent = (TextView)videoFrame.findViewById(R.id.video_loading_percent);
        
        playBtn = (ImageView)videoFrame.findViewById(R.id.video_button_play);
        replayBtn = (ImageView)videoFrame.findViewById(R.id.video_button_replay);
        ctrlBarFrame = (LinearLayout)videoFrame.findViewById(R.id.video_ctrl_frame);
        ctrlBarPauseBtn = (ImageView)ctrlBarFrame.findViewById(R.id.video_ctrl_pause_btn);
        ctrlBarPlayBtn = (ImageView)ctrlBarFrame.findViewById(R.id.video_ctrl_play_btn);
        ctrlBarSeekBar = (SeekBar)ctrlBarFrame.findViewById(R.id.video_ctrl_seekbar);
        ctrlBarTimeText = (TextView)ctrlBarFrame.findViewById(R.id.video_ctrl_timer);
        
        // Entries stay null for ids that are not found. The rotation loops skip those nulls.
        hideViewsInLandscape = new View[hideInLandscapeResIds.length];
        for (int i = hideInLandscapeResIds.length - 1; i >= 0; i--)
        {
            hideViewsInLandscape[i] = activity.findViewById(hideInLandscapeResIds[i]);
        }
        
        // The fade animation only changes opacity, so its end listener hides the frame for real.
        ctrlBarFadeAnim = AnimationUtils.loadAnimation(activity, R.anim.video_ctrl_fadeout);
        ctrlBarFadeAnim.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation)
            {
                
            }
            
            
            public void onAnimationRepeat(Animation animation)
            {
                
            }
            
            
            public void onAnimationEnd(Animation animation)
            {
                ctrlBarFrame.setVisibility(View.GONE);
            }
        });
        
        if (youTubeVideoId != null && youTubeVideoId.length() > 0 && activity instanceof FragmentActivity)
        {
            initializeYouTubePlayer();
        }
        
        ctrlBarFrame.setVisibility(View.GONE);
        
        if (videoSurface.getVisibility() == View.VISIBLE)
        {
            ctrlBarPauseBtn.setOnClickListener(this);
            ctrlBarPlayBtn.setOnClickListener(this);
            videoSurface.setOnClickListener(this);
            replayBtn.setOnClickListener(this);
            // Shows the spinner at once. initVideoSurface then waits for surfaceCreated, which
            // starts preparation on its own thread.
            setLoading(true);
            
            initVideoSurface();
        }
    }
    
    
    /**
     * Registering this worker as holder callback is what leads to surfaceCreated and
     * surfaceDestroyed. A player that already exists is rebound to the holder.
     */
    private void initVideoSurface()
    {
        holder = videoSurface.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        if (videoPlayer != null)
        {
            videoPlayer.setDisplay(holder);
        }
    }
    
    
    /**
     * The buffered-percent text is blanked only when the percent view was hidden before, so a
     * percent already on screen stays until updated. Every call also clears the freeze flag.
     */
    private void setLoading(boolean loading)
    {
        AnimationImageView.showAnimation(loadingImage, loading);
        
        frozenDetectedByPlayerPosition = false;
        
        if (loadingPercent != null)
        {
            if (loading)
            {
                if (loadingPercent.getVisibility() != VISIBLE)
                {
                    loadingPercent.setText("");
                }
                loadingPercent.setVisibility(VISIBLE);
            }
            else
            {
                loadingPercent.setVisibility(GONE);
            }
        }
    }
    
    
    /**
     * Can run again after a failure, from onResume or a click. The fragment is created and
     * committed only once, later calls reuse it. It hides every MediaPlayer view and starts
     * asynchronous initialization, which reports to onInitializationSuccess or
     * onInitializationFailure.
     */
    private void initializeYouTubePlayer()
    {
        youTubeInitError = false;
        String developerKey = activity.getString(R.string.youtube_developer_key);
        if (developerKey == null || developerKey.length() == 0)
        {
            Log.e(TAG, "No YouTube developer key specified, even though a YouTubePlayerSupportFragment was found");
            return;
        }
        
        youTubeFrame = (ViewGroup)videoFrame.findViewById(R.id.youtube_frame);
        if (youTubeFrame != null)
        {
            if (youTubeFragment == null)
            {
                youTubeFragment = new YouTubePlayerSupportFragment();
                ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction().replace(R.id.youtube_frame, youTubeFragment).commit();
            }
            
            playBtn.setVisibility(View.GONE);
            overlayText.setVisibility(View.GONE);
            youTubeFrame.setVisibility(View.VISIBLE);
            
            videoSurface.setVisibility(View.GONE);
            previewImage.setVisibility(View.GONE);
            loadingImage.setVisibility(View.GONE);
            loadingPercent.setVisibility(View.GONE);
            videoFrame.setOnClickListener(null);
            
            youTubeFragment.initialize(developerKey, this);
        }
    }
    
    
    /**
     * onResume leaves activityPaused true while the window lacks focus. When focus arrives later,
     * this completes the deferred resume.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus != windowInFocus)
        {
            Log.i(TAG, "Window focus changed: " + hasFocus);
            
            windowInFocus = hasFocus;
            if (activityPaused && hasFocus)
            {
                onResume();
            }      
           
        }
    }
    
    
    /**
     * Paused state follows window focus, so a resume without focus keeps playback suppressed until
     * onWindowFocusChanged calls back. Most of the method deals with a preroll that was in
     * progress when the activity paused.
     */
    public void onResume()
    {
        activityPaused = !windowInFocus;
        
        boolean wasLastActiveVideoWorker = !setAsLastActiveVideoWorker();
        
        if (youTubeInitError)
        {
            initializeYouTubePlayer();
        }
        
        if (firstLandscapeCheck)
        {
            firstLandscapeCheck = false;
            if (Utils.isLandscape(activity))
            {
                screenRotated(true);
            }
        }
        
        // Forgets the failed resolution, so each resume may try the full recommended resolution
        // again.
        videoResolutionFailed = 0;
        
        if (windowInFocus && (currentVideoState == PlayerState.PREROLL_PLAYING || currentVideoState == PlayerState.PREROLL_PAUSED)) 
        {
            // Same worker as before the pause: the preroll player may still exist, so it is either
            // dismissed, resumed, or skipped in favour of the main video.
            if (wasLastActiveVideoWorker)
            {
                // The dismiss time comes from an action button tap. Coming back after it ends the
                // preroll and autostarts the main video, while coming back earlier resumes the ad.
                if (dismissPrerollOnResumeCalculationTime != 0 && SystemClock.elapsedRealtime() > dismissPrerollOnResumeAfterTime)
                {
                    endPreroll(false);
                }
                else if (ApexAdIntervalDelegate.checkForPreroll(activity, false))
                {
                    startAfterPrepared = true;
                    startOrResumeVideo();
                }
                else
                {
                    Log.i(TAG, "Dismiss preroll after processed already");
                    resetVideoAfterPreroll(false);
                }
            }
            else
            {
                // Another worker was active in between, so the preroll is set up again if an ad is
                // downloaded. Otherwise an ad is requested and the main video takes over, and
                // either way the player is prepared again on its own thread with autostart.
                if (ApexAdIntervalDelegate.checkForPreroll(activity, false))
                {
                    if (Utils.mPrerollDelegate.hasDownloadedAd())
                    {
                        setupPreroll();
                    }
                    else
                    {
                        Log.i(TAG, "Preroll not loaded yet");
                        Utils.mPrerollDelegate.requestApexAdView();
                        resetVideoAfterPreroll(false);
                    }
                    initVideoPlayerAsync(true);
                }
                else
                {
                    Log.i(TAG, "Dismiss preroll after processed already");
                    resetVideoAfterPreroll(false);
                }
            }
            
            // The dismiss timer applies to a single resume, so it is cleared whatever branch ran.
            dismissPrerollOnResumeCalculationTime = 0;
            dismissPrerollOnResumeAfterTime = 0;
        }
    }
    
    
    /**
     * The YouTube player handles its own lifecycle, so only MediaPlayer playback is paused here.
     */
    public void onPause()
    {
        activityPaused = true;
        if (youTubeFrame == null)
        {
            pauseVideoImpl();
        }
    }
    
    
    /**
     * Pauses only a playing state. If the player is still preparing, clearing startAfterPrepared
     * makes onPrepared leave it paused. Progress polling stops in every case.
     */
    private void pauseVideoImpl()
    {
        if (currentVideoState == PlayerState.VIDEO_PLAYING || currentVideoState == PlayerState.PREROLL_PLAYING)
        {
            if (videoPlayer == null || !playerPrepared)
            {
                this.startAfterPrepared = false;
            }
            else
            {
                setLoading(false);
                
                if (currentVideoState == PlayerState.VIDEO_PLAYING)
                {
                    currentVideoState = PlayerState.VIDEO_PAUSED;
                }
                else // PREROLL_PLAYING
                {
                    // A pause within 2500 ms of an action button tap keeps the dismiss timer, and
                    // a later pause discards it. For example, a tap at T followed by a pause at
                    // T+3000 clears it.
                    if (dismissPrerollOnResumeCalculationTime != 0
                            && SystemClock.elapsedRealtime() - dismissPrerollOnResumeCalculationTime > MAX_DELAY_BEFORE_PREROLL_ACTION)
                    {
                        dismissPrerollOnResumeCalculationTime = 0;
                        dismissPrerollOnResumeAfterTime = 0;
                        Log.i(TAG, "Reset preroll resume timer after expired");
                    }
                    currentVideoState = PlayerState.PREROLL_PAUSED;
                }
                
                if (videoPlayer.isPlaying())
                {
                    // The pause runs on its own thread and rechecks isPlaying and playerPrepared
                    // there, inside the try, since the field may have been reset, released or
                    // replaced by then.
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                if (videoPlayer.isPlaying() && playerPrepared)
                                {
                                    videoPlayer.pause();
                                    if (listener != null)
                                    {
                                        listener.onVideoPaused();
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                Log.w(TAG, "Error pausing video");
                            }
                        }
                    }, "PauseVideo").start();
                }
                
                // Shows the play button in portrait or the control bar in landscape, for the new
                // paused state.
                displayVideoControlsFromRotation();
            }
        }
        else
        {
            this.startAfterPrepared = false;
        }
        
        stopProgressTracking();
    }
    
    
    /**
     * The MediaPlayer is stopped and released on a background thread. A preroll keeps its state
     * rather than being reset to INITIALIZING. The listener is told playback paused even if
     * nothing was playing.
     */
    public void onDestroy()
    {
        if (youTubeFrame != null)
        {
            if (youTubePlayer != null)
            {
                youTubePlayer.release();
            }
        }
        else
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    if ((currentVideoState == PlayerState.VIDEO_PLAYING || currentVideoState == PlayerState.PREROLL_PLAYING) && videoPlayer != null && playerPrepared)
                    {
                        if (videoPlayer.isPlaying())
                        {
                            videoPlayer.stop();
                        }
                        if (currentVideoState != PlayerState.PREROLL_PLAYING)
                        {
                            currentVideoState = PlayerState.INITIALIZING;
                        }
                    }
                    
                    if (listener != null)
                    {
                        listener.onVideoPaused();
                    }
                    
                    releaseMediaPlayer();
                    stopProgressTracking();
                }
            }, "DestroyVideo").start();
            
            setPreviewImageVisible(false);
        }
    }
    
    
    /**
     * Resets the player captured at call time, on a background thread. playerPrepared is cleared
     * only if that player is still the current one, so a player created in between keeps its flag.
     */
    public void finish()
    {
        if (youTubeFrame == null)
        {
            final MediaPlayer videoPlayer = this.videoPlayer;
            if (videoPlayer != null)
            {
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            videoPlayer.reset();
                        }
                        catch (IllegalStateException e)
                        {
                            Log.e(TAG, "Unexpected exception", e);
                        }
                        if (videoPlayer == VideoWorker.this.videoPlayer)
                        {
                            playerPrepared = false;
                        }
                    }
                }, "FinishVideo").start();
            }
        }
    }
    
    
    /**
     * While YouTube initialization has failed, any click, including on the frame and play button
     * that onInitializationFailure wires up, retries initialization instead.
     */
    public void onClick(View v)
    {
        if (youTubeInitError)
        {
            initializeYouTubePlayer();
            return;
        }
        
        int id = v.getId();
        if (id == R.id.video_ctrl_pause_btn || id == R.id.video_ctrl_play_btn)
        {
            clickControlBarPlayPause();
        }
        else if (id == R.id.video_surface || id == R.id.video_button_replay)
        {
            onClickVideo();
        }
    }
    
    
    /**
     * Ignored while initializing, for YouTube, and during a preroll. In landscape a tap shows the
     * control bar. In portrait it toggles pause and resume, or restarts a completed video from 0.
     */
    private void onClickVideo()
    {
        if (currentVideoState == PlayerState.INITIALIZING || youTubeFrame != null)
        {
            return;
        }
        
        if (currentVideoState == PlayerState.PREROLL_PLAYING || currentVideoState == PlayerState.PREROLL_PAUSED)
        {
            // TODO: start button listener
            // TODO: Non portrait
            return;
        }
        
        // runOnUiThread runs at once when called on the UI thread, as clicks are, so
        // hidePlayerControls clears landscapeSeekbarVisible before the check below and the earlier
        // value has to be read first.
        boolean seekbarVisible = landscapeSeekbarVisible;
        hidePlayerControls();
        
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                overlayText.setVisibility(View.GONE);
            }
        });
        
        if (Utils.isLandscape(activity))
        {
            if (currentVideoState != PlayerState.VIDEO_PLAYING && currentVideoState != PlayerState.VIDEO_PAUSED)
            {
                setLandscapeSeekbarVisible(true);
            }
            else
            {
                startProgressTracking();
                // If the bar was already showing, the tap just hides it; otherwise it is shown and
                // faded out after SEEK_BAR_FADE_DELAY.
                if (!seekbarVisible)
                {
                    showThenFadeOutSeekbar();
                }
            }
        }
        
        else
        {
            if (currentVideoState == PlayerState.VIDEO_PLAYING)
            {
                Log.d(TAG, "Showing PORTRAIT PAUSING VIDEO");
                pauseVideo();
            }
            else if (currentVideoState == PlayerState.VIDEO_PAUSED)
            {
                Log.d(TAG, "Showing PORTRAIT RESUMING VIDEO");
                startOrResumeVideo();
            }
            else if (currentVideoState == PlayerState.VIDEO_COMPLETE)
            {
                Log.d(TAG, "Showing PORTRAIT RESTARTING VIDEO");
                playerPosition = 0;
                initVideoPlayer(true);
            }
        }
        
    }
    
    
    /**
     * Flags start at 9, and 4 is added when unlocked, giving 13, the same value
     * onInitializationSuccess adds. Unlocking also applies any rotation that was recorded while
     * locked.
     */
    public void setScreenRotationLocked(boolean locked)
    {
        screenRotationLocked = locked;
        if (youTubePlayer != null)
        {
            int flags = 9;
            if (!locked)
            {
                flags |= 4;
            }
            youTubePlayer.setFullscreenControlFlags(flags);
        }
        
        if (!locked && screenOrientationLandscape != videoOrientationLandscape)
        {
            screenRotated(screenOrientationLandscape);
        }
    }
    
    
    /**
     * The screen orientation is always recorded, but layout changes only when not locked. A
     * preroll moves its buttons, while other states toggle banner behaviour. Landscape goes
     * fullscreen without action bar or navigation, and portrait restores both.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void screenRotated(boolean isLandscape)
    {
        Log.i(TAG, "onConfigChanged: " + isLandscape);
        
        screenOrientationLandscape = isLandscape;
        if (!screenRotationLocked)
        {
            videoOrientationLandscape = isLandscape;
            
            if (currentVideoState == PlayerState.PREROLL_PLAYING || currentVideoState == PlayerState.PREROLL_PAUSED)
            {
                updatePrerollOrientation(isLandscape);
            }
            else if (activity instanceof AdActivityDef)
            {
                AdActivityDef adActivity = (AdActivityDef)activity;
                adActivity.setBannerAutoShowEnabled(!isLandscape);
                
                if (isLandscape)
                {
                    adActivity.pauseBannerRefresh();
                }
                else
                {
                    adActivity.resumeBannerRefresh();
                }
            }
            
            if (isLandscape)
            {
                Log.i(TAG, "onConfigChanged: Setting orientation to landscape");
                
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
                activity.setActionBarVisible(false);
                
                displayVideoControlsFromRotation();
                
                // Only effective in landscape with a prepared main video, so the first rotation to
                // landscape fills in the seekbar duration.
                setSeekbarMax();
                for (View v : hideViewsInLandscape)
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                Log.i(TAG, "onConfigChanged: Setting orientation to portrait");
                
                activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    activity.getWindow().getDecorView().setSystemUiVisibility(0);
                }
                activity.setActionBarVisible(true);
                
                displayVideoControlsFromRotation();
                for (View v : hideViewsInLandscape)
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
            
            // Resizes now and again from a task posted to the main looper, which reads the
            // orientation from the activity anew, so the second pass uses whatever orientation the
            // activity reports by then.
            updateVideoSize(isLandscape);
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                public void run()
                {
                    updateVideoSize(Utils.isLandscape(activity));
                }
            });
        }
    }
    
    
    /**
     * Changes videoUrl only when several resolutions are known; for single-URL workers it just
     * logs. Resolutions are compared with the smaller screen side, so a 720x1280 screen counts as
     * 720.
     */
    private void updateVideoResolution(int maxResolution)
    {
        if (videoUrlsByResolution != null)
        {
            int[] activitySize = Utils.getActivitySize(activity);
            int screenResolution = Math.min(activitySize[0], activitySize[1]);
            int count = videoUrlsByResolution.size();
            
            // On API 8 and below the smallest key wins whatever the screen or ceiling. With
            // ascending keys the first key is taken and nothing later is smaller.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
            {
                videoResolution = 0;
                
                for (int i = 0; i < count; i++)
                {
                    int urlResolution = videoUrlsByResolution.keyAt(i);
                    
                    if (urlResolution < videoResolution || i == 0)
                    {
                        videoResolution = urlResolution;
                    }
                }
            }
            else
            {
                // Among keys up to maxResolution (the first key always qualifies), keep the
                // highest one below the screen size and the lowest one at or above it. Example:
                // keys 360, 480, 720, 1080, screen 720 and max 1080 give 480 below and 720 above.
                // API 11+ picks 720, API 9–10 picks 480, or the one above when none is below.
                int closestBelowScreenResolution = -1, closestAboveScreenResolution = -1;
                
                for (int i = 0; i < count; i++)
                {
                    int urlResolution = videoUrlsByResolution.keyAt(i);
                    
                    if (urlResolution <= maxResolution || i == 0)
                    {
                        if (urlResolution < screenResolution)
                        {
                            if (closestBelowScreenResolution < 0 || urlResolution > closestBelowScreenResolution)
                            {
                                closestBelowScreenResolution = urlResolution;
                            }
                        }
                        else
                        {
                            if (closestAboveScreenResolution < 0 || urlResolution < closestAboveScreenResolution)
                            {
                                closestAboveScreenResolution = urlResolution;
                            }
                        }
                    }
                }
                
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB || closestBelowScreenResolution < 0) && closestAboveScreenResolution >= 0)
                {
                    videoResolution = closestAboveScreenResolution;
                }
                else
                {
                    videoResolution = closestBelowScreenResolution;
                }
            }
            // When the map has entries, the first key always lands in one of the two groups, so
            // the chosen key is present in the map.
            videoUrl = videoUrlsByResolution.get(videoResolution).replace(".flv", ".mp4");
        }
        
        Log.i(TAG, "Update video url for resolution=" + maxResolution + ": " + videoUrl);
    }
    
    
    /**
     * Sizes the frame and the surface or YouTube frame from the activity size. Until the video
     * size is known, only the frame height is set. Example: a 640x360 video on a 720x1280 portrait
     * screen gets height 396 and width 704, and on 1280x720 landscape it gets 1280x720.
     */
    private void updateVideoSize(boolean landscape)
    {
        Log.i(TAG, "updateVideoSize(" + landscape + ", " + videoWidth + "x" + videoHeight + ")");
        // Before onVideoSizeChanged reports a size, the frame fills the parent in landscape and
        // wraps its content in portrait.
        if ((videoWidth <= 0 || videoHeight <= 0) && videoSurface.getVisibility() == VISIBLE)
        {
            ViewGroup.LayoutParams params = videoFrame.getLayoutParams();
            params.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            videoFrame.setLayoutParams(params);
            return;
        }
        
        int[] activitySize = Utils.getActivitySize(activity);
        int width = activitySize[0], height = activitySize[1];
        
        if (youTubeFrame != null)
        {
            videoWidth = width;
            // Derived from the activity height. For example, height 1280 gives (11520 + 15) / 16 =
            // 720, which becomes the source height used for scaling below.
            videoHeight = (((height * 9) + 15) / 16); // Force YouTube frame size to be 16:9
        }
        
        // This local shadows the field. this.videoWidth is the source width, and the local is the
        // width to display.
        int videoWidth;
        if (landscape)
        {
            videoWidth = width;
            height = activitySize[1];
        }
        else
        {
            // Portrait height is rounded to a multiple of 9. For example, 1280 / 28.8 is about
            // 44.4, which rounds to 44, giving 396.
            height = Math.round(height / 28.8f) * 9;
            videoWidth = width;
        }
        
        if (height > 0)
        {
            // Scales the source width by the height ratio. If the result is wider than the screen,
            // both sides are scaled down to fit the width: a 1000x360 source at height 396 would
            // give 1100, which is then capped at 720 with the height scaled to 259.
            float ratio = height / (float)videoHeight;
            videoWidth = (int)(this.videoWidth * ratio);
            if (videoWidth > width)
            {
                ratio = width / (float)videoWidth;
                videoWidth = width;
                height = (int)(height * ratio);
            }
        }
        
        ViewGroup.LayoutParams frameParams = videoFrame.getLayoutParams();
        frameParams.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : height;
        videoFrame.setLayoutParams(frameParams);
        
        FrameLayout.LayoutParams replayparams = new FrameLayout.LayoutParams(videoWidth, height);
        replayparams.gravity = Gravity.CENTER;
        // The YouTube frame always takes the full width, and also the full height in landscape.
        // The surface keeps the computed centred size.
        if (youTubeFrame != null)
        {
            replayparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            if (landscape)
            {
                replayparams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            
            youTubeFrame.setLayoutParams(replayparams);
            youTubeFrame.postInvalidate();
        }
        else
        {
            videoSurface.setLayoutParams(replayparams);
            videoSurface.postInvalidate();
        }
    }
    
    
    /**
     * Ignored for YouTube videos. A DownloadedImageView loads the image itself; any other
     * ImageView goes through ImageDownloader.
     */
    public void setPreviewImage(String src)
    {
        if (youTubeVideoId == null || youTubeVideoId.length() == 0)
        {
            if (previewImage instanceof DownloadedImageView)
            {
                ((DownloadedImageView)previewImage).download(src);
            }
            else
            {
                ImageDownloader.download(src, previewImage);
            }
        }
    }
    
    
    private void setPreviewImageVisible(boolean visible)
    {
        if (youTubeVideoId == null || youTubeVideoId.length() == 0)
        {
            previewImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    
    /**
     * Every MediaPlayer callback is routed to this worker. The callbacks check that the player is
     * still the current one, so events from a replaced player are dropped.
     */
    private MediaPlayer newMediaPlayer()
    {
        MediaPlayer player = new MediaPlayer();
        player.setDisplay(holder);
        player.setOnBufferingUpdateListener(this);
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        
        return player;
    }
    
    
    /**
     * Runs initVideoPlayer on a new thread, so retries from callbacks do not block the caller
     * while the player is reset and set up.
     */
    private void initVideoPlayerAsync(final boolean startAfterPrepared)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                initVideoPlayer(startAfterPrepared);
            }
        }, "VideoInit").start();
    }
    
    
    /**
     * Prepares a player for videoPath and calls prepareAsync, whose result arrives in onPrepared.
     * It may first switch to a preroll. Nothing happens while the surface is invalid (API 14+) or
     * the activity is paused. Any failure resets the player and leaves it unprepared.
     */
    private void initVideoPlayer(boolean startAfterPrepared)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !holder.getSurface().isValid())
        {
            Log.i(TAG, "Invalid surface, suppressed initialize video");
            return;
        }
        else if (activityPaused)
        {
            return;
        }
        
        Log.i(TAG, "initVideoPlayer(" + videoStartTracked + ", " + startAfterPrepared + ", " + currentVideoState + ")");
        
        // A preroll is inserted only before the main video's start has been tracked. Once the ad
        // is downloaded, setupPreroll points videoPath at it, so the code below prepares the ad
        // instead.
        if (Utils.mPrerollDelegate != null && currentVideoState != PlayerState.PREROLL_PLAYING && currentVideoState != PlayerState.PREROLL_PAUSED
                && !videoStartTracked && ApexAdIntervalDelegate.checkForPreroll(activity, false))
        {
            if (Utils.mPrerollDelegate.hasDownloadedAd())
            {
                hidePlayerControls();
                setupPreroll();
            }
            else
            {
                Log.i(TAG, "Preroll not loaded yet");
                Utils.mPrerollDelegate.requestApexAdView();
            }
        }
        
        // A preroll always plays once prepared, whatever the caller asked for.
        startAfterPrepared |= currentVideoState == PlayerState.PREROLL_PLAYING || currentVideoState == PlayerState.PREROLL_PAUSED;
        if (startAfterPrepared)
        {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    setPreviewImageVisible(false);
                    setLoading(true);
                }
            });
        }
        
        // Moving to INITIALIZING makes clicks and control updates ignore the player until
        // onPrepared sets a real state.
        if (currentVideoState != PlayerState.PREROLL_PLAYING && currentVideoState != PlayerState.PREROLL_PAUSED)
        {
            currentVideoState = PlayerState.INITIALIZING;
        }
        
        try
        {
            ctrlBarSeekBar.setOnSeekBarChangeListener(this);
            if (videoPlayer != null)
            {
                try
                {
                    // Reusing the player keeps its listeners. If reset fails, a fresh player is
                    // built instead.
                    videoPlayer.reset();
                }
                catch (Exception e)
                {
                    videoPlayer = newMediaPlayer();
                }
            }
            else
            {
                videoPlayer = newMediaPlayer();
            }
            // Clearing these flags makes onPrepared, buffering and error handling treat what
            // follows as a new attempt: one error event is tracked per prepare, and pre-buffer
            // failures count toward START_RETRY_COUNT.
            playerPrepared = false;
            playerBufferingStarted = false;
            videoErrorTracked = false;
            
            // Holds the same monitor as the progress-thread methods and clickControlBarPlayPause.
            // startAfterPrepared is written before prepareAsync, so onPrepared sees the value for
            // this attempt.
            synchronized (this)
            {
                try
                {
                    videoPlayer.setDataSource(videoPath);
                }
                catch (IllegalStateException e)
                {
                    videoPlayer.reset();
                    videoPlayer.setDataSource(videoPath);
                    Log.w(TAG, e.getMessage());
                }
                videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                this.startAfterPrepared = startAfterPrepared;
                videoPlayer.prepareAsync();
                if (!Utils.isLandscape(activity))
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            updateVideoSize(false);
                        }
                    });
                }
            }
            videoPlayer.setScreenOnWhilePlaying(true);
        }
        catch (Exception e)
        {
            Log.e(TAG, "error: " + e.getMessage(), e);
            
            if (videoPlayer != null)
            {
                try
                {
                    videoPlayer.reset();
                }
                catch (Exception ignore)
                {}
            }
            playerPrepared = false;
        }
        
    }
    
    
    /**
     * Unprepared: prepares with autostart. Obscured: does nothing. Otherwise starts the player and
     * polling, and keeps a preroll in preroll state. Only the main video is tracked, reported to
     * the listener and has its overlay hidden.
     */
    private void startOrResumeVideo()
    {
        Log.i(TAG, "Start or resume video (" + (videoPlayer != null) + ", " + playerPrepared + ", " + playerObscured + ")");
        
        if (videoPlayer == null || !playerPrepared)
        {
            initVideoPlayer(true);
        }
        else if (!playerObscured)
        {
            final boolean isPrerolling = currentVideoState == PlayerState.PREROLL_PLAYING || currentVideoState == PlayerState.PREROLL_PAUSED;
            videoPlayer.start();
            startProgressTracking();
            
            if (isPrerolling)
            {
                currentVideoState = PlayerState.PREROLL_PLAYING;
            }
            else
            {
                currentVideoState = PlayerState.VIDEO_PLAYING;
                trackVideoStart(false);
            }
            
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    setPreviewImageVisible(false);
                    if (!isPrerolling)
                    {
                        if (listener != null)
                        {
                            listener.onVideoStarted();
                        }
                        overlayText.setVisibility(View.GONE);
                    }
                }
            });
        }        
    }
    
    /**
     * At most one progress thread is recorded at a time. The thread clears the field itself when
     * its loop ends.
     */
    private void startProgressTracking()
    {
        synchronized (this)
        {
            if (progressThread == null)
            {
                progressThread = new Thread(updateProgressWorker);
                progressThread.start();
            }
        }
    }
    
    
    /**
     * Interrupting only cuts short the thread's current sleep, since the loop catches it. The loop
     * itself ends when its state condition fails.
     */
    private void stopProgressTracking()
    {
        synchronized (this)
        {
            if (progressThread != null)
            {
                progressThread.interrupt();
                progressThread = null;
            }
        }
    }
    
    
    /**
     * Keys are ascending, so index 0 is the earliest due event. Each pass fires one key's whole
     * chain in registration order and removes it. For example, keys 5000 and 17000 with 18000
     * played fire both, in that order. removeAt exists from API 11, and older versions remove by
     * key.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void checkForTimerEvent()
    {
        while (videoTimerEvents.size() > 0 && videoTotalPlayTime >= videoTimerEvents.keyAt(0))
        {
            synchronized (videoTimerEvents)
            {
                // Size is checked again under the lock, since the outer check runs before the lock
                // is taken.
                if (videoTimerEvents.size() > 0)
                {
                    VideoTimerEventData eventData = videoTimerEvents.valueAt(0);
                    do
                    {
                        try
                        {
                            eventData.listener.fireVideoTimerEvent(eventData.tag);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Exception thrown by timer event handler", e);
                        }
                        eventData = eventData.additionalData;
                    }
                    while (eventData != null);
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {
                        videoTimerEvents.removeAt(0);
                    }
                    else
                    {
                        videoTimerEvents.remove(videoTimerEvents.keyAt(0));
                    }
                }
            }
        }
    }
    
    
    /**
     * Formats as MM:SS, with hours dropped by the modulo. For example, 3725000 ms is 3725 s,
     * giving "02:05", and any value under 1000 ms gives "00:00".
     */
    private String formatTime(int milliseconds)
    {
        String timeStr;
        if (milliseconds == 0)
        {
            timeStr = "00:00";
        }
        else
        {
            long time = milliseconds / 1000;
            final String format = "%02d";
            String seconds = String.format(format, time % 60);
            String minutes = String.format(format, time % 3600 / 60);
            timeStr = minutes + ":" + seconds;
        }
        return timeStr;
    }
    
    
    /**
     * Redraws the overlay controls for the current orientation and state. Nothing is shown while
     * initializing, for YouTube, or during a preroll. In landscape a playing, prepared video gets
     * a fading bar. In portrait only paused and completed states show a button.
     */
    private void displayVideoControlsFromRotation()
    {
        if (currentVideoState == PlayerState.INITIALIZING || youTubeFrame != null)
        {
            return;
        }
        
        if (currentVideoState == PlayerState.PREROLL_PLAYING || currentVideoState == PlayerState.PREROLL_PAUSED)
        {
            return;
        }
        
        hidePlayerControls();
        
        if (Utils.isLandscape(activity))
        {
            if (currentVideoState != PlayerState.VIDEO_PLAYING && currentVideoState != PlayerState.VIDEO_PAUSED)
            {
                resizeVideoThumbnailImage(true);
                setLandscapeSeekbarVisible(true);
            }
            else if (playerPrepared)
            {
                showThenFadeOutSeekbar();
            }
            else
            {
                setLandscapeSeekbarVisible(true);
            }
        }
        else
        {
            if (currentVideoState == PlayerState.VIDEO_PAUSED)
            {
                playBtn.setVisibility(View.VISIBLE);
            }
            else if (currentVideoState == PlayerState.VIDEO_COMPLETE)
            {
                resizeVideoThumbnailImage(false);
                replayBtn.setVisibility(View.VISIBLE);
            }
        }
    }
    
    
    /**
     * Acts only on a change. Becoming obscured pauses playback. Becoming visible again resumes
     * only a paused preroll; a paused main video waits for the user.
     */
    public void setPlayerObscured(boolean obscured)
    {
        if (obscured != playerObscured)
        {
            playerObscured = obscured;
            if (obscured)
            {
                pauseVideo();
            }
            else if (currentVideoState == PlayerState.PREROLL_PAUSED)
            {
                startOrResumeVideo();
            }
        }
    }
    
    
    /**
     * YouTube pauses through its player, if initialized; otherwise the MediaPlayer path is used.
     */
    public void pauseVideo()
    {
        if (youTubeFrame != null)
        {
            if (youTubePlayer != null)
            {
            		youTubePlayer.pause();
            }
        }
        else
        {
            pauseVideoImpl();
        }
    }
    
    
    /**
     * Control bar play/pause. Playing pauses and swaps the buttons. Completed restarts from 0 with
     * a new prepare. Any other state starts or resumes playback and shows the fading bar.
     */
    private void clickControlBarPlayPause()
    {
        synchronized (this)
        {
            if (currentVideoState == PlayerState.VIDEO_PLAYING)
            {
                ctrlBarPlayBtn.setVisibility(View.VISIBLE);
                ctrlBarPauseBtn.setVisibility(View.GONE);
                pauseVideo();
            }
            else if (currentVideoState == PlayerState.VIDEO_COMPLETE)
            {
                hidePlayerControls();
                overlayText.setVisibility(View.GONE);
                showThenFadeOutSeekbar();
                ctrlBarPauseBtn.setVisibility(View.VISIBLE);
                ctrlBarPlayBtn.setVisibility(View.GONE);
                playerPosition = 0;
                initVideoPlayer(true);
            }
            else
            {
                startOrResumeVideo();
                hidePlayerControls();
                overlayText.setVisibility(View.GONE);
                startProgressTracking();
                showThenFadeOutSeekbar();
            }
        }
    }
    
    
    /**
     * Switches to the preroll: it sets the preroll state first, so later checks in initVideoPlayer
     * treat the player as an ad. It builds action buttons on the UI thread, points videoPath at
     * the ad URL and resets tracking counters. It does not prepare the player itself.
     */
    private void setupPreroll()
    {
        Log.i(TAG, "Prepare preroll");
               
        currentVideoState = PlayerState.PREROLL_PLAYING;
        // Before the first surface-driven start the player is kept. Later, the main video's player
        // is released, and initVideoPlayer builds a new one for the ad.
        if (videoPlayer != null && !firstStart)
        {
            try
            {
                videoPlayer.release();
            }
            catch (Exception e)
            {
                Log.w(TAG, "Error releasing media player");
            }
            videoPlayer = null;
            playerPrepared = false;
        }
        
        playerPosition = 0;
        
        if (activity instanceof AdActivityDef)
        {
            AdActivityDef adActivity = (AdActivityDef)activity;
            adActivity.pauseBannerRefresh();
            adActivity.hideBanner(false);
        }
        
        final ApexPrerollAction[] actions = Utils.mPrerollDelegate.getAdActions();
        if (actions != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    int buttonSpace = (int)activity.getResources().getDimension(R.dimen.preroll_button_space);
                    int halfButtonSpace = buttonSpace / 2;
                    
                    if (prerollActionButtonsPortrait != null)
                    {
                        prerollActionButtonsPortrait.removeAllViews();
                    }
                    if (prerollActionButtonsLandscape != null)
                    {
                        prerollActionButtonsLandscape.removeAllViews();
                    }
                    
                    // Each supported action gets two buttons with the same tag and shared
                    // listener, one per orientation container, and updatePrerollOrientation then
                    // shows only one of the containers.
                    for (ApexPrerollAction action : actions)
                    {
                        if (action == null || !action.isSupported(activity))
                        {
                            continue;
                        }
                        
                        ImageView button = new ImageView(activity);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        layoutParams.setMargins(buttonSpace, halfButtonSpace, buttonSpace, halfButtonSpace);
                        
                        button.setLayoutParams(layoutParams);
                        button.setScaleType(ScaleType.CENTER);
                        // The landscape button centres the image unscaled, while the portrait
                        // button below stretches it as its background.
                        button.setImageDrawable(action.getButtonImage(activity));
                        button.setTag(action);
                        button.setOnClickListener(getPrerollButtonListener());
                        
                        prerollActionButtonsLandscape.addView(button);
                        
                        button = new ImageView(activity);
                        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        layoutParams.setMargins(halfButtonSpace, halfButtonSpace, halfButtonSpace, halfButtonSpace);
                        button.setLayoutParams(layoutParams);
                        button.setBackgroundDrawable(action.getButtonImage(activity));
                        button.setTag(action);
                        button.setOnClickListener(getPrerollButtonListener());
                        prerollActionButtonsPortrait.addView(button);
                    }
                    
                    updatePrerollOrientation(Utils.isLandscape(activity));
                }
            });
        }
        else
        {
            Log.w(TAG, "No preroll actions found");
        }
        
        // Play the preroll video file first
        String preRollVid = Utils.mPrerollDelegate.getAdUrl();
        Log.i(TAG, "The preroll video file: " + preRollVid);
        this.videoPath = preRollVid;
        
        // Track preroll ad loaded
        Utils.mPrerollDelegate.trackEvent(TrackerType.AD_LOADED);
        prerollQuartileTrackingCalls = 0;
        prerollStarted = false;
               
    }
        
    
    private OnClickListener prerollButtonListener;
    
    /**
     * One listener serves all action buttons. Before running the action, it records when a resumed
     * preroll should be dismissed instead of replayed. Example: duration 15000 and position 3000
     * give T + 7650 - 3000, that is T + 4650 ms after the tap.
     */
    private OnClickListener getPrerollButtonListener()
    {
        if (prerollButtonListener == null)
        {
            prerollButtonListener = new OnClickListener()
            {
                public void onClick(View v)
                {
                    ApexPrerollAction action = (ApexPrerollAction)v.getTag();
                    
                    try
                    {
                        int duration;
                        // Without a prepared player the duration is taken as 15000 ms, and a
                        // stored position beyond that is treated as 0.
                        if (playerPrepared && !activityPaused)
                        {
                            playerPosition = videoPlayer.getCurrentPosition();
                            duration = videoPlayer.getDuration();
                            if (duration <= 0)
                            {
                                duration = MAX_PREROLL_DURATION; // Assume maximum ad play time of 15 seconds
                            }
                        }
                        else
                        {
                            Log.w(TAG, "Ad not prepared or activity paused, using default values");
                            duration = MAX_PREROLL_DURATION;
                            if (playerPosition > duration)
                            {
                                playerPosition = 0;
                            }
                        }
                        
                        dismissPrerollOnResumeCalculationTime = SystemClock.elapsedRealtime();
                        dismissPrerollOnResumeAfterTime = dismissPrerollOnResumeCalculationTime + duration * 51 / 100 - Math.max(playerPosition, 0);
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, "Error calculating preroll dismiss on resume time", e);
                    }
                    
                    action.triggerAction(activity);
                }
            };
        }
        return prerollButtonListener;
    }
    
    
    /**
     * Shows the button container for the orientation. In landscape the surface is inset by the
     * button space on three sides and four times that at the bottom; in portrait the insets are
     * cleared.
     */
    private void updatePrerollOrientation(boolean isLandscape)
    {
        if (isLandscape)
        {
            if (prerollActionButtonsPortrait != null)
            {
                prerollActionButtonsPortrait.setVisibility(GONE);
            }
            if (prerollActionButtonsLandscape != null)
            {
                int buttonSpace = (int)activity.getResources().getDimension(R.dimen.preroll_button_space);
                
                MarginLayoutParams marginParams = (MarginLayoutParams)videoSurface.getLayoutParams();
                marginParams.setMargins(buttonSpace, buttonSpace, buttonSpace, buttonSpace * 4);
                videoSurface.setLayoutParams(marginParams);
                prerollActionButtonsLandscape.setVisibility(VISIBLE);
            }
        }
        else
        {
            if (prerollActionButtonsLandscape != null)
            {
                MarginLayoutParams marginParams = (MarginLayoutParams)videoSurface.getLayoutParams();
                marginParams.setMargins(0, 0, 0, 0);
                videoSurface.setLayoutParams(marginParams);
                prerollActionButtonsLandscape.setVisibility(GONE);
            }
            if (prerollActionButtonsPortrait != null)
            {
                prerollActionButtonsPortrait.setVisibility(VISIBLE);
            }
        }
    }
    
    
    /**
     * Picks the main video URL and makes it the data source. After a failure the ceiling drops
     * below the failed resolution. Example: keys 360, 480, 720 with 720 failed give 480. If the
     * smallest key failed, the ceiling becomes 0 and updateVideoResolution falls back to the first
     * key.
     */
    private void setupBreakVideo()
    {
        failedStartCount = 0;
        int maxResolution = Utils.getRecommendedVideoResolution(activity, unlimitedCellData);
        
        if (videoResolutionFailed > 0)
        {
            int count = videoUrlsByResolution.size(), maxResolutionUnderFailed = 0;
            for (int i = 0; i < count; i++)
            {
                int resolution = videoUrlsByResolution.keyAt(i);
                if (resolution >= videoResolutionFailed)
                {
                    /*
                     * Keys are traversed in ascending order, so maxResolutionUnderFailed ends up holding the highest
                     * resolution below videoResolutionFailed, or 0 when there is none
                     */
                    break;
                }
                else
                {
                    maxResolutionUnderFailed = resolution;
                }
            }
            maxResolution = Math.min(maxResolution, maxResolutionUnderFailed);
        }
        updateVideoResolution(maxResolution);
        // For single-URL workers videoUrl is unchanged, so this just restores the main URL after a
        // preroll.
        videoPath = videoUrl;
    }
    
    
    /**
     * Runs on its own thread. The main URL is chosen only from INITIALIZING, so a surface created
     * during a preroll keeps the ad path. Only the first creation asks for autostart, though a
     * preroll always starts once prepared.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                playerPrepared = false;
                if (currentVideoState == PlayerState.INITIALIZING)
                {
                    setupBreakVideo();
                }
                Log.d(TAG, "surfaceCreated called: " + firstStart);
                initVideoPlayer(firstStart);
                firstStart = false;
            }
        }, "VideoSurfaceCreated").start();
        
    }
    
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.d(TAG, "surfaceChanged(" + holder + ", " + format + ", " + width + "x" + height + ")");
    }
    
    
    /**
     * The next surfaceCreated builds a new player in initVideoPlayer, and onPrepared seeks it back
     * to playerPosition.
     */
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d(TAG, "surfaceDestroyed(" + holder + ")");
        
        if (videoPlayer != null)
        {
            try
            {
                videoPlayer.release();
            }
            catch (Exception e)
            {
                Log.w(TAG, "Failed to release video player when surface destroyed", e);
            }
            videoPlayer = null;
        }
    }
    
    
    /**
     * Only the current player updates the stored size, which updateVideoSize scales to the screen.
     */
    public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height)
    {
        if (mediaplayer == videoPlayer)
        {
            videoWidth = width;
            videoHeight = height;
            
            updateVideoSize(Utils.isLandscape(activity));
        }
    }
    
    
    /**
     * A preroll whose quartile count is still 0 is on its first prepare: START is tracked, and it
     * plays unless obscured. Otherwise autostart, a visible replay button or the paused default
     * picks the state. The seek to the saved position runs on its own thread after the state is
     * set.
     */
    public void onPrepared(MediaPlayer mediaplayer)
    {
        if (mediaplayer == videoPlayer)
        {
            Log.d(TAG, "onPrepared called");
            
            setLoading(false);
            playerPrepared = true;
            isSeekbarMaxSet = false;
            setSeekbarMax();
            
            // The position is captured so a re-prepared video, or a seekbar drag made while
            // unprepared, resumes where it was. The seek is issued from a separate thread. Play
            // time counts on from there, not from where the last video stopped.
            final int seekTo = playerPosition;
            previousPlayerPosition = seekTo;
            if ((currentVideoState == PlayerState.PREROLL_PLAYING || currentVideoState == PlayerState.PREROLL_PAUSED) && prerollQuartileTrackingCalls == 0)
            {
                Utils.mPrerollDelegate.trackEvent(TrackerType.START);
                prerollStarted = true;
                
                if (playerObscured)
                {
                    currentVideoState = PlayerState.PREROLL_PAUSED;
                }
                else
                {
                    startOrResumeVideo();
                }
            }
            else
            {
                if (startAfterPrepared && !playerObscured)
                {
                    startOrResumeVideo();
                }
                else if (replayBtn.getVisibility() == View.VISIBLE)
                {
                    currentVideoState = PlayerState.VIDEO_COMPLETE;
                }
                else
                {
                    playBtn.setVisibility(View.VISIBLE);
                    currentVideoState = PlayerState.VIDEO_PAUSED;
                }
            }
            startProgressTracking();
            
            new Thread(new Runnable()
            {
                public void run()
                {
                    Log.i(TAG, "Seek to " + seekTo);
                    
                    try
                    {
                        if (videoPlayer != null && playerPrepared)
                        {
                            videoPlayer.seekTo(Math.max(seekTo, 0));
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Illegal State:" + e.getMessage(), e);
                    }
                }
            }, "VideoPrepared").start();
            
            // Clears any buffering percent left over from preparation.
            loadingPercent.setText("");
        }
    }
    
    
    /**
     * Runs once per prepare, in landscape, for a prepared player that is not a playing preroll.
     * Example: a duration of 95000 sets the max to 95000 and the timer to "00:00/01:35".
     */
    private void setSeekbarMax()
    {
        if (videoPlayer != null && playerPrepared && !activityPaused && !isSeekbarMaxSet && Utils.isLandscape(activity)
                && currentVideoState != PlayerState.PREROLL_PLAYING)
        {
            seekBarTotal = videoPlayer.getDuration();
            
            Log.i(TAG, "Total video duration: " + Integer.toString(seekBarTotal));
            ctrlBarSeekBar.setMax(seekBarTotal);
            isSeekbarMaxSet = true;
            ctrlBarTimeText.setText(String.format("%s/%s", formatTime(0), formatTime(seekBarTotal)));
            initialAndCompletedVideoDuration = ctrlBarTimeText.getText().toString();
        }
    }
    
    
    /**
     * A finished preroll tracks completion and switches to the main video with autostart. A
     * finished main video stops and resets the player on its own thread, fires every remaining
     * timer event whatever its time, and shows the replay button in portrait or the bar in
     * landscape.
     */
    public void onCompletion(MediaPlayer mediaplayer)
    {
        if (mediaplayer == videoPlayer)
        {
            Log.d(TAG, "onCompletion called");
            
            stopProgressTracking();
            ctrlBarSeekBar.setProgress(0);
            
            if (currentVideoState == PlayerState.PREROLL_PLAYING || currentVideoState == PlayerState.PREROLL_PAUSED)
            {
                Utils.mPrerollDelegate.trackEvent(TrackerType.TIME_COMPLETE);
                endPreroll(true);
            }
            else
            {
                // Lets the next playback track its start again, and lets initVideoPlayer insert a
                // preroll again.
                videoStartTracked = false;
                
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            videoPlayer.stop();
                        }
                        catch (Exception e)
                        {
                            Log.w(TAG, "Error stopping video player", e);
                        }
                        
                        try
                        {
                            videoPlayer.reset();
                        }
                        catch (Exception e)
                        {
                            Log.w(TAG, "Error resetting video player", e);
                        }
                        playerPrepared = false;
                    }
                }, "VideoCompletion").start();
                
                if (listener != null)
                {
                    listener.onVideoEnded();
                }
                if (videoTimerEvents.size() > 0)
                {
                    synchronized (videoTimerEvents)
                    {
                        int count = videoTimerEvents.size();
                        // Events that have not come due by the end fire here in ascending key
                        // order, then all are cleared, so none carries over to a replay.
                        for (int i = 0; i < count; i++)
                        {
                            VideoTimerEventData eventData = videoTimerEvents.valueAt(i);
                            do
                            {
                                try
                                {
                                    eventData.listener.fireVideoTimerEvent(eventData.tag);
                                }
                                catch (Exception e)
                                {
                                    Log.e(TAG, "Exception thrown by timer event handler", e);
                                }
                                eventData = eventData.additionalData;
                            }
                            while (eventData != null);
                        }
                        videoTimerEvents.clear();
                    }
                }
                
                currentVideoState = PlayerState.VIDEO_COMPLETE;
                setPreviewImageVisible(true);
                
                if (Utils.isLandscape(activity))
                {
                    setLandscapeSeekbarVisible(true);
                }
                else
                {
                    replayBtn.setVisibility(View.VISIBLE);
                }
                
                ctrlBarTimeText.setText(initialAndCompletedVideoDuration);
            }
        }
    }
    
    
    /**
     * The preroll count is reset only if the ad really started playing. END is tracked and a new
     * ad is requested in either case.
     */
    private void endPreroll(final boolean autoStartVideo)
    {
        if (prerollStarted)
        {
            ApexAdIntervalDelegate.resetPrerollCount(activity);
        }
        
        Utils.mPrerollDelegate.trackEvent(TrackerType.END);
        Utils.mPrerollDelegate.refreshAd();
        
        resetVideoAfterPreroll(autoStartVideo);
    }
    
    
    /**
     * Leaves preroll mode: it releases the ad player, clears the countdown overlay, removes the
     * surface insets and buttons, and in portrait restores banners. The main video is then
     * prepared from position 0 with the main URL. autoStartVideo decides whether it plays once
     * prepared.
     */
    private void resetVideoAfterPreroll(final boolean autoStartVideo)    
    {
        currentVideoState = PlayerState.INITIALIZING;
        if (videoPlayer != null)
        {
            try
            {
                videoPlayer.release();
            }
            catch (Exception e)
            {
                Log.w(TAG, "Error releasing media player");
            }
            videoPlayer = null;
            playerPrepared = false;
        }
        
        overlayText.setText("");
        overlayText.setVisibility(View.GONE);
        
        if (prerollActionButtonsLandscape != null)
        {
            MarginLayoutParams marginParams = (MarginLayoutParams)videoSurface.getLayoutParams();
            marginParams.setMargins(0, 0, 0, 0);
            videoSurface.setLayoutParams(marginParams);
            prerollActionButtonsLandscape.setVisibility(GONE);
        }
        if (prerollActionButtonsPortrait != null)
        {
            prerollActionButtonsPortrait.setVisibility(GONE);
        }
        if (activity instanceof AdActivityDef && !Utils.isLandscape(activity))
        {
            AdActivityDef adActivity = (AdActivityDef)activity;
            adActivity.setBannerAutoShowEnabled(true);
            adActivity.resumeBannerRefresh();
        }
        
        setLoading(true);
        
        setupBreakVideo();
        playerPosition = 0;
        initVideoPlayer(autoStartVideo);
    }
    
    
    /**
     * Stretches the preview image over the frame and shows it, unless the video is a YouTube one.
     */
    private void resizeVideoThumbnailImage(boolean landscape)
    {
        previewImage.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setPreviewImageVisible(true);
    }
    
    
    /**
     * Posted to the UI thread, because it is also called from background threads such as
     * initVideoPlayer.
     */
    public void hidePlayerControls()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                setLandscapeSeekbarVisible(false);
                playBtn.setVisibility(View.GONE);
                replayBtn.setVisibility(View.GONE);
            }
        });
    }
    
    
    /**
     * Ignored during a preroll. A pending fade and any running fade animation are cancelled first,
     * so a bar just shown does not vanish. Every state other than playing shows the play button
     * rather than pause.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void setLandscapeSeekbarVisible(boolean visible)
    {
        if (currentVideoState == PlayerState.PREROLL_PLAYING || currentVideoState == PlayerState.PREROLL_PAUSED)
        {
            return;
        }
        
        landscapeSeekbarDisplayHandler.removeCallbacks(fadeSeekbar);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            ctrlBarFadeAnim.cancel();
        }
        
        landscapeSeekbarVisible = visible;
        if (visible)
        {
            if (currentVideoState == PlayerState.VIDEO_PLAYING)
            {
                ctrlBarPlayBtn.setVisibility(View.GONE);
                ctrlBarPauseBtn.setVisibility(View.VISIBLE);
            }
            else if (currentVideoState == PlayerState.VIDEO_PAUSED)
            {
                ctrlBarPlayBtn.setVisibility(View.VISIBLE);
                ctrlBarPauseBtn.setVisibility(View.GONE);
            }
            else
            {
                ctrlBarPlayBtn.setVisibility(View.VISIBLE);
                ctrlBarPauseBtn.setVisibility(View.GONE);
            }
            
            ctrlBarFrame.setVisibility(View.VISIBLE);
        }
        else
        {
            ctrlBarFrame.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * The bar hides SEEK_BAR_FADE_DELAY (3000 ms) later, unless a touch or another show cancels
     * the fade.
     */
    private void showThenFadeOutSeekbar()
    {
        setLandscapeSeekbarVisible(true);
        landscapeSeekbarDisplayHandler.postDelayed(fadeSeekbar, SEEK_BAR_FADE_DELAY);
    }
    
    
    /**
     * Any buffering update marks the stream as started and clears failedStartCount, so later
     * errors count as streaming failures. While prepared and active, it shows how much of the
     * unplayed part is buffered.
     */
    public void onBufferingUpdate(MediaPlayer mediaplayer, int percent)
    {
        if (mediaplayer == videoPlayer)
        {
            playerBufferingStarted = true;
            failedStartCount = 0;
            
            if (loadingPercent != null && playerPrepared && !activityPaused)
            {
                int percentBuffered = percent;
                int duration = mediaplayer.getDuration();
                playerPosition = mediaplayer.getCurrentPosition();
                int remaining = duration - playerPosition;
                if (remaining > 0)
                {
                    // Buffered share of the part still to be played
                    int remainingBuffered = percent * duration - playerPosition * 100;
                    if (remainingBuffered > 0)
                    {
                        percentBuffered = remainingBuffered / remaining;
                    }
                    else
                    {
                        percentBuffered = 0;
                    }
                }
                
                if (percentBuffered > 0)
                {
                    loadingPercent.setText(percentBuffered + "%");
                }
                else
                {
                    loadingPercent.setText("");
                }
            }
            Log.d(TAG, "onBufferingUpdate percent:" + percent);
        }
    }
    
    
    // Check video buffering
    public boolean onInfo(MediaPlayer mediaplayer, int what, int extra)
    {
        if (mediaplayer == videoPlayer)
        {
            // Buffering start also marks streaming as begun, and toggles the spinner for the
            // buffering period.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
            {
                playerBufferingStarted = true;
                setLoading(true);
            }
            else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
            {
                setLoading(false);
            }
        }
        // Returns false, so the info is reported as not handled.
        return false;
    }
    
    
    /**
     * Returns true for the current player, so MediaPlayer does not go on to call onCompletion
     * after the error. A preroll retries while nothing has buffered, and otherwise ends in favour
     * of the main video. The main video retries, steps down a resolution, or gives up with an
     * overlay message.
     */
    public boolean onError(MediaPlayer mediaplayer, int what, int extra)
    {
        if (mediaplayer == videoPlayer)
        {
            Log.w(TAG, "General Media Player Failure: " + what + " (" + extra + ")");

            if (currentVideoState == PlayerState.PREROLL_PLAYING || currentVideoState == PlayerState.PREROLL_PAUSED)
            {
                // While the activity is paused a preroll error is ignored; onResume decides how to
                // continue.
                if (!activityPaused)
                {
                    if (!playerBufferingStarted)
                    {
                        failedStartCount++;
                    }
                    
                    // Example: with no buffering yet, the first and second preroll failures retry,
                    // and the third, or any failure after buffering, ends the preroll.
                    if (playerBufferingStarted || failedStartCount > START_RETRY_COUNT)
                    {
                        trackVideoError(what, extra, true);
                        endPreroll(true);
                    }
                    else
                    {
                        initVideoPlayerAsync(startAfterPrepared);
                    }
                }
                return true;
            }
            
            if (!playerBufferingStarted)
            {
                failedStartCount++;
            }
            
            if (playerBufferingStarted || failedStartCount >= START_RETRY_COUNT)
            {
                // if normal video (no preroll) and uses different resolution
                // try to use less resolution
                if (videoUrlsByResolution != null && videoResolution > videoUrlsByResolution.keyAt(0))
                {
                    videoResolutionFailed = videoResolution;
                    setupBreakVideo();
                    initVideoPlayerAsync(startAfterPrepared);
                    
                }
                else
                {
                    if (listener != null)
                    {
                        listener.onVideoPaused();
                    }
                    
                    // trackVideoError returns false for paths that are not http or not mp4. It
                    // returns true once an error was already tracked for this prepare, so the flag
                    // cannot be cleared here.
                    videoPathInvalid |= !trackVideoError(what, extra, false);
                    // An extension rewrite already started a retry, so the message is skipped
                    // once, and the flag is cleared below.
                    if (!videoRetryAfterTypeError)
                    {
                        playerPrepared = false;
                        String errorMessage;
                        if (videoPathInvalid)
                        {
                            errorMessage = "Unable to play video. This has been reported.";
                        }
                        else
                        {
                            errorMessage = "Network connection failed. Click to try again.";
                            
                            if (currentVideoState != PlayerState.INITIALIZING)
                            {
                                // Only resets a player that got past INITIALIZING, then leaves it
                                // paused so a tap starts a new prepare.
                                videoPlayer.reset();
                            }
                            currentVideoState = PlayerState.VIDEO_PAUSED;
                            displayVideoControlsFromRotation();
                        }
                        showOverlayMessage(errorMessage);
                        setLoading(false);
                    }
                    
                    videoRetryAfterTypeError = false;
                    failedStartCount = 0;
                }
            }
            else
            {
                initVideoPlayerAsync(startAfterPrepared);
            }
        }
        return true;
    }
    
    
    /**
     * The message is inserted into the markup as is and rendered white through Html.fromHtml.
     */
    private void showOverlayMessage(String message)
    {
        overlayText.setText(Html.fromHtml("<font color=white>" + message + "</font>"));
        overlayText.setVisibility(View.VISIBLE);
    }
    
    
    /**
     * Only user drags act. On a prepared player the seek also moves previousPlayerPosition, so the
     * jump does not count as play time. Otherwise the position is kept for onPrepared's seek, the
     * start is marked tracked so no preroll is inserted, and a new prepare begins unless one is
     * already under way.
     */
    public void onProgressChanged(SeekBar seekbar, int pos, boolean fromtouch)
    {
        if (fromtouch)
        {
            try
            {
                if (videoPlayer != null && playerPrepared)
                {
                    // The jump is not play time.
                    previousPlayerPosition = pos;
                    videoPlayer.seekTo(pos);
                }
                else
                {
                    playerPosition = pos;
                    videoStartTracked = true;
                    if (currentVideoState != PlayerState.INITIALIZING)
                    {
                        initVideoPlayer(true);
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Illegal State:" + e.getMessage(), e);
            }
            
            Log.d(TAG, "SEEK INITIATED BY USER");
        }
        else
        {
            Log.d(TAG, "SEEK AUTO INITIATED");
        }
    }
    
    
    /**
     * Keeps the bar visible while the thumb is held.
     */
    public void onStartTrackingTouch(SeekBar seekbar)
    {
        Log.d(TAG, "Tracking seekbar touch");
        if (landscapeSeekbarDisplayHandler != null)
            landscapeSeekbarDisplayHandler.removeCallbacks(fadeSeekbar);
    }
    
    
    /**
     * Restarts the 3000 ms fade once the drag ends.
     */
    public void onStopTrackingTouch(SeekBar seekbar)
    {
        Log.d(TAG, "Stopped Tracking seekbar touch");
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                showThenFadeOutSeekbar();
            }
        });
    }
    
    
    /**
     * Marks the bar hidden at once. The frame itself is set to GONE by the animation's end
     * listener from onCreate.
     */
    private Runnable fadeSeekbar = new Runnable()
    {
        public void run()
        {
            landscapeSeekbarVisible = false;
            ctrlBarFadeAnim.reset();
            ctrlBarFrame.startAnimation(ctrlBarFadeAnim);
        }
    };
    
    
    /**
     * Detaching the holder callback stops further surfaceCreated calls for this worker, so no new
     * player is prepared after destruction.
     */
    private void releaseMediaPlayer()
    {
        if (holder != null)
        {
            holder.removeCallback(this);
            holder = null;
        }
        
        if (videoPlayer != null)
        {
            try
            {
                videoPlayer.release();
            }
            catch (Exception e)
            {
                Log.w(TAG, "Error releasing media player");
            }
            
            videoPlayer = null;
            playerPrepared = false;
        }
    }
    
    
    /**
     * Sends the start event once per playback, until completion clears the flag. MediaPlayer
     * starts also call the one-argument ApexAdIntervalDelegate.checkForPreroll first.
     */
    private void trackVideoStart(boolean youTube)
    {
        if (!videoStartTracked)
        {
            if (!youTube)
            {
                ApexAdIntervalDelegate.checkForPreroll(activity);
            }
            videoStartTracked = true;
            Tracker.trackEvent("video", youTube ? "youtube_start" : "start", contentTitle);
        }
    }
    
    
    /**
     * Maps extra codes of MEDIA_ERROR_UNKNOWN to readable names. toString lowercases and replaces
     * underscores, so CONNECTION_LOST (-1005) becomes "connection lost". findByCode scans linearly
     * and returns null for unknown codes.
     */
    private enum MediaError
    {
        // MediaPlayer error codes:
        ALREADY_CONNECTED(MEDIA_ERROR_BASE - 0), NOT_CONNECTED(MEDIA_ERROR_BASE - 1), UNKNOWN_HOST(MEDIA_ERROR_BASE - 2), CANNOT_CONNECT(MEDIA_ERROR_BASE - 3), IO(
                MEDIA_ERROR_BASE - 4), CONNECTION_LOST(MEDIA_ERROR_BASE - 5), MALFORMED(MEDIA_ERROR_BASE - 7), OUT_OF_RANGE(MEDIA_ERROR_BASE - 8), BUFFER_TOO_SMALL(
                MEDIA_ERROR_BASE - 9), UNSUPPORTED(MEDIA_ERROR_BASE - 10), END_OF_STREAM(MEDIA_ERROR_BASE - 11), NO_LICENSE(MEDIA_ERROR_BASE - 14), FORMAT_CHANGED(
                MEDIA_ERROR_BASE - 12), DISCONTINUITY(MEDIA_ERROR_BASE - 13),
        
        // DRM error codes:
        DRM_UNKNOWN(DRM_ERROR_BASE - 0), DRM_NO_LICENSE(DRM_ERROR_BASE - 1), DRM_LICENSE_EXPIRED(DRM_ERROR_BASE - 2), DRM_SESSION_NOT_OPENED(DRM_ERROR_BASE - 3), DRM_DECRYPT_UNIT_NOT_INITIALIZED(
                DRM_ERROR_BASE - 4), DRM_DECRYPT(DRM_ERROR_BASE - 5), DRM_CANNOT_HANDLE(DRM_ERROR_BASE - 6), DRM_TAMPER_DETECTED(DRM_ERROR_BASE - 7),
        
        HEARTBEAT_AUTHENTICATION_FAILURE(HEARTBEAT_ERROR_BASE - 0), HEARTBEAT_NO_ACTIVE_PURCHASE_AGREEMENT(HEARTBEAT_ERROR_BASE - 1), HEARTBEAT_CONCURRENT_PLAYBACK(
                HEARTBEAT_ERROR_BASE - 2), HEARTBEAT_UNUSUAL_ACTIVITY(HEARTBEAT_ERROR_BASE - 3), HEARTBEAT_STREAMING_UNAVAILABLE(HEARTBEAT_ERROR_BASE - 4), HEARTBEAT_CANNOT_ACTIVATE_RENTAL(
                HEARTBEAT_ERROR_BASE - 5), HEARTBEAT_TERMINATE_REQUESTED(HEARTBEAT_ERROR_BASE - 6);
        
        public final int code;
        
        
        MediaError(int code)
        {
            this.code = code;
        }
        
        
        public String toString()
        {
            return name().toLowerCase(Locale.US).replace('_', ' ');
        }
        
        
        public static MediaError findByCode(int code)
        {
            for (MediaError e : values())
            {
                if (e.code == code)
                {
                    return e;
                }
            }
            return null;
        }
    }
    
    
    /**
     * Sends one error event per prepare and classifies the failure. A non-http path is "Invalid
     * URL". A path that is not mp4 is "Invalid Type", and when the file name has an extension it
     * is rewritten to mp4 and retried. Anything else is named from the MediaPlayer codes. It
     * returns false for both path problems.
     */
    private boolean trackVideoError(int what, int extra, boolean preroll)
    {
        boolean validVideoUrl = true;
        String videoError;
        String streamingStatus;
        String secondInfo;
        
        if (videoErrorTracked)
            return  validVideoUrl;
        videoErrorTracked = true;

        // The video path is not an http URL
        if (videoPath != null && !videoPath.startsWith("http"))
        {
            videoError = "Invalid URL";
            validVideoUrl = false;
        }
        // The file name is incorrect with bad extension.
        else if (videoPath != null && !videoPath.endsWith(".mp4") && !videoPath.contains(".mp4?"))
        {
            // Example: a path ending "clip.FLV?x=1" finds the '?', then the dot before it, takes
            // "FLV" as the type and rebuilds the path as "clip.mp4?x=1".
            int questionMarkIndex = videoPath.lastIndexOf('?');
            if (questionMarkIndex < 0)
            {
                questionMarkIndex = videoPath.length();
            }
            int startIndex = videoPath.lastIndexOf('.', questionMarkIndex - 1);
            startIndex += 1;
            
            videoError = "Invalid Type";
            // Only a dot in the file name, after the last '/', starts an extension.
            if (startIndex > videoPath.lastIndexOf('/', questionMarkIndex - 1) + 1)
            {
                String videoType = videoPath.substring(startIndex, questionMarkIndex);
                videoPath = videoPath.substring(0, startIndex) + "mp4" + videoPath.substring(questionMarkIndex);
                
                // The type is lowercased and any character outside a-z and 0-9 becomes '_', so
                // "FLV" is reported as "flv".
                videoType = videoType.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "_");
                videoError += ": " + videoType;
                
                videoRetryAfterTypeError = true;
                initVideoPlayerAsync(startAfterPrepared);
            }
            validVideoUrl = false;
        }
        else
        {
            
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            {
                videoError = "Server died";
            }
            else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
            {
                videoError = "No progressive playback";
            }
            else
            {
                // An unknown error is named through its extra code, and any other code is reported
                // as its number.
                if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
                {
                    MediaError error = MediaError.findByCode(extra);
                    if (error == null)
                    {
                        videoError = "Unknown";
                    }
                    else
                    {
                        videoError = error.toString();
                    }
                }
                else
                {
                    videoError = Integer.toString(what);
                }
            }
        }
        // "streaming" means the failure came after buffering began, and "starting" means it came
        // before.
        if (playerBufferingStarted) streamingStatus = "streaming";
        else streamingStatus = "starting";
        // The second field names the preroll ad or the content, plus the path that failed.
        secondInfo = (preroll ? Utils.mPrerollDelegate.getAdTitle() : contentTitle) + ": " + videoPath;

        Tracker.trackEvent("video",
                           (preroll ? "preroll " : "") + "error " + streamingStatus + ": " + videoError,
                           secondInfo);
        return validVideoUrl;
    }
    

    /**
     * A different player from an earlier initialization is released before this one is kept.
     * Fullscreen control flag 13 is added, and the video is loaded only when the player was not
     * restored with one.
     */
    @Override
    public void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored)
    {
        if (youTubePlayer != null && youTubePlayer != player)
        {
            youTubePlayer.release();
        }
        youTubePlayer = player;
        
        player.addFullscreenControlFlag(13);
        player.setOnFullscreenListener(this);
        player.setPlayerStateChangeListener(this);
        
        if (!wasRestored)
        {
            player.loadVideo(youTubeVideoId);
            updateVideoSize(Utils.isLandscape(activity));
        }
    }

    
    /**
     * Sets the error flag so onResume and clicks retry initialization, and wires the play button
     * and frame to this worker for that. A recoverable error also shows the platform's error
     * dialog.
     */
    @Override
    public void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason)
    {
        youTubeInitError = true;
        
        playBtn.setVisibility(View.VISIBLE);
        videoFrame.setOnClickListener(this);
        playBtn.setOnClickListener(this);
        showOverlayMessage("Unable to initialize YouTube video player.");
        
        Log.w(TAG, "YouTube API error: " + errorReason);
        Tracker.trackEvent("YouTubeApi", "video_error", errorReason.toString());
        if (errorReason.isUserRecoverableError())
        {
            errorReason.getErrorDialog(activity, 0).show();
        }
    }

    
    /**
     * Fullscreen is treated as landscape even when the device is held in portrait.
     */
    @Override
    public void onFullscreen(boolean isFullscreen)
    {
        screenRotated(isFullscreen || Utils.isLandscape(activity));
    }
    
    
    @Override
    public void onAdStarted()
    {
    }


    @Override
    public void onError(ErrorReason reason)
    {
    }


    @Override
    public void onLoaded(String videoId)
    {
    }


    @Override
    public void onLoading()
    {
    }


    /**
     * Lets the next YouTube start be tracked again.
     */
    @Override
    public void onVideoEnded()
    {
        videoStartTracked = false;
    }


    /**
     * YouTube starts are tracked without calling ApexAdIntervalDelegate.checkForPreroll.
     */
    @Override
    public void onVideoStarted()
    {
        trackVideoStart(true);
    }
    
    
    /**
     * Posted from the polling thread, so the state is checked again on the UI thread. Example:
     * duration 15000 and position 3400 give 11600 / 1000 = 11 seconds.
     */
    private Runnable updatePrerollProgress = new Runnable()
    {
        public void run()
        {
            if (currentVideoState == PlayerState.PREROLL_PLAYING)
            {
                overlayText.setText(Html.fromHtml("<font color=white>Your video will start in </font><font color=grey>" + prerollRemaining + " </font><font color=white> seconds</font>"));
                overlayText.setVisibility(View.VISIBLE);
            }
        }
    };
    
    
    /**
     * Polls every 200 ms during a preroll and every 500 ms during the main video, while a player
     * exists and one of those playing states holds. Quartiles are sent in order, at most one per
     * poll, once position strictly passes them: for 15000 ms, after 3750, 7500 and 11250.
     */
    private Runnable updateProgressWorker = new Runnable()
    {
        public void run()
        {
            while (videoPlayer != null && (currentVideoState == PlayerState.VIDEO_PLAYING || currentVideoState == PlayerState.PREROLL_PLAYING))
            {
                try
                {
                    if (currentVideoState == PlayerState.PREROLL_PLAYING)
                    {
                        if (playerPrepared && !activityPaused)
                        {
                            playerPosition = videoPlayer.getCurrentPosition();
                            int duration = videoPlayer.getDuration();
                            if (duration > 0 && playerPosition < duration)
                            {
                                prerollRemaining = (duration - playerPosition) / 1000;
                                activity.runOnUiThread(updatePrerollProgress);
                                
                                switch (prerollQuartileTrackingCalls)
                                {
                                    case (0):
                                        if (playerPosition > duration / 4)
                                        {
                                            Utils.mPrerollDelegate.trackEvent(TrackerType.TIME_QUARTER);
                                            prerollQuartileTrackingCalls++;
                                        }                                       
                                        break;
                                    case (1):
                                        if (playerPosition > duration / 2)
                                        {
                                            Utils.mPrerollDelegate.trackEvent(TrackerType.TIME_HALF);
                                            prerollQuartileTrackingCalls++;
                                        }
                                        break;
                                    case (2):
                                        if (playerPosition > duration * 3 / 4)
                                        {
                                            
                                            Utils.mPrerollDelegate.trackEvent(TrackerType.TIME_THREE_QUARTER);
                                            prerollQuartileTrackingCalls++;
                                        }
                                        break;
                                }
                            }
                        }
                        
                        try
                        {
                            Thread.sleep(200);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        
                    }                   
                    else
                    {
                        // Main video progress is done on the UI thread by updateSeekBarProgress,
                        // which also accumulates play time and fires timer events.
                        activity.runOnUiThread(updateSeekBarProgress);
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }                   
                }
                catch (Exception e)
                {
                    Log.w(TAG, "Error updating progress", e);
                }
            }
            
            // Clears the field only if it still names this thread, so a newer progress thread
            // stays recorded.
            synchronized (VideoWorker.this)
            {
                if (progressThread == Thread.currentThread())
                {
                    progressThread = null;
                }
            }
        }
    };
    
    private Thread progressThread;
    
    
    /**
     * Runs only when the bar is visible in landscape or timer events are pending, so play time
     * accumulates only in those cases. Example: polls reading 12000 then 12500 add 500 ms of play
     * time.
     */
    private Runnable updateSeekBarProgress = new Runnable()
    {
        public void run()
        {
            if (videoPlayer == null || !playerPrepared || activityPaused || currentVideoState == PlayerState.PREROLL_PLAYING || currentVideoState == PlayerState.PREROLL_PAUSED
                    || !(Utils.isLandscape(activity) || videoTimerEvents.size() > 0))
            {
                return;
            }
            
            try
            {
                if (currentVideoState != PlayerState.VIDEO_COMPLETE)
                {
                    playerPosition = videoPlayer.getCurrentPosition();
                    int duration = videoPlayer.getDuration();
                    
                    if (playerPosition < duration)
                    {
                        String newTimeValue = String.format("%s/%s", formatTime(playerPosition), formatTime(duration));
                        ctrlBarTimeText.setText(newTimeValue);
                        
                        ctrlBarSeekBar.setProgress(playerPosition);
                        
                        if (playerPosition != previousPlayerPosition)
                        {
                            if (frozenDetectedByPlayerPosition)
                            {
                                setLoading(false);
                                frozenDetectedByPlayerPosition = false;
                            }
                            videoTotalPlayTime += playerPosition - previousPlayerPosition;
                            checkForTimerEvent();
                        }
                        else if (playerPosition > 0 && !frozenDetectedByPlayerPosition && loadingImage.getVisibility() != VISIBLE)
                        {
                            setLoading(true);
                            frozenDetectedByPlayerPosition = true;
                        }
                        previousPlayerPosition = playerPosition;
                    }
                }
                else
                {
                    ctrlBarTimeText.setText(initialAndCompletedVideoDuration);
                    ctrlBarSeekBar.setProgress(0);
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "Error updating seek bar", e);
            }
        }
    };
    
    
    /**
     * Fallback preroll length in ms, used when the real duration is unknown or not positive.
     */
    private static final int MAX_PREROLL_DURATION = 15000;
    /**
     * Limit in ms between an action button tap and the pause it causes. A pause any later than
     * this discards the dismiss timer in pauseVideoImpl.
     */
    private static final long MAX_DELAY_BEFORE_PREROLL_ACTION = 2500;
}
