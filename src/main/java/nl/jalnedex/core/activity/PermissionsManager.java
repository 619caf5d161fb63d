package nl.jalnedex.core.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Manages the asking and testing for permissions prior to usage of certain hardware.
 */
public class PermissionsManager {

	/**
	 * Code which is used with onRequestPermissionsResult as tied to Activity, in order to execute the correct event (and handler code)
	 */
	public static final int PERMISSIONS_REQUEST_CODE = 202;
	/**
	 * Flag by which it is prevented to continously ask for permissions if previous status is unknown
	 */
	private static boolean mHasAskedForGpsPermissions = false;
	private static boolean mHasAskedForCameraPermissions = false;
	private static boolean mHasAskedForStoragePermissions = false;
	private static boolean mHasAskedForContactPermissions = false;
	/**
	 * Shared by all four permission kinds, so the result handler has to tell requests apart by the
	 * permission names it receives, not by this code.
	 */
	private static String[] gpsTrackingPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static String[] cameraPermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	private static String[] contactPermissions = {Manifest.permission.READ_CONTACTS};
	private static String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Determines if the application has been granted the permissions for strict location services
	 *
	 * @param context ({@link Activity} or {@link android.app.Service}) from which you're calling this function ie. getApplicationContext and its implements
	 * @return boolean indicating if the permissions to use strict location services are available
	 */
	public static boolean hasGPSPermissions(Context context) {
		// Both fine and coarse location must be granted; having only one of them counts as no
		// location permission.
		return ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasCameraPermissions(Context context) {
		// Camera access also requires both storage permissions, which matches cameraPermissions
		// asking for them together.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && hasStoragePermissions(context);
	}

	public static boolean hasContactPermissions(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasStoragePermissions(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Request GPS permissions to an Activity.  The callback for the request code is made in the hosting Activity. Added a flag (mHasAskedForGpsPermissions) to prevent
	 * repeated calls of this function. Make sure to call 'resetAskingForPermissions' when destroying the Activity and making repeated calls.
	 *
	 * @param owner Activity that asks for the permissions and receives the result
	 */
	public static void requestGPSPermissions(Activity owner) {
		// The flag is static, so it is shared by every Activity in the process. After one request,
		// later calls do nothing until resetAskingForPermissions runs, whatever the user answered.
		if (!mHasAskedForGpsPermissions) {
			// Set before the request is made, so a second call made while the system dialog is
			// still open will not ask again.
			mHasAskedForGpsPermissions = true;
			ActivityCompat.requestPermissions(owner, gpsTrackingPermissions, PERMISSIONS_REQUEST_CODE);
		}
	}

	public static void requestContactPermissions(Activity owner) {
		if (!mHasAskedForContactPermissions) {
			mHasAskedForContactPermissions = true;
			ActivityCompat.requestPermissions(owner, contactPermissions, PERMISSIONS_REQUEST_CODE);
		}
	}

	public static void requestCameraPermissions(Activity owner) {
		if (!mHasAskedForCameraPermissions) {
			mHasAskedForCameraPermissions = true;
			ActivityCompat.requestPermissions(owner, cameraPermissions, PERMISSIONS_REQUEST_CODE);
		}
	}

	public static void requestStoragePermissions(Activity owner) {
		if (!mHasAskedForStoragePermissions) {
			mHasAskedForStoragePermissions = true;
			ActivityCompat.requestPermissions(owner, storagePermissions, PERMISSIONS_REQUEST_CODE);
		}
	}

	/**
	 * Resets the flags for GPS, camera, storage and contact permission requests.
	 */
	public static void resetAskingForPermissions() {
		// LocationManagerWrapper.stopListening calls this, so the next start may prompt for
		// location access again.
		mHasAskedForGpsPermissions = false;
		mHasAskedForCameraPermissions = false;
		mHasAskedForStoragePermissions = false;
		mHasAskedForContactPermissions = false;
	}

}
