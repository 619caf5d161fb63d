/*
 * A FrameLayout that plays a stream with ExoPlayer onto a TextureView, with a placeholder image
 * and a centered spinner stacked above it. setVideoUrl or reinitPlayer releases any current
 * player, creates a new one and fetches the HLS playlist on the main looper. When the playlist
 * arrives, onSingleManifest builds the video and audio renderers from one sample source and
 * prepares the player. The TextureView callbacks hand the surface to the video renderer whenever
 * both exist, in whichever order they appear. Player state changes hide the spinner or end
 * playback and notify the listener, taps toggle play and pause, and measuring sizes the view to
 * the video's aspect ratio, which is kept across saved instance state.
 */
package com.dornevik.eventapp.livevideo.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;

public class VideoStreamingView extends FrameLayout implements TextureView.SurfaceTextureListener,
        ExoPlayer.Listener, ManifestFetcher.ManifestCallback<HlsPlaylist>,
        MediaCodecVideoTrackRenderer.EventListener {

    /**
     * Callbacks to the host. Ended fires when the player reaches the ended state. Streaming error
     * fires on player errors. URL error fires when the playlist fetch fails. Both error callbacks
     * are posted to the UI thread.
     */
    public interface VideoStreamingEventListener {
        void onVideoStreamingEnded();

        void onVideoStreamingError();

        void onVideoUrlError();
    }

    public static final String TAG = VideoStreamingView.class.getSimpleName();

    /**
     * getState returns STATE_NULL when no player exists, and lastPlayerState starts from it. The
     * other values are compared directly with the playback state the player reports in
     * onPlayerStateChanged.
     */
    public static final int STATE_NULL = 999;
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    /**
     * Sent as the user agent by every data source built in this class.
     */
    public static final String USER_AGENT = "ExoPlayer test";

    /**
     * Allocator segments are 4 * 1024 = 4096 bytes. The extractor path buffers 4096 * 4096 = 16
     * MiB, and the HLS path buffers 2048 * 4096 = 8 MiB.
     */
    public static final int BUFFER_SEGMENT_SIZE = 4 * 1024;
    public static final int BUFFER_SEGMENT_COUNT = 4 * 1024;
    public static final int MAIN_BUFFER_SEGMENTS = 2 * 1024;
    /**
     * Passed to the player factory, and matches the two renderers, video and audio, that
     * initPlayer hands to prepare.
     */
    public static final int RENDERER_COUNT = 2;

    private TextureView textureView;
    private ImageView imageView;

    private ExoPlayer player;
    private MediaCodecVideoTrackRenderer videoRenderer;
    private MediaCodecAudioTrackRenderer audioRenderer;
    /**
     * Holds width and height from onVideoSizeChanged or from restored state. It is null until one
     * of those runs and is set back to null by setVideoEnded, and onMeasure falls back to 16:9
     * while it is null.
     */
    private int[] videoSize;

    private VideoStreamingControlView controlView;
    private ProgressBar progressBar;

    /**
     * The latest texture from the TextureView callbacks. It is null before the first
     * onSurfaceTextureAvailable and again after onSurfaceTextureDestroyed; each path that attaches
     * a surface checks it first.
     */
    private SurfaceTexture surfaceTexture;
    private String videoUrl;
    private Handler mainHandler;

    /**
     * Read only for the previous-state part of the log line in onPlayerStateChanged.
     */
    private int lastPlayerState = STATE_NULL;
    /**
     * Time of the last ACTION_DOWN in milliseconds, compared on ACTION_UP to detect a short tap.
     */
    private long lastTouchDown;

    /**
     * May be null; every call site checks it before notifying.
     */
    private VideoStreamingEventListener listener;

    public VideoStreamingView(Context context) {
        super(context);
        init();
    }

    public VideoStreamingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoStreamingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoStreamingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Child order sets the z order: the texture at the bottom, the full-size placeholder image
     * covering it, and the spinner on top. The spinner stays hidden until initPlayer shows it.
     */
    private void init() {
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        textureView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(textureView);

        imageView = new ImageView(getContext());
        imageView.setId(R.id.video_streaming_image_view);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setBackgroundResource(R.drawable.live_video_brand_bg);
        imageView.setImageResource(R.drawable.icon_live_video);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(imageView);

        progressBar = new ProgressBar(getContext());
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        progressBar.setVisibility(View.GONE);
        addView(progressBar);

        // Default background color
        setBackgroundColor(Color.BLACK);
    }

    public void setListener(VideoStreamingEventListener listener) {
        this.listener = listener;
    }

    /**
     * Adopts a player and renderers built elsewhere and does not call prepare. It registers this
     * view for state callbacks, attaches the surface if one already exists, and matches the
     * control view to the player's play flag (set(true) when the player will not play). It then
     * hides the placeholder.
     */
    public void setPlayer(ExoPlayer player, MediaCodecVideoTrackRenderer videoTrackRenderer, MediaCodecAudioTrackRenderer audioTrackRenderer) {
        this.player = player;
        this.videoRenderer = videoTrackRenderer;
        this.audioRenderer = audioTrackRenderer;
        this.player.addListener(this);
        if (surfaceTexture != null)  {
            this.player.sendMessage(videoRenderer,
                    MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, new Surface(surfaceTexture));
        }
        if (controlView != null) {
            controlView.set(!this.player.getPlayWhenReady());
        }
        imageView.setVisibility(View.GONE);
    }

    /**
     * Only a non-null URL that differs from the stored one starts a new player. For example, "a"
     * then "a" does nothing, while "a" then "b" calls reinitPlayer. A null URL only overwrites the
     * stored URL and handler. The handler is stored before reinitPlayer because the video
     * renderer, built later in onSingleManifest, reads it for its event callbacks.
     */
    public void setVideoUrl(String videoUrl, Handler mainHandler) {
        Log.d(TAG, String.format("setVideoUrl(%s) videoUrl = %s", videoUrl, this.videoUrl));

        boolean changed = false;
        if (videoUrl != null) {
            changed = !videoUrl.equals(this.videoUrl);
        } else {
            if (this.videoUrl != null) {
                changed = false;
            }
        }

        this.videoUrl = videoUrl;
        this.mainHandler = mainHandler;

        if (changed && videoUrl != null) {
            reinitPlayer(getContext(), videoUrl);
        }
    }

    public boolean isPlaying() {
        return player != null ? player.getPlayWhenReady() : false;
    }

    /**
     * The play flag is read before stopAndRelease sets the player to null, then applied to the new
     * player. A view that was playing keeps playing on the new URL, and one with no player starts
     * paused. initPlayer assigns the player synchronously, so the call on the last line has a
     * player even though its renderers come later.
     */
    public void reinitPlayer(Context context, String url) {
        boolean playWhenReady = (player == null) ? false : player.getPlayWhenReady();
        stopAndRelease();
        initPlayer(context, url);
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Returns the player's raw playback state, which shares values with the STATE_ constants
     * above.
     */
    public int getState() {
        if (player == null) {
            return STATE_NULL;
        }
        return player.getPlaybackState();
    }
    /**
     * HLS start is asynchronous. The manifest callback is delivered on the main looper, and the
     * renderers are built and prepared in onSingleManifest. Until then the player exists but has
     * no renderers, and the spinner stays visible.
     */
    private void initPlayer(Context context, String url) {
        Log.d(TAG, String.format("initPlayer() url = %s", url));
        imageView.setBackgroundResource(R.drawable.live_video_brand_bg);

        // The HLS path is chosen here. The other branch builds renderers straight from the URL and
        // prepares the player at once.
        boolean isHls = true;
        if (progressBar != null) {
            progressBar.setVisibility(VISIBLE);
        }
        if (isHls) {
            player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
            ManifestFetcher<HlsPlaylist> manifestFetcher =  new ManifestFetcher<>(url,
                    new DefaultUriDataSource(context, USER_AGENT), new HlsPlaylistParser());
            // Each callback first checks that the player it was fetched for is still current. If
            // reinitPlayer or stopAndRelease replaced it or set it to null in the meantime, the
            // result is dropped, so an older playlist never builds renderers for a newer player.
            final ExoPlayer loadingPlayer = player;
            manifestFetcher.singleLoad(Looper.getMainLooper(), new ManifestFetcher.ManifestCallback<HlsPlaylist>() {
                @Override
                public void onSingleManifest(HlsPlaylist manifest) {
                    if (player == loadingPlayer) {
                        VideoStreamingView.this.onSingleManifest(manifest);
                    }
                }

                @Override
                public void onSingleManifestError(IOException e) {
                    if (player == loadingPlayer) {
                        VideoStreamingView.this.onSingleManifestError(e);
                    }
                }
            });
        }
        else {
            makeNormalRenderer(context, Uri.parse(url));
            initPlayer();
        }
    }

    /**
     * Builds both renderers on a single extractor sample source with a 16 MiB buffer made from
     * 4096-byte allocator segments.
     */
    private void makeNormalRenderer(Context context, Uri uri) {
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        DataSource dataSource = new DefaultUriDataSource(context, null, USER_AGENT);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator,
                BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
        this.videoRenderer = makeVideoTrackRenderer(context, sampleSource);
        this.audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
    }

    /**
     * One bandwidth meter is shared by the data source and the chunk source, so adaptive track
     * selection sees the measured throughput. The playlist is treated as a master playlist and
     * variants switch in splice mode. The 8 MiB sample source then feeds both renderers.
     */
    private void makeHlsRenderer(Context context, HlsPlaylist manifest) {
        LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();

        // Build the video and audio renderers from one HLS sample source.
        DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, USER_AGENT);
        HlsChunkSource chunkSource = new HlsChunkSource(true /* isMaster */, dataSource, manifest,
                DefaultHlsTrackSelector.newDefaultInstance(context), bandwidthMeter,
                timestampAdjusterProvider, HlsChunkSource.ADAPTIVE_MODE_SPLICE);
        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
                MAIN_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);
        this.videoRenderer = makeVideoTrackRenderer(context, sampleSource);
        this.audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
    }

    /**
     * Arguments after the selector: scale-to-fit scaling, a 5000 ms allowed joining time,
     * mainHandler and this view for renderer events such as onVideoSizeChanged, and a limit of 50
     * dropped frames before a dropped-frames report. Both paths build their video renderer here.
     */
    private MediaCodecVideoTrackRenderer makeVideoTrackRenderer(Context context, SampleSource sampleSource) {
        return new MediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, mainHandler, this, 50);
    }

    /**
     * Needs a player and both renderer fields set. It re-registers this view as a listener and
     * prepares the player. The surface is attached only if it already exists; otherwise
     * onSurfaceTextureAvailable attaches it later.
     */
    private void initPlayer() {
        Log.d(TAG, String.format("initPlayer() with renderers"));

        this.player.addListener(this);
        this.player.prepare(videoRenderer, audioRenderer);
        if (surfaceTexture != null)  {
            player.sendMessage(videoRenderer,
                    MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, new Surface(surfaceTexture));
        }
    }

    /**
     * Besides releasing the player, it clears the stored URL so that a later setVideoUrl with the
     * same URL counts as changed. It restores the placeholder icon and puts the control view in
     * the same state pause uses.
     */
    public void reset() {
        stopAndRelease();
        videoUrl = null;
        if (controlView != null) {
            controlView.set(true);
        }
        imageView.setVisibility(VISIBLE);
        imageView.setImageResource(R.drawable.icon_live_video);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * The renderer fields are cleared first, so surface callbacks stop sending messages for them.
     * Once the player is null, getState returns STATE_NULL and any pending playlist callback from
     * initPlayer is dropped.
     */
    public void stopAndRelease() {
        videoRenderer = null;
        audioRenderer = null;
        if (controlView != null) {
            controlView.set(false);
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public ExoPlayer getExoPlayer() {
        return player;
    }

    public MediaCodecVideoTrackRenderer getVideoTrackRenderer() {
        return videoRenderer;
    }

    public MediaCodecAudioTrackRenderer getAudioTrackRenderer() {
        return audioRenderer;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The texture is stored even without a player so that initPlayer or setPlayer can attach
        // it later. Before the playlist arrives the renderer is still null, so attaching waits for
        // initPlayer.
        surfaceTexture = surface;
        Log.d(TAG, String.format("onSurfaceTextureAvailable() player = %s", player));

        if (player != null && videoRenderer != null) {
            player.sendMessage(videoRenderer,
                    MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, new Surface(surfaceTexture));
        }
    }

    /**
     * The view must be non-null; its clicks go through the same toggle as taps on this view.
     */
    public void setControlView(VideoStreamingControlView view) {
        controlView = view;
        controlView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlay();
            }
        });
    }

    /**
     * A down followed by an up within 200 ms counts as a tap. For example, down at 1000 and up at
     * 1150 gives 150 < 200 and toggles, while an up at 1250 gives 250 and does not.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        Log.d(TAG, String.format("onTouchEvent() ev = %s", ev.getAction()));

        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            lastTouchDown = System.currentTimeMillis();
        } else if (action == MotionEvent.ACTION_UP) {
            if (System.currentTimeMillis() - lastTouchDown < 200) {
                togglePlay();
            }
        }

        return false;
    }

    /**
     * Chooses by the player's play flag and sends a matching analytics event; with no player it
     * does nothing.
     */
    private void togglePlay() {
        if (player != null) {
            if (player.getPlayWhenReady()) {
                pause();
                AnalyticsWrapper.sendButtonPressEvent("live_video_pause");
            } else {
                play();
                AnalyticsWrapper.sendButtonPressEvent("live_video_play");
            }
        }
    }

    /**
     * Keeps the screen on even when there is no player. Each call seeks to position 0, so resuming
     * after pause does not continue from the paused position. The control view gets set(false),
     * the opposite of pause.
     */
    public void play() {
        Log.d(TAG, "play()");
        setKeepScreenOn(true);
        if (player != null) {
            player.setPlayWhenReady(true);
            if (controlView != null) {
                controlView.set(false);
            }
            player.seekTo(0);

            imageView.setVisibility(GONE);
        }
    }

    /**
     * Releases the keep-screen-on flag and puts the control view in the paused state, set(true).
     */
    public void pause() {
        setKeepScreenOn(false);
        if (player != null) {
            player.setPlayWhenReady(false);
            if (controlView != null) {
                controlView.set(true);
            }
        }
    }

    public void setImageViewBackgroundEnabled() {
        imageView.setBackgroundResource(R.drawable.live_video_brand_bg);
    }

    public void setShowIcon(boolean showIcon) {
        imageView.setVisibility(showIcon ?  VISIBLE : GONE);
    }



    /**
     * The renderer gets a new Surface only when the texture object itself has changed, not on a
     * plain resize.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (this.surfaceTexture != surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
            if (player != null) {
                player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, new Surface(this.surfaceTexture));
            }
        }
    }

    /**
     * Clearing the field first stops later callbacks from attaching a texture that is being torn
     * down.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // blockingSendMessage waits until the renderer has dropped the surface before this
        // callback returns. Returning true lets the TextureView release the SurfaceTexture.
        this.surfaceTexture = null;

        if (player != null) {
            player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
        }

        return true;
    }

    /**
     * Runs for every frame. Normally the texture is the same object, so no message is sent.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        if (surfaceTexture != this.surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
            player.sendMessage(videoRenderer,
                    MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, new Surface(this.surfaceTexture));
        }
    }

    /**
     * READY hides the spinner that initPlayer showed. ENDED runs onVideoEnded, which also releases
     * the player. Other states leave the UI as it is.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        Log.d(TAG,
                String.format("() state = %s - prev state = %s", getStateString(playbackState), getStateString(lastPlayerState)));

        switch (playbackState) {
            case STATE_READY:
                progressBar.setVisibility(View.GONE);
                break;
            case STATE_ENDED:
                onVideoEnded();
                break;
            default:
                break;
        }

        lastPlayerState = playbackState;
    }

    @Override
    public void onPlayWhenReadyCommitted() {

    }

    /**
     * Shows the placeholder on a grey background and hides the spinner and controls. controlView
     * must already be set. Clearing videoSize makes the next measure fall back to 16:9.
     */
    public void setVideoEnded() {
        imageView.setBackgroundResource(R.drawable.live_video_grey_bg);
        imageView.setVisibility(VISIBLE);
        progressBar.setVisibility(View.GONE);
        controlView.setVisibility(View.GONE);

        videoSize = null;
    }

    /**
     * The UI is updated and the listener notified while the player still exists, and only then is
     * the player released.
     */
    public void onVideoEnded() {

        setVideoEnded();

        if (listener != null) {
            listener.onVideoStreamingEnded();
        }

        stopAndRelease();
    }


    /**
     * Posted so the listener and spinner are touched on the UI thread. The spinner is hidden after
     * the listener runs.
     */
    @Override
    public void onPlayerError(final ExoPlaybackException error) {
        Log.d(TAG, "onPlayerError()");
        error.printStackTrace();

        post(new Runnable() {
            @Override
            public void run() {

                if (listener != null) {
                    listener.onVideoStreamingError();
                }
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This runs on the main looper given to singleLoad. The renderers must
     * exist before initPlayer prepares the player with them.
     */
    @Override
    public void onSingleManifest(HlsPlaylist manifest) {
        Log.d(TAG, "onSingleManifest()");

        // The renderers are rebuilt from this playlist, and mainHandler as stored by setVideoUrl
        // is used as the video renderer's event handler.
        makeHlsRenderer(getContext(), manifest);

        initPlayer();
    }

    @Override
    public void onSingleManifestError(final IOException e) {
        Log.e(VideoStreamingView.class.getSimpleName(), "onSingleManifestError()");
        e.printStackTrace();

        // The listener is notified on the UI thread through post.
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoUrlError();
                }
            }
        });
    }

    /**
     * Also called from onRestoreInstanceState with rotation 0 and ratio 0, which are not read
     * here. Setting the same layout params again requests a new layout, so onMeasure picks up the
     * new ratio.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.d(TAG, String.format("onVideoSizeChanged() size = %s x %s", width, height));

        videoSize = new int[] {width, height};

        setLayoutParams(getLayoutParams());
    }

    public int[] getVideoSize() {
        return videoSize;
    }

    public void setVolume(boolean v) {
        if (player != null && audioRenderer != null) {
            player.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, v ? 1.f : 0.f);
        }
    }

    /**
     * Height comes from the width in the spec, whatever its mode, times height over width. For
     * example, with no video size and a width of 1080, 0.5625 * 1080 = 607.5, truncated to 607. A
     * 640x480 video at a width of 1080 gives 0.75 * 1080 = 810. Zero results are raised to 1, so
     * both specs stay EXACTLY at a positive size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float ar = videoSize != null ? (float) videoSize[1] / (float) videoSize[0] : 9.f / 16.f;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (ar * width);
        width = width > 0 ? width : 1;
        height = height > 0 ? height : 1;

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                 MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Used only for log output; values that match no constant log as "?".
     */
    private String getStateString(int state) {
        switch (state) {
            case STATE_NULL:
                return "NULL";
            case STATE_IDLE:
                return "IDLE";
            case STATE_PREPARING:
                return "PREPARING";
            case STATE_BUFFERING:
                return "BUFFERING";
            case STATE_READY:
                return "READY";
            case STATE_ENDED:
                return "ENDED";
            default:
                return "?";
        }
    }

    /**
     * This and the next four handlers are empty members of the renderer event interface; only
     * onVideoSizeChanged is acted on.
     */
    @Override
    public void onDroppedFrames(int i, long l) {

    }

    @Override
    public void onDrawnToSurface(Surface surface) {

    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {

    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {

    }

    @Override
    public void onDecoderInitialized(String s, long l, long l1) {

    }

    /**
     * -1 marks an unknown width or height. The URL is saved, but restoring only assigns the field
     * and does not start a player. After a restore, setVideoUrl with the same URL counts as
     * unchanged.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        ss.videoWidth = videoSize != null ? videoSize[0] : -1;
        ss.videoHeight = videoSize != null ? videoSize[1] : -1;
        ss.videoUrl = videoUrl != null ? videoUrl : null;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        int w = ss.videoWidth;
        int h = ss.videoHeight;
        // The size is restored only when both values are known, and it goes through
        // onVideoSizeChanged so the layout is requested again.
        if (w != -1 && h != -1) {
            onVideoSizeChanged(w, h, 0, 0);
        }

        videoUrl = ss.videoUrl;
    }

    /**
     * The parcel holds width, height, then URL, and the Parcel constructor must read them back in
     * that same order.
     */
    static class SavedState extends BaseSavedState {
        int videoWidth;
        int videoHeight;
        String videoUrl;

        SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            videoWidth = in.readInt();
            videoHeight = in.readInt();
            videoUrl = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(videoWidth);
            out.writeInt(videoHeight);
            out.writeString(videoUrl);
        }

        /**
         * Lets the framework rebuild SavedState from a parcel when the view's state is restored.
         */
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
