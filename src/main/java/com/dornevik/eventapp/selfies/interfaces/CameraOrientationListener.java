/*
 * Follows device rotation from the orientation sensor and snaps each reading to the nearest
 * quarter turn. The snapped value is stored so that callers can read it at a chosen moment.
 * Readings reported as unknown are ignored, so the last known value is kept.
 */
package com.dornevik.eventapp.selfies.interfaces;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class CameraOrientationListener extends OrientationEventListener {
    /**
     * Stays 0 until the first known reading arrives.
     */
    private int mCurrentNormalizedOrientation;
    private int mRememberedNormalOrientation;

    public CameraOrientationListener(Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation != ORIENTATION_UNKNOWN) {
            mCurrentNormalizedOrientation = normalize(orientation);
        }
    }

    /**
     * @param degrees Amount of degrees the phone is rotated around its z-axis. (358-2) is still pretty much 0, etc.
     * @return 0, 90, 180, or 270 - whichever is closest
     */
    private int normalize(int degrees) {
        int result = 0;
        // Example: 350 and 30 give 0, 100 gives 90, 200 gives 180 and 300 gives 270. The boundary
        // values 45, 135, 225 and 315 fall into the lower bucket.
        if (degrees > 315 || degrees <= 45) {
            // 0 degrees
        } else if (degrees > 45 && degrees <= 135) {
            // 90 degrees
            result = 90;
        } else if (degrees > 135 && degrees <= 225) {
            // 180 degrees
            result = 180;
        } else if (degrees > 225 && degrees <= 315) {
            // 270 degrees
            result = 270;
        }
        return result;
    }

    public void rememberOrientation() {
        mRememberedNormalOrientation = mCurrentNormalizedOrientation;
    }

    public int getRememberedNormalOrientation() {
        // The current value is copied first, so this always returns the latest snapped reading
        // rather than one stored by an earlier rememberOrientation call.
        rememberOrientation();
        return mRememberedNormalOrientation;
    }
}
