/*
 * Hosts the selfie camera fragment and holds it back until camera and storage permissions are
 * granted. onCreate adds the fragment at once when both are already granted; otherwise it asks for
 * them. onRequestPermissionsResult then either finishes the activity or raises a flag, and
 * onResume consumes that flag to add the fragment once.
 */
package com.dornevik.eventapp.selfies;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dornevik.eventapp.activities.BaseActivity;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.projectx.events.R;

/**
 * Activity which only job is to host and show the selfie camera fragment.
 *
 */
public class SelfieActivity extends BaseActivity {

    /**
     * Set only after all three permissions come back granted, and cleared as soon as the fragment
     * is added, so onResume adds it once per grant.
     */
    private boolean shouldLoadCameraFragment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selfie);

        // request permissions
        if (PermissionsManager.hasCameraPermissions(this) && PermissionsManager.hasStoragePermissions(this)) {
            loadCameraFragment();
        } else {
            // The answer arrives in onRequestPermissionsResult, which does not check the request
            // code, so any permission result reaches that logic.
            PermissionsManager.requestCameraPermissions(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean cameraAccessGranted = false;
        boolean writeStorageAccessGranted = false;
        boolean readStorageAccessGranted = false;

        // permissions and grantResults are read by the same index. A permission absent from the
        // arrays leaves its flag false, and that counts as denied.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int permissionCode = grantResults[i];

            if (permission.equals(Manifest.permission.CAMERA) && permissionCode == PackageManager.PERMISSION_GRANTED) {
                cameraAccessGranted = true;
            } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && permissionCode == PackageManager.PERMISSION_GRANTED) {
                writeStorageAccessGranted = true;
            } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && permissionCode == PackageManager.PERMISSION_GRANTED) {
                readStorageAccessGranted = true;
            }
        }

        // Any one of the three denied or absent closes the screen, after the manager's asking
        // state is reset.
        if (!cameraAccessGranted || !writeStorageAccessGranted || !readStorageAccessGranted) {
            PermissionsManager.resetAskingForPermissions();
            finish();
        } else {
            // Loading the fragment is deferred until onResume.
            shouldLoadCameraFragment = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Actually load the camera fragment.
        if (shouldLoadCameraFragment) {
            loadCameraFragment();
            shouldLoadCameraFragment = false;
        }
    }

    public void loadCameraFragment() {
        addFragment(R.id.fragment_container, SelfieCameraFragment.newCameraInstance(-1, 1, null));
    }
}
