/*
 * Shows a taken selfie with the chosen overlay and lets the user share it, upload it, or return to
 * the camera. The arguments Bundle carries the picture file, overlay bitmap, overlay index, camera
 * id, image parameters and capture time. onCreateView reads them and hands the decoded picture,
 * the overlay and a new target file to a worker task. Share and Done both upload that target file
 * when the switch is on, guarded by a flag that stays set while an upload is pending or after it
 * has succeeded. Going back rebuilds the camera fragment in confirm mode from the same values.
 */
package com.dornevik.eventapp.selfies;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.desmond.squarecamera.ImageParameters;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.fragments.BaseFragment;
import com.dornevik.eventapp.selfies.helpers.BitmapWorkerTask;
import com.dornevik.eventapp.util.BitMapUtils;
import com.dornevik.eventapp.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.util.ShareHelper;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import timber.log.Timber;

import static com.dornevik.eventapp.selfies.Constants.EXTRA_CAMERA;
import static com.dornevik.eventapp.selfies.Constants.EXTRA_IMAGE_PARAMS;
import static com.dornevik.eventapp.selfies.Constants.EXTRA_OVERLAY;
import static com.dornevik.eventapp.selfies.Constants.EXTRA_OVERLAY_INDEX;
import static com.dornevik.eventapp.selfies.Constants.EXTRA_PICTURE;
import static com.dornevik.eventapp.selfies.Constants.EXTRA_TIME;

/**
 * Selfie picture confirmation display/share fragment.
 *
 */
public class SelfieShareFragment extends BaseFragment {

    // Members
    private File                mPicFile;
    /**
     * Null unless an overlay was passed. While it is null, both sharing and uploading do nothing.
     */
    private File                mOverlayImgFile;
    private Bitmap              mSelectedOverlay;
    private int                 mOverlayIndex;
    private int                 mCameraId;
    private ImageParameters     imageParameters;
    /**
     * Capture time as a long, which SimpleDateFormat.format treats as milliseconds since the
     * epoch; it is used only when uploading.
     */
    private long mTime;

    // UI Components
    @BindView(R.id.confirm_picture) ImageView mPicture;
    @BindView(R.id.confirm_switch) SwitchCompat mSwitch;
    @BindView(R.id.share_picture) Button mShareBtn;
    @BindView(R.id.done_picture) Button mDoneBtn;

    /**
     * Set when an upload starts and cleared again if it fails, so pressing Done after Share does
     * not upload again while the first call is pending or after it succeeded.
     */
    private boolean selfieHasBeenUploaded;

    /**
     * Every value goes through the arguments Bundle, so it survives the system recreating the
     * fragment. The overlay Bitmap is stored as a Parcelable.
     */
    public static SelfieShareFragment newInstance(File picture, Bitmap cachedOverlay, int selectedOverlayIndex, int cameraId, ImageParameters imageParameters, long time) {
        SelfieShareFragment f = new SelfieShareFragment();

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_PICTURE, picture);
        args.putParcelable(EXTRA_OVERLAY, cachedOverlay);
        args.putInt(EXTRA_OVERLAY_INDEX, selectedOverlayIndex);
        args.putInt(EXTRA_CAMERA, cameraId);
        args.putParcelable(EXTRA_IMAGE_PARAMS, imageParameters);
        args.putLong(EXTRA_TIME, time);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps field values such as selfieHasBeenUploaded across
        // configuration changes. onCreateView still runs again then, re-reading the arguments and
        // starting a new composite.
        setRetainInstance(true);
        // Needed so that onOptionsItemSelected receives the toolbar's home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_selfie_share, container, false);
        ButterKnife.bind(this, v);

        AnalyticsWrapper.reportStartScreen("Selfie share fragment");

        // Get arguments from factory method.
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults; mSelectedOverlay then stays null and
        // no composite is made.
        if (args != null) {
            mPicFile = (File) args.getSerializable(EXTRA_PICTURE);
            mSelectedOverlay = args.getParcelable(EXTRA_OVERLAY);
            mOverlayIndex = args.getInt(EXTRA_OVERLAY_INDEX);
            mCameraId = args.getInt(EXTRA_CAMERA);
            imageParameters = args.getParcelable(EXTRA_IMAGE_PARAMS);
            mTime = args.getLong(EXTRA_TIME);
        }

        setupListeners();
        // Must come after the arguments are read, since it uses mPicFile and mSelectedOverlay.
        createOverlayPicture();

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Toolbar getToolbar() {
        View view = getView();
        // Returns null before the view exists or after it is destroyed.
        return view != null ? (Toolbar) view.findViewById(R.id.shared_toolbar) : null;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.selfie_share_title);
    }

    @Override
    public int getActionBarConfig() {
        return 3;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((SelfieActivity)getActivity()).hideStatusBar(false);

        // Add back button listener here
        View v = getView();
        if (v != null) {
            // The view has to hold focus for its key listener to receive the back key.
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            v.setOnKeyListener((v1, keyCode, event) -> {
                // Only the key-up event is handled and consumed, so one press calls goBack once.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    goBack();
                    return true;
                }

                return false;
            });
        }
    }

    /**
     * Creates listeners for the UI buttons on the fragment.
     */
    private void setupListeners() {
        mShareBtn.setOnClickListener(v -> {
            AnalyticsWrapper.sendButtonPressEvent("selfie_share");

            // Upload to server if switch is on
            if (mSwitch.isChecked())
                uploadPictureToServer();

            // Show sharing dialog
            if (mOverlayImgFile != null) {
                // Nothing is shared when no overlay was passed, because then no composite file
                // exists.
                Intent mShareIntent = ShareHelper.createShareImageIntent(getContext(), mOverlayImgFile);
                startActivity(Intent.createChooser(mShareIntent, getString(R.string.selfie_share_title)));
            }
        });

        // After Share, the upload flag stops a second upload here. The activity finishes at once,
        // while an enqueued call still reports back to this fragment's callbacks.
        mDoneBtn.setOnClickListener(v -> {
            AnalyticsWrapper.sendButtonPressEvent("selfie_done");

            // Upload to server if switch is on
            if (mSwitch.isChecked())
                uploadPictureToServer();

            // Finish activity programmatically
            getActivity().finish();
        });
    }

    /**
     * Makes the final overlay picture for sharing.
     */
    private void createOverlayPicture() {
        // Add selected selfie overlay to picture
        if (mSelectedOverlay != null) {
            // Create file for new picture with overlay
            mOverlayImgFile = FileUtil.generatePicturesFile();

            // Start composite image task
            BitmapWorkerTask overlayTask = new BitmapWorkerTask(
                    mPicture,
                    mSelectedOverlay,
                    BitMapUtils.decodeSampledBitmapFromFile(
                            mPicFile,
                            mSelectedOverlay.getWidth(),
                            mSelectedOverlay.getHeight()),
                    mOverlayImgFile);
            // The picture is decoded from mPicFile with the overlay's width and height as the
            // requested size. Decoding runs on the calling thread, before the task executes.
            overlayTask.execute();
        }
    }

    /**
     * Uploads the selfie picture file to the EventApp server.
     */
    private void uploadPictureToServer() {
        // Without a composite file there is nothing to upload.
        if (mOverlayImgFile == null)
            return;

        if (selfieHasBeenUploaded) {
            Timber.d("Already uploaded selfie to server, not doing it again.");
            return;
        }

        // create RequestBody instance from file
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("image/jpg"), mOverlayImgFile);

        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part partPicture =
                MultipartBody.Part.createFormData("picture", mOverlayImgFile.getName(), requestFile);

        // Create date string: date_format=yyyy/MM/dd HH:mm:ss
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(mTime);
        // mTime is read as milliseconds and written as yyyy/MM/dd HH:mm:ss in the device's default
        // time zone.
        MultipartBody.Part partTime =
                MultipartBody.Part.createFormData("captureTime", date);

        // The flag is set before enqueueing, so a second press while the request is in flight
        // returns early above. The callbacks clear it only when the upload fails.
        selfieHasBeenUploaded = true;

        // start upload in another thread
        EventRetrofitApiClient.getEventMediaService()
                .uploadSelfie(EventApp.getApp().getEventId(), partTime, partPicture)
                .enqueue(new ApiCallback<GenericModel>() {
                    @Override
                    public void onSuccess(GenericModel body) {
                        // With IsOk false the flag is cleared, so a later press tries the upload
                        // again.
                        if (body.IsOk) {
                            Timber.d("Successfully uploaded selfie image to the server");
                        } else {
                            Timber.e("Could not upload selfie to server! " + body.Message);
                            selfieHasBeenUploaded = false;
                        }
                    }

                    // Network or parsing failures also clear the flag, which allows a later retry.
                    @Override
                    public void onFailure(Throwable error) {
                        Timber.e(error, "Something went wrong uploading the picture");
                        selfieHasBeenUploaded = false;
                    }
                });
    }

    /**
     * Goes back to the camera fragment in confirm mode.
     */
    private void goBack() {
        // Replaces this fragment with a new camera fragment built from the stored values, with
        // slide animations for entering and popping. The overlay is passed by index, not as the
        // bitmap.
        mFragmentListener.replaceFragment(
                R.id.fragment_container,
                SelfieCameraFragment.newConfirmInstance(mPicFile, mOverlayIndex, mCameraId, imageParameters, mTime),
                R.anim.fragment_slide_in_from_right,
                com.sybelix.trainingplans.R.anim.fragment_slide_out_left,
                R.anim.fragment_slide_in_from_left,
                R.anim.fragment_slide_out_right,
                false);
    }
}
