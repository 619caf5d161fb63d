/*
 * Drives a square selfie flow in two modes held in mViewType. In camera mode it opens the chosen
 * camera only while resumed, and it starts the preview once both the camera and the surface exist.
 * A shot is rotated, cropped square, saved as a jpg in the cache dir and shown in confirm mode; a
 * gallery pick takes the same path without rotation. The overlays are fetched into mOverlays, and
 * the pager and the slider show them in step through mOverlayIndex. Confirming hands the file, the
 * overlay bitmap on screen and the capture time to SelfieShareFragment.
 */
package com.dornevik.eventapp.selfies;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.desmond.squarecamera.ImageParameters;
import com.desmond.squarecamera.SquareCameraPreview;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.api.models.EventMediaModel;
import com.dornevik.eventapp.fragments.BaseFragment;
import com.dornevik.eventapp.selfies.interfaces.CameraOrientationListener;
import com.dornevik.eventapp.ui.controls.MmtImageSlider;
import com.dornevik.eventapp.util.BitMapUtils;
import com.dornevik.eventapp.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.picasso.PicassoWrapper;

import timber.log.Timber;

import static com.dornevik.eventapp.selfies.Constants.CAMERA_ID_KEY;
import static com.dornevik.eventapp.selfies.Constants.EXTRA_OVERLAY_INDEX;
import static com.dornevik.eventapp.selfies.Constants.EXTRA_PICTURE;
import static com.dornevik.eventapp.selfies.Constants.EXTRA_TIME;
import static com.dornevik.eventapp.selfies.Constants.EXTRA_VIEW_TYPE;
import static com.dornevik.eventapp.selfies.Constants.IMAGE_INFO;
import static com.dornevik.eventapp.selfies.Constants.PICTURE_SIZE_MAX_WIDTH;
import static com.dornevik.eventapp.selfies.Constants.PREVIEW_SIZE_MAX_WIDTH;

/**
 * The selfie camera. In camera mode it shows the square preview with the event overlays over it;
 * a picture from the camera or the gallery is cropped square and the fragment turns to confirm
 * mode, where the overlay can still be changed. Confirming opens SelfieShareFragment with the
 * picture and the chosen overlay.
 */
public class SelfieCameraFragment extends BaseFragment implements SurfaceHolder.Callback, MmtImageSlider.OnSelectOverlayImageListener {
    /**
     * Values of mViewType and of the EXTRA_VIEW_TYPE argument.
     */
    private static final int VIEW_TYPE_CAMERA = 0;
    private static final int VIEW_TYPE_CONFIRM = 1;
    /**
     * Request code for the gallery pick, checked in onActivityResult.
     */
    private static final int REQUEST_PICK_PICTURE = 0x91;

    // Bound by SelfieCameraFragment_ViewBinding.
    ImageView mSwitchCameraBtn;
    ImageView mTakePicBtn;
    ImageView mFindPicBtn;
    ImageView mPictureTaken;
    FrameLayout mPreviewStack;
    MmtImageSlider mImageSlider;
    ViewPager mViewPager;
    ImageButton mBackBtn;
    SquareCameraPreview mPreviewView;

    private Unbinder mUnbinder;
    /**
     * The argument only sets the starting mode; after that, showCamera and showConfirm change it.
     */
    private int mViewType;
    /**
     * Index into mOverlays, kept in step by the pager, the slider and loadOverlays. loadOverlays
     * falls back to 0 when the index runs past the loaded list.
     */
    private int mOverlayIndex;
    /**
     * When switching it wraps modulo the camera count, and startCamera resets it to 0 when the
     * device has fewer cameras.
     */
    private int mCameraId;
    /**
     * The square jpg in the cache dir, or null in camera mode.
     */
    private File mPicture;
    /**
     * Capture time in ms since the epoch: the current time for a camera shot, or the file's
     * last-modified time for a gallery pick. It also names the picture file.
     */
    private long mTime;
    /**
     * setupCamera fills in the orientation and preview size, and the whole object is passed on to
     * SelfieShareFragment.
     */
    private ImageParameters mImageParameters;

    /**
     * Non-null only between a successful open in startCamera and the next stopCamera.
     */
    private Camera mCamera;
    /**
     * Set while the preview surface exists. The preview starts only when both this and mCamera are
     * set, whichever of them arrives last.
     */
    private SurfaceHolder mSurfaceHolder;
    private CameraOrientationListener mOrientationListener;
    /**
     * Starts empty, so the pager shows no pages until the overlays load.
     */
    private EventMediaModel.EventMediaItem[] mOverlays = new EventMediaModel.EventMediaItem[0];

    /**
     * An overlayIndex of -1 starts on the first overlay; imageParameters may be null.
     */
    public static SelfieCameraFragment newCameraInstance(int overlayIndex, int cameraId, ImageParameters imageParameters) {
        return newInstance(VIEW_TYPE_CAMERA, null, overlayIndex, cameraId, imageParameters, 0);
    }

    public static SelfieCameraFragment newConfirmInstance(File picture, int overlayIndex, int cameraId, ImageParameters imageParameters, long time) {
        return newInstance(VIEW_TYPE_CONFIRM, picture, overlayIndex, cameraId, imageParameters, time);
    }

    /**
     * File is Serializable and ImageParameters is Parcelable, so all of the starting state fits in
     * the arguments bundle.
     */
    private static SelfieCameraFragment newInstance(int viewType, File picture, int overlayIndex, int cameraId, ImageParameters imageParameters, long time) {
        SelfieCameraFragment f = new SelfieCameraFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_VIEW_TYPE, viewType);
        args.putSerializable(EXTRA_PICTURE, picture);
        args.putInt(EXTRA_OVERLAY_INDEX, overlayIndex);
        args.putInt(CAMERA_ID_KEY, cameraId);
        args.putParcelable(IMAGE_INFO, imageParameters);
        args.putLong(EXTRA_TIME, time);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mViewType = args.getInt(EXTRA_VIEW_TYPE);
        mPicture = (File) args.getSerializable(EXTRA_PICTURE);
        // Math.max turns -1 into 0. An index past the end of the list is handled once the overlays
        // load.
        mOverlayIndex = Math.max(0, args.getInt(EXTRA_OVERLAY_INDEX));
        mCameraId = args.getInt(CAMERA_ID_KEY);
        mTime = args.getLong(EXTRA_TIME);
        mImageParameters = args.getParcelable(IMAGE_INFO);
        // A null from the caller is replaced by a fresh object, so setupCamera can always write
        // into it.
        if (mImageParameters == null) {
            mImageParameters = new ImageParameters();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_selfie_camera, container, false);
        mUnbinder = ButterKnife.bind(this, v);

        AnalyticsWrapper.reportStartScreen("Selfie camera fragment");

        // getPictureRotation reads the orientation this listener remembers at capture time. The
        // listener only runs while resumed.
        mOrientationListener = new CameraOrientationListener(getContext());
        // The surface callbacks below start and stop the preview as the surface comes and goes.
        mPreviewView.getHolder().addCallback(this);

        mViewPager.setAdapter(new OverlayPagerAdapter());
        // A swipe in the pager moves the slider's selection. Taps on the slider come back through
        // onSelectImageListener.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mOverlayIndex = position;
                mImageSlider.onOverlaySelected(position);
            }
        });
        // Asynchronous: the pager stays empty until the answer arrives.
        loadOverlays();

        // No camera is opened here, and in confirm mode onResume leaves it closed too.
        if (mViewType == VIEW_TYPE_CONFIRM) {
            showConfirm(mPicture);
        } else {
            showCamera();
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).hideStatusBar(true);
        // Enabled and disabled with the resume cycle, like the camera, so no sensor listening runs
        // while paused.
        mOrientationListener.enable();
        // The camera opens here because startCamera refuses to run before the fragment is resumed.
        if (mViewType == VIEW_TYPE_CAMERA) {
            startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mOrientationListener.disable();
        // The camera is released on every pause, and onResume opens it again in camera mode.
        stopCamera();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view bindings made in onCreateView; the bound view fields must not be used
        // after this.
        mUnbinder.unbind();
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public String getActionBarTitle() {
        return null;
    }

    /**
     * With no toolbar and a hidden action bar, the camera screen has the whole window.
     */
    @Override
    public int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_HIDDEN;
    }

    //region Overlays

    private void loadOverlays() {
        // Fetched for the current event id. A failure is only logged and leaves the pager empty.
        EventRetrofitApiClient.getEventMediaService().getSelfieOverlays(EventApp.getApp().getEventId())
                .enqueue(new ApiCallback<EventMediaModel>() {
                    @Override
                    public void onSuccess(EventMediaModel model) {
                        // The fragment may be gone when the answer arrives, and touching the pager
                        // then would fail.
                        if (!isAdded() || model == null || model.Items == null) {
                            return;
                        }
                        List<EventMediaModel.EventMediaItem> items = model.Items;
                        mOverlays = items.toArray(new EventMediaModel.EventMediaItem[items.size()]);
                        // For example, a remembered index of 5 with 3 overlays falls back to 0.
                        int index = mOverlayIndex < mOverlays.length ? mOverlayIndex : 0;
                        // getItemPosition returns POSITION_NONE, so the pager rebuilds every page
                        // for the new list.
                        mViewPager.getAdapter().notifyDataSetChanged();
                        mImageSlider.setupImageSlider(SelfieCameraFragment.this, mOverlays, index);
                        // false jumps straight to the page without the slide animation.
                        mViewPager.setCurrentItem(index, false);
                        mOverlayIndex = index;
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Timber.e(error, "Could not load the selfie overlays");
                    }
                });
    }

    @Override
    public void onSelectImageListener(int position) {
        // Moving the pager fires its page listener, which echoes the index back to the slider.
        mOverlayIndex = position;
        mViewPager.setCurrentItem(position);
    }

    /**
     * The overlay shown now; a transparent one when there is none, so the picture goes on alone.
     */
    private Bitmap getSelectedOverlay() {
        // instantiateItem tags each page with its position, so the tag finds the current page.
        // Only the current page and its neighbours exist.
        View page = mViewPager.findViewWithTag(mOverlayIndex);
        if (page instanceof ImageView) {
            Drawable drawable = ((ImageView) page).getDrawable();
            // While Picasso is still loading, the page has no BitmapDrawable, and the fallback
            // below is used.
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        // An ALPHA_8 bitmap with no pixels set is fully transparent; it is sized to the preview
        // width.
        return Bitmap.createBitmap(PREVIEW_SIZE_MAX_WIDTH, PREVIEW_SIZE_MAX_WIDTH, Bitmap.Config.ALPHA_8);
    }

    private class OverlayPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mOverlays.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the ImageView itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView overlay = new ImageView(container.getContext());
            overlay.setTag(position);
            overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // fit() waits for the page's measured size, and centerInside keeps the whole overlay
            // visible.
            PicassoWrapper.with(container.getContext()).load(mOverlays[position].LinkUrl).fit().centerInside().into(overlay);
            return overlay;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, which a
            // replaced overlay list needs.
            return POSITION_NONE;
        }
    }

    //endregion

    //region Modes

    private void showCamera() {
        mViewType = VIEW_TYPE_CAMERA;
        // Clears the picture. The camera itself is started by the caller or by onResume.
        mPicture = null;
        mPictureTaken.setVisibility(View.GONE);
        mPreviewView.setVisibility(View.VISIBLE);
        mSwitchCameraBtn.setVisibility(View.VISIBLE);
        mFindPicBtn.setVisibility(View.VISIBLE);
        mTakePicBtn.setEnabled(true);
    }

    private void showConfirm(File picture) {
        mViewType = VIEW_TYPE_CONFIRM;
        mPicture = picture;
        // INVISIBLE keeps these views' space in the layout while the picture is shown.
        mPreviewView.setVisibility(View.INVISIBLE);
        mSwitchCameraBtn.setVisibility(View.INVISIBLE);
        mFindPicBtn.setVisibility(View.INVISIBLE);
        // The take button stays enabled, because in confirm mode it confirms instead of capturing.
        mTakePicBtn.setEnabled(true);
        mPictureTaken.setVisibility(View.VISIBLE);
        // Decoded down to preview width for display; the full file goes on to the share screen.
        mPictureTaken.setImageBitmap(BitMapUtils.decodeSampledBitmapFromFile(picture, PREVIEW_SIZE_MAX_WIDTH, PREVIEW_SIZE_MAX_WIDTH));
    }

    //endregion

    //region Buttons

    void onSwitchCameraButtonClick() {
        // For example, with 2 cameras, id 0 becomes 1 and id 1 becomes 0. The open camera must be
        // released before the next one opens.
        int cameras = Camera.getNumberOfCameras();
        if (mViewType == VIEW_TYPE_CAMERA && cameras > 1) {
            mCameraId = (mCameraId + 1) % cameras;
            stopCamera();
            startCamera();
        }
    }

    /**
     * One button with two jobs, chosen by mode.
     */
    void onTakePicButtonClick() {
        if (mViewType == VIEW_TYPE_CONFIRM) {
            AnalyticsWrapper.sendButtonPressEvent("selfie_confirm");
            // The overlay bitmap is read from the page on screen at the moment of confirming.
            mFragmentListener.replaceFragment(
                    R.id.fragment_container,
                    SelfieShareFragment.newInstance(mPicture, getSelectedOverlay(), mOverlayIndex, mCameraId, mImageParameters, mTime),
                    R.anim.fragment_slide_in_from_right,
                    com.sybelix.trainingplans.R.anim.fragment_slide_out_left,
                    R.anim.fragment_slide_in_from_left,
                    R.anim.fragment_slide_out_right,
                    false);
        } else if (mCamera != null) {
            AnalyticsWrapper.sendButtonPressEvent("selfie_take_picture");
            // Stays disabled until the picture is handled, so a second tap cannot start another
            // capture.
            mTakePicBtn.setEnabled(false);
            // The rotation is read at the tap, not when the callback arrives later.
            final int rotation = getPictureRotation();
            // Only the jpeg callback is given; the shutter and raw callbacks are null.
            mCamera.takePicture(null, null, (data, camera) -> onPictureTaken(data, rotation));
        }
    }

    void onFindPicButtonClick() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Limits the picker to images.
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PICTURE);
    }

    void onBackButtonClick() {
        if (mViewType == VIEW_TYPE_CONFIRM) {
            // showCamera alone leaves the camera closed, so startCamera opens it again.
            showCamera();
            startCamera();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores other request codes, a cancelled pick, and an answer without a Uri.
        if (requestCode != REQUEST_PICK_PICTURE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }

        Uri uri = data.getData();
        // A null or empty path ends the pick silently, and camera mode stays as it was.
        String path = FileUtil.getRealPathFromURI(getContext(), uri);
        if (path == null || path.isEmpty()) {
            return;
        }
        File source = new File(path);
        // Decoded at picture size, then cropped square with a rotation of 0.
        Bitmap bitmap = BitMapUtils.decodeSampledBitmapFromFile(source, PICTURE_SIZE_MAX_WIDTH, PICTURE_SIZE_MAX_WIDTH);
        if (bitmap != null) {
            // The source photo's date becomes the capture time and, through newPictureFile, the
            // file name.
            mTime = source.lastModified();
            File picture = newPictureFile();
            savePicture(BitMapUtils.rotateAndCropSquare(bitmap, 0, PICTURE_SIZE_MAX_WIDTH), picture);
            // savePicture deletes the file on failure, so a length of 0 means nothing was written.
            if (picture.length() == 0) {
                return;
            }
            // The camera is released only once a picture is ready.
            stopCamera();
            showConfirm(picture);
        }
    }

    //endregion

    //region Camera

    private void startCamera() {
        // Calling this twice does no harm: with a camera already open it does nothing, and nothing
        // opens before onResume.
        if (mCamera != null || !isResumed()) {
            return;
        }
        int cameras = Camera.getNumberOfCameras();
        if (cameras == 0) {
            Timber.w("This device has no camera");
            return;
        }
        // For example, id 1 on a device with one camera becomes 0.
        if (mCameraId >= cameras) {
            mCameraId = 0;
        }

        // Camera.open throws a RuntimeException when the camera is busy or unavailable. The screen
        // then stays without a preview.
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Timber.e(e, "Could not open camera %d", mCameraId);
            return;
        }

        // Orientation and sizes are set before any preview starts.
        setupCamera();
        mPreviewView.setCamera(mCamera);
        // The preview starts here if the surface already exists; otherwise surfaceCreated starts
        // it.
        if (mSurfaceHolder != null) {
            startPreview();
        }
    }

    private void setupCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);

        int degrees = getDisplayRotationDegrees();
        // For example, a front camera mounted at 270 with the display at 0 gives (360 - 270) % 360
        // = 90, which also makes up for the mirrored view. A back camera at 90 with the display at
        // 90 gives 0.
        int displayOrientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        mCamera.setDisplayOrientation(displayOrientation);

        mImageParameters.mDisplayOrientation = displayOrientation;
        mImageParameters.mLayoutOrientation = degrees;
        mImageParameters.mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        Camera.Parameters parameters = mCamera.getParameters();
        // For example, preview widths of 640, 1280 and 1920 with a maximum of 1280 choose the 1280
        // one.
        Camera.Size previewSize = getBestSize(parameters.getSupportedPreviewSizes(), PREVIEW_SIZE_MAX_WIDTH);
        Camera.Size pictureSize = getBestSize(parameters.getSupportedPictureSizes(), PICTURE_SIZE_MAX_WIDTH);
        // Without a fitting size, the camera keeps its default, and mImageParameters keeps its
        // earlier preview size.
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            mImageParameters.mPreviewWidth = previewSize.width;
            mImageParameters.mPreviewHeight = previewSize.height;
        }
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }
        mCamera.setParameters(parameters);
    }

    /**
     * The widest size not wider than maxWidth, or null when the camera lists none.
     */
    private Camera.Size getBestSize(List<Camera.Size> sizes, int maxWidth) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Only widths are compared, and when two widths are equal the first one listed is
                // kept.
                if (size.width <= maxWidth && (best == null || size.width > best.width)) {
                    best = size;
                }
            }
        }
        return best;
    }

    private int getDisplayRotationDegrees() {
        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // ROTATION_0 and any other value count as 0 degrees.
            default:
                return 0;
        }
    }

    /**
     * How far the camera's picture must turn to stand upright, for the way the phone is held now.
     */
    private int getPictureRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int orientation = mOrientationListener.getRememberedNormalOrientation();
        // The front camera subtracts the phone's orientation and the back camera adds it. For
        // example, a back camera at 90 with the phone at 90 needs 180, and a front camera at 270
        // with the phone at 90 also needs 180.
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation - orientation + 360) % 360
                : (info.orientation + orientation) % 360;
    }

    private void startPreview() {
        try {
            // setPreviewDisplay must come before startPreview. An IOException leaves the camera
            // open but without a preview.
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            mPreviewView.setIsFocusReady(true);
        } catch (IOException e) {
            Timber.e(e, "Could not start the camera preview");
        }
    }

    private void stopCamera() {
        // The preview view lets go of the camera before the preview stops and the camera is
        // released. mCamera is then nulled so that startCamera can open it again.
        if (mCamera != null) {
            mPreviewView.setIsFocusReady(false);
            mPreviewView.setCamera(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Runs in the camera callback, when the fragment may already be detached; hence the isAdded
     * checks.
     */
    private void onPictureTaken(byte[] data, int rotation) {
        mTime = System.currentTimeMillis();
        File picture = newPictureFile();
        // A null decode means the bytes are not a readable image, so they are written to the file
        // as they are.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
            savePicture(BitMapUtils.rotateAndCropSquare(bitmap, rotation, PICTURE_SIZE_MAX_WIDTH), picture);
        } else {
            Timber.e("The camera gave no picture");
            writeFile(data, picture);
        }
        // The camera is closed after every shot, since confirm mode needs no preview.
        stopCamera();
        // An empty file means saving failed, so the button comes back and the camera reopens for
        // another try.
        if (picture.length() == 0) {
            if (isAdded()) {
                mTakePicBtn.setEnabled(true);
                // startCamera does nothing unless the fragment is resumed; in that case onResume
                // opens the camera later.
                startCamera();
            }
            return;
        }
        if (isAdded()) {
            showConfirm(picture);
        }
    }

    private File newPictureFile() {
        // Lives in the app's cache dir and is named after mTime, for example
        // selfie_1500000000000.jpg.
        return new File(getContext().getCacheDir(), "selfie_" + mTime + ".jpg");
    }

    private void savePicture(Bitmap bitmap, File file) {
        // try-with-resources closes the stream even when compress fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG quality 90 out of 100.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("The picture could not be written");
            }
        } catch (IOException e) {
            Timber.e(e, "Could not save the picture");
            // A partly written file is removed, and callers detect that as length 0.
            file.delete();
        }
    }

    private void writeFile(byte[] data, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Timber.e(e, "Could not save the picture");
            file.delete();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is kept for startPreview, which may run later, once the camera opens.
        mSurfaceHolder = holder;
        if (mCamera != null) {
            startPreview();
        }
    }

    /**
     * Size changes need no action, because setupCamera has already fixed the preview size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open and only its preview stops; onPause is what releases it.
        mSurfaceHolder = null;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    //endregion
}
