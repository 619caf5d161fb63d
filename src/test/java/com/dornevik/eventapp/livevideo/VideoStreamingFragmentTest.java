/*
 * Tests the floating live-video player in MainActivity: when it appears, expanding and collapsing
 * it, the audio and play controls, the stream ending and being retried, and a landscape drag to
 * full screen. @Before replaces RxJava's computation scheduler with a TestScheduler, so
 * LiveVideoApiChecker's polling runs only when poll() advances that clock by 60 seconds. UI time
 * is moved by UiClock's tick and waitTicking. open() builds the activity and caches the fragment,
 * panel and player that the tests use. @After stops the checker, resets the hooks and restarts
 * StubApiServer without a start time.
 */
package com.dornevik.eventapp.livevideo;

import static com.dornevik.eventapp.UiClock.tick;
import static com.dornevik.eventapp.UiClock.waitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.livevideo.views.DraggablePanel;
import com.dornevik.eventapp.livevideo.views.VideoStreamingControlView;
import com.dornevik.eventapp.livevideo.views.VideoStreamingView;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import nl.jalnedex.projectx.events.R;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import stubs.api.StubApiServer;

/**
 * The live video, as a user sees it: LiveVideoApiChecker polls the stand-in's event status every
 * 60 s (its clock is a TestScheduler here) and MainActivity hands the answer to the player.
 */
public class VideoStreamingFragmentTest extends AppTestBase {

    /**
     * Nothing scheduled on this clock runs until advanceTimeBy is called on it.
     */
    private final TestScheduler pollClock = new TestScheduler();
    private MainActivity activity;
    private VideoStreamingFragment fragment;
    private DraggablePanel panel;
    private VideoStreamingView player;

    @Before
    public void pollOnTestClock() {
        // The hook is set first; stopping and restarting the checker afterwards makes it subscribe
        // again, now on pollClock, instead of keeping a subscription made earlier.
        RxJavaHooks.setOnComputationScheduler(s -> pollClock);
        LiveVideoApiChecker.getInstance().stop();
        LiveVideoApiChecker.getInstance().start();
    }

    @After
    public void restore() {
        LiveVideoApiChecker.getInstance().stop();
        RxJavaHooks.reset();
        // The restart drops the start times that tests set on the server.
        StubApiServer.start(StubApiServer.DEFAULT_PORT);
    }

    @Test
    public void playerAppearsWhenThereIsVideoAndItsControlsChangeIt() throws Exception {
        open();
        // Until the first poll has been answered, the panel stays hidden.
        assertEquals(View.GONE, panel.getVisibility());
        poll();
        waitTicking(() -> panel.getVisibility() == View.VISIBLE);
        // When it first appears, the player is collapsed.
        assertTrue(panel.isCollapsed());

        // A tap on the icon opens the player full size and plays the stand-in's stream.
        tapPanel();
        waitTicking(() -> !panel.isCollapsed() && player.getState() == ExoPlayer.STATE_READY && player.isPlaying());
        VideoStreamingControlView controls = fragment.getView().findViewById(R.id.video_control_view);
        assertFalse(showsPlayIcon(controls));

        fragment.getView().findViewById(R.id.toggle_audio_button).performClick();
        // The volume is the audio renderer's last MSG_SET_VOLUME value: the toggle sets it to 0,
        // and a second toggle sets it back to 1.
        waitTicking(() -> Float.valueOf(0f).equals(volume()));
        fragment.getView().findViewById(R.id.toggle_audio_button).performClick();
        waitTicking(() -> Float.valueOf(1f).equals(volume()));

        // A tap on the controls alternates between pause and play, and the showPlayIcon flag
        // follows it.
        controls.performClick();
        assertFalse(player.isPlaying());
        assertTrue(showsPlayIcon(controls));
        controls.performClick();
        assertTrue(player.isPlaying());

        fragment.getView().findViewById(R.id.minimize_button).performClick();
        waitTicking(() -> panel.isCollapsed());
        // Minimising only collapses the panel; playback continues.
        assertTrue(player.isPlaying());

        tapPanel();
        waitTicking(() -> !panel.isCollapsed());
        fragment.getView().findViewById(R.id.close_video_streaming_button).performClick();
        waitTicking(() -> panel.isCollapsed());
        // Closing collapses the panel and releases the player to STATE_NULL, while the panel
        // itself stays visible.
        assertEquals(VideoStreamingView.STATE_NULL, player.getState());
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void noVideoKeepsThePlayerHidden() throws Exception {
        open();
        // The first race (the 10 km, 75 minutes before the marathon) starts in half an hour: live
        // tracking is open, the stream is not.
        StubApiServer.start(StubApiServer.DEFAULT_PORT, new Date(new Date().getTime() + 105 * 60_000L));
        poll();
        // videoEnded is a private field read by reflection; it turning true shows that the poll's
        // answer has been handled.
        waitTicking(() -> ReflectionHelpers.<Boolean>getField(fragment, "videoEnded"));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(VideoStreamingView.STATE_NULL, player.getState());
    }

    /** The stream ends while watched: a message, the grey ended panel; a tap offers Retry, which brings it back. */
    @Test
    public void streamEndsAndRetryBringsItBack() throws Exception {
        open();
        poll();
        waitTicking(() -> panel.getVisibility() == View.VISIBLE);
        tapPanel();
        // Ready: the playlist has loaded (before that, the stand-in's restart below would fail its download).
        waitTicking(() -> player.isPlaying() && player.getState() == ExoPlayer.STATE_READY);

        // Two days later the stream is over.
        StubApiServer.start(StubApiServer.DEFAULT_PORT, new Date(new Date().getTime() - 2 * 86_400_000L));
        poll();
        waitTicking(() -> panel.isCollapsed() && ReflectionHelpers.<Boolean>getField(fragment, "videoEnded"));
        // Ending shows a toast and releases the player, but leaves the collapsed panel on screen.
        assertEquals(activity.getString(R.string.live_video_stopped_playing), ShadowToast.getTextOfLatestToast());
        assertEquals(VideoStreamingView.STATE_NULL, player.getState());
        assertEquals(View.VISIBLE, panel.getVisibility());

        // A tap now only asks whether to retry; the stream is back by then.
        StubApiServer.start(StubApiServer.DEFAULT_PORT);
        tapPanel();
        // While the stream is marked ended, a tap does not expand the panel; it shows a snackbar
        // instead.
        assertTrue(panel.isCollapsed());
        // The snackbar has no id of its own here, so its layout is found by searching the window's
        // view tree by type.
        Snackbar.SnackbarLayout bar = find(activity.getWindow().getDecorView(), Snackbar.SnackbarLayout.class);
        assertNotNull(bar);
        assertEquals(activity.getString(R.string.live_video_not_available),
                ((TextView) bar.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        bar.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The Retry action clears videoEnded, after which the next tap opens the player again.
        waitTicking(() -> !ReflectionHelpers.<Boolean>getField(fragment, "videoEnded"));
        tapPanel();
        waitTicking(() -> !panel.isCollapsed() && player.isPlaying() && player.getState() == ExoPlayer.STATE_READY);
    }

    /** In landscape a drag up opens the player full screen, and Back brings the small player and the system bars back. */
    @Test
    public void landscapeDragGoesFullscreenAndBackLeavesIt() throws Exception {
        // The qualifier is set before open, so the activity is built in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        open();
        poll();
        waitTicking(() -> panel.getVisibility() == View.VISIBLE);
        // All event times derive from the same uptime t. The finger goes down at y 300 and moves
        // to y 100 after 300 ms, a 200-pixel drag upwards, which puts the panel more than half
        // open before the release at t + 310.
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        tick(300);
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 10, 100, 0));
        assertTrue(panel.getPercent() > 0.5f);
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 310, MotionEvent.ACTION_UP, 10, 100, 0));
        waitTicking(() -> !panel.isCollapsed() && player.isPlaying());
        // Both flags must be set; masking ignores any other visibility bits.
        int fullscreen = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(fullscreen, activity.getWindow().getDecorView().getSystemUiVisibility() & fullscreen);

        activity.onBackPressed();
        waitTicking(() -> panel.isCollapsed());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & fullscreen);
        // Back leaves full screen and collapses the player, without finishing the activity.
        assertFalse(activity.isFinishing());
    }

    // ------------------------------------------------------------------------------------------

    private void open() throws Exception {
        // MainActivity adds the player only once the configuration downloaded at start is in (the
        // bundled one has the live-tracking window in the future).
        waitFor(() -> ConfigManager.getInstance().isLiveTrackingCurrentlyAvailable());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The player fragment is found by the tag MainActivity adds it under, and the panel and
        // player views are taken from its view.
        fragment = (VideoStreamingFragment) activity.getSupportFragmentManager().findFragmentByTag("VideoStreamingFragment");
        panel = fragment.getView().findViewById(R.id.draggable_panel);
        player = fragment.getView().findViewById(R.id.video_streaming_view);
    }

    private void poll() {
        // Each call lets 60 more seconds pass on pollClock and runs whatever the checker scheduled
        // within that time.
        pollClock.advanceTimeBy(60, TimeUnit.SECONDS);
    }

    /** A quick tap on the floating panel. */
    private void tapPanel() {
        // Down and up at the same point 50 ms apart make a tap rather than a drag; tick(50) moves
        // the UI clock to the up event's time.
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        tick(50);
    }

    private Object volume() {
        MediaCodecAudioTrackRenderer audio = player.getAudioTrackRenderer();
        // This is null until the audio renderer exists, which is why callers compare with
        // Float.valueOf(...).equals instead of unboxing.
        return audio != null ? audio.getMessage(MediaCodecAudioTrackRenderer.MSG_SET_VOLUME) : null;
    }

    private static boolean showsPlayIcon(VideoStreamingControlView controls) {
        // showPlayIcon is a private field of the control view, read by reflection.
        return ReflectionHelpers.<Boolean>getField(controls, "showPlayIcon");
    }

    /**
     * Depth-first search of a view tree for the first view of the given type, returning null if
     * there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
