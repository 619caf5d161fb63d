/*
 * Runs a live video player inside a draggable panel that collapses to a small icon or thumbnail
 * and expands to full view. Status responses arrive through setupVideo, which stores the stream
 * URL, shows or hides the panel and marks the stream as ended or restarted. The first expansion
 * after a close or full stop loads the URL and starts playback. Once the screen size is known, a
 * portrait or landscape panel listener is chosen: it scales or fades the overlays as the panel is
 * dragged, and in landscape it asks the host activity to toggle fullscreen. The instance is
 * retained: on a configuration change onStop keeps the player for onCreateView, and saved playing
 * and maximized flags are applied in onResume.
 */
package com.dornevik.eventapp.livevideo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.livetracking.models.GetPositionResponse;
import com.dornevik.eventapp.livevideo.views.DraggablePanel;
import com.dornevik.eventapp.livevideo.views.VideoStreamingControlView;
import com.dornevik.eventapp.livevideo.views.VideoStreamingView;
import com.dornevik.eventapp.util.AnimationListenerAdapter;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A simple {@link Fragment} subclass.
 */

public class VideoStreamingFragment extends Fragment implements VideoStreamingView.VideoStreamingEventListener, View.OnClickListener {

    public static final String TAG = "VideoStreamingFragment";

    /**
     * The host activity must implement this, because onAttach casts the context to it and throws
     * ClassCastException for any other context.
     */
    public interface VideoStreamingFragmentListener {
        void toggleFullscreen(boolean fullscreen);
    }

    private VideoStreamingFragmentListener listener;
    private VideoStreamingView videoStreamingView;
    private DraggablePanel draggablePanel;
    private RelativeLayout controlPanel;
    private VideoStreamingControlView videoControlView;
    private RelativeLayout titleContainer;
    private String videoUrl;
    private ImageView toggleAudioButton;
    /**
     * Bound to the looper of the thread that builds the fragment; it schedules the control
     * fade-out and is passed to the view with every URL.
     */
    private Handler mainHandler = new Handler();
    /**
     * Last audio state chosen by the user; onCreateView uses it to set the button's icon and tag,
     * so it survives view rebuilds of the retained fragment.
     */
    private boolean audioOn = true;

    /**
     * Set only in onStop during a configuration change, so the next onCreateView can give the
     * running player back to the new view; a full stop sets these to null.
     */
    private ExoPlayer exoPlayer;
    private MediaCodecVideoTrackRenderer videoTrackRenderer;
    private MediaCodecAudioTrackRenderer audioTrackRenderer;
    /**
     * Lets onCreateView make the panel visible again after the view is rebuilt.
     */
    private boolean showingPlayer;
    /**
     * Set when the stream ends or is unavailable; it keeps the video controls hidden and puts the
     * panel in click-only mode until a new URL arrives.
     */
    private boolean videoEnded;
    /**
     * Cleared on close and on a full stop, so the next expansion loads the URL and starts playback
     * again; while set, setupVideo pushes new URLs straight to the view.
     */
    private boolean clickedOnPlayer;
    /**
     * Never cleared once set; setupVideo uses it to decide whether a stream end only releases the
     * player or hides the whole panel.
     */
    private boolean clickedOnPlayerOnce;

    public static final String KEY_IS_PLAYING = "isPlaying";
    public static final String KEY_MAXIMIZE = "maximize";
    /**
     * Restore flags, each consumed once in onResume.
     */
    private boolean shouldStartPlaying;
    private boolean shouldMaximize;

    /**
     * Height given to setScreenSize; the portrait listener scales overlay heights by it.
     */
    private int bgFullHeight;

    public VideoStreamingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (VideoStreamingFragmentListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps the URL, flags and any saved player across rotation, while the views are
        // rebuilt and nulled in onDestroyView.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(savedInstanceState != null) {
            shouldStartPlaying = savedInstanceState.getBoolean(KEY_IS_PLAYING, false);
            shouldMaximize = savedInstanceState.getBoolean(KEY_MAXIMIZE, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        shouldStartPlaying = videoStreamingView != null && videoStreamingView.isPlaying();
        // Because of short-circuiting, draggablePanel is read only when a view exists and is
        // playing, so the panel is stored as maximized only if video was playing.
        shouldMaximize = shouldStartPlaying && !draggablePanel.isCollapsed();
        outState.putBoolean(KEY_IS_PLAYING, shouldStartPlaying);
        outState.putBoolean(KEY_MAXIMIZE, shouldMaximize);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.video_streaming_fragment, container, false);
        videoStreamingView = (VideoStreamingView)ret.findViewById(R.id.video_streaming_view);
        videoControlView = (VideoStreamingControlView)ret.findViewById(R.id.video_control_view);
        draggablePanel = (DraggablePanel) ret.findViewById(R.id.draggable_panel);
        toggleAudioButton = (ImageView) ret.findViewById(R.id.toggle_audio_button);
        controlPanel = (RelativeLayout)ret.findViewById(R.id.video_controls_container);
        titleContainer = (RelativeLayout) ret.findViewById(R.id.video_title_container);

        // Sends the view's end and error callbacks to this fragment.
        videoStreamingView.setListener(this);

        videoStreamingView.setControlView(videoControlView);

        ret.findViewById(R.id.minimize_button).setOnClickListener(this);
        ret.findViewById(R.id.minimize_text_view).setOnClickListener(this);

        // The tag holds the audio state the next click will apply, the opposite of audioOn, so
        // audio on gives tag false with the volume-up icon.
        toggleAudioButton.setTag(!audioOn);
        toggleAudioButton.setImageResource(audioOn ? R.drawable.ic_volume_up_white_48dp : R.drawable.ic_volume_off_white_48dp);
        toggleAudioButton.setOnClickListener(this);
        ret.findViewById(R.id.close_video_streaming_button).setOnClickListener(this);

        // Reattaches a player kept across a configuration change, so playback continues without
        // being rebuilt.
        if(exoPlayer != null) {
            videoStreamingView.setPlayer(exoPlayer, videoTrackRenderer, audioTrackRenderer);
        }

        if(showingPlayer) {
            draggablePanel.setVisibility(View.VISIBLE);
        }

        // Screen size is measured from the activity's main container, not from this fragment's own
        // view.
        View content = getActivity().findViewById(R.id.main_activity_container);
        setupScreenSizeComputation(content);

        return ret;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_video_streaming_button:
                // Closing resets the player and clears clickedOnPlayer, so the next expansion
                // reloads the URL; the collapsed target is set to the icon size before collapsing.
                videoStreamingView.reset();
                clickedOnPlayer = false;
                setDraggablePanelCollapsedSize(R.dimen.draggable_panel_collapsed_icon_width, R.dimen.draggable_panel_collapsed_icon_height);
                draggablePanel.collapse();
                AnalyticsWrapper.sendButtonPressEvent("live_video_close_button");
                break;
            case R.id.toggle_audio_button:
                toggleAudioButton(view);
                AnalyticsWrapper.sendButtonPressEvent("live_video_toggle_audio");
                break;
            case R.id.minimize_button:
            case R.id.minimize_text_view:
                draggablePanel.collapse();
                AnalyticsWrapper.sendButtonPressEvent("live_video_minimize");
                break;
        }
    }

    private void toggleAudioButton(final View button) {
        // Example: tag false means the icon becomes volume-off, the tag flips to true,
        // setVolume(false) is called and audioOn becomes false; a missing tag counts as false.
        Boolean value = (Boolean)button.getTag();

        if(value == null) {
            value = false;
        }

        ((ImageView)button).setImageResource(value ? R.drawable.ic_volume_up_white_48dp : R.drawable.ic_volume_off_white_48dp);
        button.setTag(!value);
        videoStreamingView.setVolume(value);

        audioOn = value;
    }

    /**
     * In landscape the size comes at once from the display; in portrait it waits for the content's
     * first layout, uses the measured size, then removes itself so it runs only once.
     */
    private void setupScreenSizeComputation(final View content) {

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(Build.VERSION.SDK_INT >= 17) {
                try {
                    Point point = new Point();
                    // getRealSize exists from API 17; if the method is missing, the catch falls
                    // through to the display metrics below.
                    getActivity().getWindowManager().getDefaultDisplay().getRealSize(point);
                    setScreenSize(point.x, point.y);
                    return;
                } catch(NoSuchMethodError e) {
                    e.printStackTrace();
                }
            }
            DisplayMetrics m = getResources().getDisplayMetrics();
            setScreenSize(m.widthPixels, m.heightPixels);
        }
       else {
            content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {

                    // The listener removal method was renamed in API 16, so older versions use the
                    // deprecated name.
                    if (Build.VERSION.SDK_INT >= 16) {
                        content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    setScreenSize(content.getWidth(), content.getHeight());
                }
            });
        }
    }

    /**
     * Handles the back press
     *
     * @return true if the back press is handled, false otherwise
     */
    public boolean onBackPressed() {
        /**
         * Go to small screen
         */
        boolean handled = false;

        // Returns false when the panel is already collapsed or the view is gone, so the caller
        // handles the back press.
        if (draggablePanel != null && !draggablePanel.isCollapsed()) {

            draggablePanel.collapse();
            handled = true;
        }

        return handled;
    }

    private void showPlayer() {
        if(draggablePanel != null) {
            draggablePanel.setVisibility(View.VISIBLE);
        }
        // Remembered so onCreateView shows the panel again after a rebuild.
        showingPlayer = true;
    }

    @Override
    public void onVideoStreamingEnded() {
        handleVideoStreamingEnd(true);
    }

    private void postHideControls(long delay) {
        // Removing first leaves at most one pending hide, so each touch restarts the delay instead
        // of stacking fade-outs.
        mainHandler.removeCallbacks(hideControlsRunnable);
        mainHandler.postDelayed(hideControlsRunnable, delay);
    }

    /**
     * Shows or hides the controls right away, cancelling any pending hide.
     * The video controls stay hidden once the video has ended.
     */
    private void setControlsVisibility(boolean show) {
        mainHandler.removeCallbacks(hideControlsRunnable);

        if(controlPanel != null) {
            // The outer control panel always follows show; only the video control view is forced
            // hidden after the end.
            controlPanel.setAlpha(show ? 1f : 0f);
            controlPanel.setVisibility(show ? View.VISIBLE : View.GONE);

            if(videoEnded) {
                show = false;
            }

            videoControlView.setAlpha(show ? 1f : 0f);
            videoControlView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fades the control panel, and the video controls if the stream has not ended, over 750 ms;
     * when the fade ends, setControlsVisibility(false) makes them GONE.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if(controlPanel != null) {
                controlPanel.clearAnimation();

                AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
                alpha.setDuration(750);
                alpha.setInterpolator(new AccelerateDecelerateInterpolator());
                alpha.setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setControlsVisibility(false);
                    }
                });
                // The same animation object drives both views, so they fade together.
                controlPanel.startAnimation(alpha);
                if(!videoEnded) {
                    videoControlView.startAnimation(alpha);
                }
            }
        }
    };

    private void setFullscreen(boolean fullscreen) {
        // After onDetach the listener is null and the request is dropped.
        if(listener != null) {
            listener.toggleFullscreen(fullscreen);
        }
    }

    /**
     * Marks the video as ended, collapses the panel to the icon size and
     * optionally shows a message to the user.
     */
    private void handleVideoStreamingEnd(boolean showMessage) {

        videoEnded = true;

        // The icon-size target is set before collapse; the aspect-ratio branch in
        // setDraggablePanelCollapsedSize applies only while the player is ready and playing.
        setDraggablePanelCollapsedSize(R.dimen.draggable_panel_collapsed_icon_width, R.dimen.draggable_panel_collapsed_icon_height);

        if(draggablePanel != null) {
            draggablePanel.collapse();
            // Cleared again only by handleVideoStreamingRestart; onResume also re-applies it from
            // videoEnded.
            draggablePanel.setOnlyHandleClick(true);
        }

        if(videoStreamingView != null) {
            // Clearing the URL in both the view and the field stops onResume or a later expansion
            // from loading the ended stream until setupVideo supplies a URL.
            videoStreamingView.setVideoUrl(null, mainHandler);
            videoStreamingView.setVideoEnded();
        }

        videoUrl = null;

        // No toast when detached, because getActivity is null then.
        if(getActivity() != null && showMessage){
            Toast.makeText(getActivity(), R.string.live_video_stopped_playing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles video streaming restart from a previous end
     */
    private void handleVideoStreamingRestart() {
        // Reached only from setupVideo, when a URL different from the stored one arrives after an
        // end.
        videoEnded = false;

        if(draggablePanel != null) {
            draggablePanel.setOnlyHandleClick(false);
        }

        if(videoStreamingView != null) {
            videoStreamingView.setImageViewBackgroundEnabled();
        }
    }

    @Override
    public void onVideoStreamingError() {
        // Ends without a toast and then runs the close button's click path, which resets the
        // player and collapses to the icon size.
        handleVideoStreamingEnd(false);

        View view = getView();
        if(view != null) {
            view.findViewById(R.id.close_video_streaming_button).performClick();
        }

        handleVideoStreamingEnd(false);
    }

    @Override
    public void onVideoUrlError() {
        // Runs the same close path as a button press, then marks the stream ended without a
        // message.
        View view = getView();
        if(view != null) {
            view.findViewById(R.id.close_video_streaming_button).performClick();
        }

        handleVideoStreamingEnd(false);
    }

    /**
     * Panel behavior shared by both orientations; each subclass adds onPercentageChange, and
     * landscape also toggles fullscreen.
     */
    public abstract class DraggablePanelStateChangeListener implements DraggablePanel.OnStateChangeListener {

        @Override
        public void onExpanded() {
            setControlsVisibility(true);
            // Expanding shows the controls and schedules them to fade after two seconds.
            postHideControls(2000);

            // Only the first expansion since the last close or stop loads the URL and starts
            // playback; later expansions leave the current playback running.
            if(!clickedOnPlayer) {
                videoStreamingView.setVideoUrl(videoUrl, mainHandler);
                videoStreamingView.play();
                clickedOnPlayer = true;
                clickedOnPlayerOnce = true;
            }

            int width = getResources().getDimensionPixelSize(R.dimen.draggable_panel_collapsed_video_width);
            int height = getResources().getDimensionPixelSize(R.dimen.draggable_panel_collapsed_video_height);

            if(draggablePanel != null) {
                draggablePanel.setCollapsedSize(width, height);
            }

            // The collapsed target becomes the thumbnail size, with its height following the
            // video's aspect ratio once playback is ready.
            setDraggablePanelCollapsedSize(R.dimen.draggable_panel_collapsed_video_width, R.dimen.draggable_panel_collapsed_video_height);
        }

        @Override
        public void onCollapsed() {

        }

        @Override
        public void onTouch() {
            // A touch on the expanded panel shows the controls again and restarts the two-second
            // fade.
            if(draggablePanel != null && !draggablePanel.isCollapsed()) {
                setControlsVisibility(true);
                postHideControls(2000);
            }
        }

        @Override
        public void onOnlyHandledClickClick() {
            // Only after an end does a tap on the collapsed panel show a long snackbar with a
            // retry action.
            if(videoEnded && getActivity() != null) {
                final Snackbar snackbar = Snackbar.make(getView(), R.string.live_video_not_available, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.retry, view -> {
                    if (snackbar != null) {
                        Snackbar.SnackbarLayout view1 = (Snackbar.SnackbarLayout) snackbar.getView();
                        // Adds a progress bar inside the snackbar as a loading sign while the
                        // status request runs.
                        view1.addView(new ProgressBar(getContext()));

                        // The request runs on a new thread and results come back on the main
                        // thread; a status response goes to setupVideo, which restarts playback
                        // when it carries a new URL.
                        EventRetrofitApiClient.getLiveService().getEventStatus(EventApp.getApp().getEventId())
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<GetPositionResponse>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        snackbar.dismiss();
                                        // On failure, shows the prompt again so the user can
                                        // retry.
                                        onOnlyHandledClickClick();
                                    }

                                    @Override
                                    public void onNext(GetPositionResponse getPositionResponse) {
                                        setupVideo(getPositionResponse);
                                        snackbar.dismiss();
                                    }
                        });
                    }
                });

                snackbar.show();
            }
        }
    }

    public void setupVideo(final GetPositionResponse response) {
        // When a stream exists, the URL is stored, sent to the view only if the player was already
        // opened, and the panel is shown. Example: after an end the stored URL is null, so any URL
        // that arrives counts as new and triggers a restart.
        if(response.hasVideo) {
            boolean shouldCallSetNewVideoUrl = !response.videoUrl.equals(videoUrl);
            videoUrl = response.videoUrl;

            if(clickedOnPlayer && videoStreamingView != null) {
                videoStreamingView.setVideoUrl(videoUrl, mainHandler);
            }

            showPlayer();

            if(shouldCallSetNewVideoUrl && videoEnded) {
                handleVideoStreamingRestart();
            }
        }
        else if(!videoEnded) {
            boolean showMessage = false;

            if(draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE) {
                showMessage = true;
            }

            if(clickedOnPlayerOnce) {
                if(videoStreamingView != null) {
                    videoStreamingView.stopAndRelease();
                    videoStreamingView.setVideoEnded();
                }
            }
            else {
                showingPlayer = false;

                if(draggablePanel != null) {
                    draggablePanel.setVisibility(View.GONE);
                }
            }
            handleVideoStreamingEnd(showMessage);
        }
    }

    /**
     * Portrait overlays grow with the drag: for example, bgFullHeight 1920 and percent 0.5 give
     * height 960 and alpha 0.5; at zero the width is 0, so they take no space.
     */
    DraggablePanel.OnStateChangeListener portraitDraggablePanelListener = new DraggablePanelStateChangeListener() {
        @Override
        public void onPercentageChange(float percent) {

            if(controlPanel != null) {
                ViewGroup.LayoutParams params = controlPanel.getLayoutParams();
                    params.height = (int)(bgFullHeight * percent);
                    params.width = percent <= 0 ?  0 : ViewGroup.LayoutParams.MATCH_PARENT;
                controlPanel.setLayoutParams(params);
                controlPanel.setAlpha(percent);

                if(titleContainer != null) {
                    params = titleContainer.getLayoutParams();
                    params.height = (int)(bgFullHeight * percent);
                    params.width = percent <= 0 ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
                    titleContainer.setLayoutParams(params);
                    titleContainer.setAlpha(percent);
                }
            }
        }
    };

    /**
     * Landscape overlays either fill the parent or have zero size, with only the alpha following
     * the drag; full expansion and collapse switch fullscreen on and off.
     */
    DraggablePanel.OnStateChangeListener landscapeDraggablePanelListener = new DraggablePanelStateChangeListener() {
        @Override
        public void onPercentageChange(float percent) {
            if(controlPanel != null) {
                ViewGroup.LayoutParams params = controlPanel.getLayoutParams();
                    params.height = percent <= 0 ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
                    params.width = percent <= 0 ?  0 : ViewGroup.LayoutParams.MATCH_PARENT;
                controlPanel.setLayoutParams(params);
                controlPanel.setAlpha(percent);
            }
        }

        @Override
        public void onExpanded() {
            super.onExpanded();

            setFullscreen(true);
        }

        @Override
        public void onCollapsed() {
            super.onCollapsed();

            setFullscreen(false);
        }
    };

    /**
     * Width greater than height chooses the landscape listener, so 1080 by 1920 is portrait.
     * Passing the panel's current percent at once makes the overlays match its position before any
     * drag.
     */
    private void setScreenSize(int width, int height) {
        bgFullHeight = height;
        draggablePanel.setScreenSize(width, height);

        boolean isLandscape = width > height;

        DraggablePanel.OnStateChangeListener stateChangeListener = (isLandscape)
                ? landscapeDraggablePanelListener
                : portraitDraggablePanelListener;

        draggablePanel.setOnStateChangeListener(stateChangeListener);
        stateChangeListener.onPercentageChange(draggablePanel.getPercent());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The URL is given again to the view, which may have been recreated.
        if(videoUrl != null && videoStreamingView != null) {
            videoStreamingView.setVideoUrl(videoUrl, mainHandler);
        }

        boolean maximize = draggablePanel != null && !draggablePanel.isCollapsed();
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Fullscreen only in landscape with the panel expanded; otherwise it is turned off.
        setFullscreen(isLandscape && maximize);


        // While playing, the controls fade after 500 ms; if playback never started or has ended,
        // they are hidden at once.
        if(videoStreamingView.isPlaying()) {
            postHideControls(500);
        }
        else if(!clickedOnPlayer || videoEnded) {
            setControlsVisibility(false);
        }

        draggablePanel.setOnlyHandleClick(videoEnded);

        // Thumbnail size applies only after playback started and before an end; otherwise the icon
        // size is used.
        boolean videoCollapsed = clickedOnPlayer && !videoEnded;
        int width = videoCollapsed ? R.dimen.draggable_panel_collapsed_video_width : R.dimen.draggable_panel_collapsed_icon_width;
        int height = videoCollapsed ? R.dimen.draggable_panel_collapsed_video_height : R.dimen.draggable_panel_collapsed_icon_height;
        setDraggablePanelCollapsedSize(width, height);
        videoStreamingView.setShowIcon(!clickedOnPlayer || videoEnded);

        if(videoEnded) {
            videoStreamingView.setVideoEnded();
        }

        // Restored flags start playback, and expand the panel if it was maximized, once only.
        if(shouldStartPlaying) {
            shouldStartPlaying = false;
            videoStreamingView.play();
            if(shouldMaximize) {
                shouldMaximize = false;
                draggablePanel.expand();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // True when the activity stops only for a configuration change; then the player is kept
        // for the next onCreateView. Otherwise it is fully reset and collapsed, and the next
        // expansion reloads the URL.
        boolean hasToBeMinified = getActivity().isChangingConfigurations();

        if(!hasToBeMinified) {
            videoStreamingView.reset();
            clickedOnPlayer = false;
            setDraggablePanelCollapsedSize(R.dimen.draggable_panel_collapsed_icon_width, R.dimen.draggable_panel_collapsed_icon_height);
            draggablePanel.collapse();
            exoPlayer = null;
            videoTrackRenderer = null;
            audioTrackRenderer = null;
        }
        else {
            exoPlayer = videoStreamingView.getExoPlayer();
            videoTrackRenderer = videoStreamingView.getVideoTrackRenderer();
            audioTrackRenderer = videoStreamingView.getAudioTrackRenderer();
        }
    }

    /**
     * Reads sizes from dimension resources. When the video is ready and playing, the height
     * becomes width times videoHeight over videoWidth: for example, width 320 and a 1280 by 720
     * video give ratio 0.5625 and height 180. It also needs videoStreamingView whenever
     * draggablePanel is set.
     */
    private void setDraggablePanelCollapsedSize(int widthResId, int heightResId) {

        if(draggablePanel != null) {
            int width = getResources().getDimensionPixelSize(widthResId);
            int height = getResources().getDimensionPixelSize(heightResId);

            int[] videoSize = videoStreamingView.getVideoSize();

            if(videoSize != null && videoStreamingView.getState() == ExoPlayer.STATE_READY && videoStreamingView.isPlaying()) {
                float ratio = videoSize[1] / (float)videoSize[0]; // Force float division
                height = (int)( width * ratio );
            }

            draggablePanel.setCollapsedSize(width, height);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The retained instance outlives its views, so the references are dropped; removing the
        // pending hide stops the runnable from firing after the view is gone.
        draggablePanel = null;
        videoStreamingView = null;
        controlPanel = null;
        mainHandler.removeCallbacks(hideControlsRunnable);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
