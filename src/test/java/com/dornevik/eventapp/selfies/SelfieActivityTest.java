/*
 * Drives SelfieActivity under Robolectric with native graphics and ShadowPictureCamera, which
 * returns a solid 1280 x 960 JPEG. Before each test it registers a back camera as id 0 and a front
 * camera as id 1. openSelfie starts the activity from MainActivity's intent and stores the
 * controller and activity in fields. openCamera grants the requested permissions and waits for
 * SelfieCameraFragment; the other helpers read these fields to find the current fragment and the
 * camera it holds. The tests check the saved and merged picture on disk, the share intent through
 * a rebuilt FileProvider, and the upload through plain HTTP requests to StubApiServer.
 */
package com.dornevik.eventapp.selfies;

import static com.dornevik.eventapp.UiClock.waitTicking;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.desmond.squarecamera.SquareCameraPreview;
import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import butterknife.internal.DebouncingOnClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;
import stubs.api.StubApiServer;

/**
 * The selfie, taken as a new user would from the drawer's event cam: permissions, the camera with
 * the event overlays from the stand-in, the merged picture saved under Pictures/&lt;event&gt;/,
 * shared and uploaded. Robolectric's camera has a front and a back camera here.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPictureCamera.class)
public class SelfieActivityTest extends AppTestBase {

    /**
     * Set by openSelfie and shared by every helper; pause() and resume() on it replay the
     * lifecycle a permission dialog causes.
     */
    private ActivityController<SelfieActivity> controller;
    private SelfieActivity selfie;

    @Before
    public void freshProcess() {
        // ButterKnife's debounce flag is static, so it persists across tests in one JVM; it is
        // reset so the first tap of a test is not swallowed.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // Orientations 90 for the back camera and 270 for the front one are the usual sensor
        // mounts, so preview and picture rotation are handled as on a phone.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Ids matter: 1 is the front camera the selfie screen starts with, and 0 is the back
        // camera reached through the switch.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    @Test
    public void aSelfieIsMergedWithTheOverlaySavedSharedAndUploaded() throws Exception {
        // Counted before any action, so the later check is relative and holds whatever earlier
        // tests uploaded.
        int before = selfiesOnTheServer();
        File pictures = new File(FileUtil.PICTURE_PATH);
        // Files already in the folder are remembered so the picture made by this test can be
        // picked out by difference.
        List<File> earlier = pictures.exists() ? Arrays.asList(pictures.listFiles()) : new ArrayList<>();
        SelfieCameraFragment camera = openCamera(true);
        // The front camera previews once the surface is there.
        surfaceCreated(camera);
        // The selfie screen opens the front camera, id 1, first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(openedCamera(camera)).isPreviewing());

        // The stand-in's two overlays, in the pager and the slider; pick the second (blue) one.
        ViewPager overlays = camera.getView().findViewById(R.id.overlay_view_pager);
        // The pager only fills once the overlays have arrived from the server, hence the wait.
        waitTicking(() -> overlays.getAdapter().getCount() == 2);
        LinearLayout slider = camera.getView().findViewById(R.id.image_slider);
        assertEquals(2, slider.getChildCount());
        // Tapping a thumbnail in the slider moves the pager to the same index.
        slider.getChildAt(1).findViewById(R.id.image_view).performClick();
        assertEquals(1, overlays.getCurrentItem());
        // Waits until the selected page's image is decoded, because the merged picture is drawn
        // from that drawable.
        waitTicking(() -> overlays.findViewWithTag(1) != null && ((ImageView) overlays.findViewWithTag(1)).getDrawable() != null);

        // The first tap takes the picture and shows it; the second tap on the same button confirms
        // it and opens the share screen.
        tap(camera.getView().findViewById(R.id.take_picture));
        assertEquals(View.VISIBLE, camera.getView().findViewById(R.id.picture_taken).getVisibility());
        tap(camera.getView().findViewById(R.id.take_picture));
        waitTicking(() -> current() instanceof SelfieShareFragment && current().getView() != null);
        View share = current().getView();
        waitTicking(() -> ((ImageView) share.findViewById(R.id.confirm_picture)).getDrawable() != null);

        // New files = current listing minus earlier ones; exactly one must remain.
        List<File> saved = new ArrayList<>(Arrays.asList(pictures.listFiles()));
        saved.removeAll(earlier);
        assertEquals(1, saved.size());
        File file = saved.get(0);
        assertTrue(file.getParentFile().getPath().endsWith("/Pictures/DornevikCityMarathon"));
        assertTrue(file.getName().endsWith(".jpg"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A JPEG, as its name and the share and upload types say.
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xD8, bytes[1] & 0xFF);
        Bitmap merged = BitmapFactory.decodeFile(file.getPath());
        // The camera delivers 1280 x 960, yet the saved picture is square, so it is cropped before
        // saving.
        assertEquals(merged.getWidth(), merged.getHeight());
        // Near the left edge at half height the overlay covers the picture, so its colour shows
        // there.
        assertColour(0x1565C0, merged.getPixel(2, merged.getHeight() / 2));
        // The centre is not covered by the overlay, so the camera's own colour shows there.
        assertColour(ShadowPictureCamera.PICTURE_COLOUR, merged.getPixel(merged.getWidth() / 2, merged.getHeight() / 2));

        ((SwitchCompat) share.findViewById(R.id.confirm_switch)).setChecked(true);
        // Must run before the share click, because the click asks the FileProvider for a URI to
        // the saved file.
        fileProviderOnThePicturesFolder();
        share.findViewById(R.id.share_picture).performClick();
        // Sharing starts a chooser that wraps the actual ACTION_SEND intent.
        Intent chooser = shadowOf(selfie).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        // Handed out as a content URI that other apps may read (a file URI is refused from Android 7)
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves the URI resolves to the saved file: the
        // bytes must be identical.
        try (InputStream in = selfie.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        // The upload runs in the background, so the server's count is polled until it grows by
        // one.
        waitFor(() -> selfiesOnTheServer() == before + 1);
        // The upload is served under its sequence number; for example, with 3 selfies before, the
        // new one is /selfies/4.jpg and must match the saved bytes exactly.
        assertArrayEquals(bytes, get("/selfies/" + (before + 1) + ".jpg"));
    }

    /**
     * On a device the public pictures folder lies in the external storage, where the FileProvider's roots
     * are made once. Robolectric keeps the two apart, FileUtil keeps its folder and FileProvider its roots
     * from the first test of this JVM: the provider is made anew on the folder that FileUtil uses.
     */
    private static void fileProviderOnThePicturesFolder() {
        // PICTURE_PATH is the event folder, and its parent is Pictures, so going up twice gives
        // the storage root the provider's paths are relative to.
        ShadowEnvironment.setExternalStorageDirectory(new File(FileUtil.PICTURE_PATH).getParentFile().getParentFile().toPath());
        // FileProvider caches the path strategy per authority in this static map; without clearing
        // it, the roots computed in an earlier test would be reused.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // GET_META_DATA is needed because the provider reads its path configuration from the
        // meta-data of its manifest entry.
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("nl.jalnedex.projectx.events.fileprovider", PackageManager.GET_META_DATA));
    }

    /** Any permission refused closes the screen; all granted opens the camera. */
    @Test
    public void permissionsDecideWhetherTheCameraOpens() throws Exception {
        // Opening the screen is enough to trigger the permission request checked below.
        openSelfie();
        ShadowActivity.PermissionsRequest asked = shadowOf(selfie).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)));
        // Answers each requested permission individually: only the write permission is denied, the
        // rest are granted, whatever order they were asked in.
        int[] answers = new int[asked.requestedPermissions.length];
        for (int i = 0; i < answers.length; i++) {
            answers[i] = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(asked.requestedPermissions[i])
                    ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        selfie.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        // The result is handled by the activity across a pause and resume, as after a real
        // permission dialog.
        controller.pause().resume();
        // One refusal is enough: the activity finishes and no fragment is ever placed.
        assertTrue(selfie.isFinishing());
        assertNull(current());

        // Asked again after the refusal, and granted this time.
        SelfieCameraFragment camera = openCamera(true);
        assertNotNull(camera.getView());
    }

    /** The camera switch changes camera; in confirm mode back returns to the camera; the gallery button asks for a picture; in camera mode back leaves. */
    @Test
    public void cameraButtons() throws Exception {
        SelfieCameraFragment camera = openCamera(true);
        surfaceCreated(camera);
        // Switching from the front camera reopens id 0, the back camera, and previews again.
        tap(camera.getView().findViewById(R.id.camera_switch));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(openedCamera(camera)).isPreviewing());

        tap(camera.getView().findViewById(R.id.take_picture));
        assertEquals(View.VISIBLE, camera.getView().findViewById(R.id.picture_taken).getVisibility());
        // While the taken picture is shown, the switch is hidden and the camera is released, so
        // mCamera is null.
        assertEquals(View.INVISIBLE, camera.getView().findViewById(R.id.camera_switch).getVisibility());
        assertNull(openedCamera(camera));
        // Back in confirm mode returns to the camera, reopens it and keeps the activity open.
        tap(camera.getView().findViewById(R.id.back_btn));
        assertEquals(View.GONE, camera.getView().findViewById(R.id.picture_taken).getVisibility());
        assertNotNull(openedCamera(camera));
        assertFalse(selfie.isFinishing());

        tap(camera.getView().findViewById(R.id.find_picture));
        Intent pick = shadowOf(selfie).getNextStartedActivity();
        // The gallery button asks for any image type through ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // The same back button, now in camera mode, closes the activity.
        tap(camera.getView().findViewById(R.id.back_btn));
        assertTrue(selfie.isFinishing());
    }

    // ------------------------------------------------------------------------------------------

    private void openSelfie() {
        // Entered the way a user would: the drawer entry makes MainActivity start an intent, and
        // that intent is checked and used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.MenuItemSelected(Navigation.MenuItems.TakeSelfie);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SelfieActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the full lifecycle, during which the activity asks for its permissions.
        controller = Robolectric.buildActivity(SelfieActivity.class, intent).setup();
        selfie = controller.get();
    }

    /** The selfie screen, with the asked permissions granted. */
    private SelfieCameraFragment openCamera(boolean fresh) throws Exception {
        // With fresh false, the already open selfie activity is reused and only the last
        // permission request is answered.
        if (fresh) openSelfie();
        ShadowActivity.PermissionsRequest asked = shadowOf(selfie).getLastRequestedPermission();
        // Granting at the application level makes later permission checks pass, not only this one
        // callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int[] holds only zeros, and 0 is PERMISSION_GRANTED, so every permission is
        // answered as granted.
        selfie.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        controller.pause().resume();
        waitTicking(() -> current() instanceof SelfieCameraFragment && current().getView() != null);
        return (SelfieCameraFragment) current();
    }

    /** A tap as its own frame: ButterKnife takes one click per frame. */
    private static void tap(View button) {
        button.performClick();
        // Idling the main looper runs the re-enabling message that ButterKnife posts, so the next
        // tap is accepted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric never creates a real surface, so each holder callback is sent surfaceCreated by
     * hand; that is what starts the preview.
     */
    private static void surfaceCreated(SelfieCameraFragment camera) {
        SquareCameraPreview preview = camera.getView().findViewById(R.id.camera_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    /**
     * Reads the fragment's camera field; it is null when the camera has been released.
     */
    private static Camera openedCamera(SelfieCameraFragment camera) {
        return ReflectionHelpers.getField(camera, "mCamera");
    }

    /**
     * Null once the activity has finished without placing a fragment, as in the refused-permission
     * case.
     */
    private Fragment current() {
        return selfie.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Alpha is ignored and each RGB channel may differ by up to 11, since JPEG compression shifts
     * colours. For example, 0x2E7D32 against 0x307B35 differs by 2, 2 and 3, and passes.
     */
    private static void assertColour(int expected, int pixel) {
        int[] e = {(expected >> 16) & 0xFF, (expected >> 8) & 0xFF, expected & 0xFF};
        int[] p = {(pixel >> 16) & 0xFF, (pixel >> 8) & 0xFF, pixel & 0xFF};
        for (int i = 0; i < 3; i++) {
            assertTrue(String.format("colour %06X, expected %06X", pixel & 0xFFFFFF, expected & 0xFFFFFF), Math.abs(e[i] - p[i]) < 12);
        }
    }

    /**
     * Counts quoted "Uploaded selfie" entries in the event's photo listing. With limit -1, split
     * keeps trailing empty parts, so n matches give n + 1 parts; for example, 2 matches give 3
     * parts.
     */
    private static int selfiesOnTheServer() throws Exception {
        String photos = new String(get("/event/photos/1001"), StandardCharsets.UTF_8);
        return photos.split("\"Uploaded selfie\"", -1).length - 1;
    }

    /**
     * Reads the whole response body from StubApiServer on the loopback address in 8 KB chunks.
     */
    private static byte[] get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubApiServer.DEFAULT_PORT + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
