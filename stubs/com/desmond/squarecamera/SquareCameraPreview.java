package com.desmond.squarecamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * Stand-in for SquareCamera's SquareCameraPreview (not served here): a square SurfaceView for an
 * android.hardware.Camera preview (the owner connects the camera to getHolder()). A tap focuses
 * the camera once the owner has said focusing is ready.
 */
public class SquareCameraPreview extends SurfaceView {
    private Camera mCamera;
    private boolean mIsFocusReady;

    public SquareCameraPreview(Context context) {
        super(context);
    }

    public SquareCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareCameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    public void setIsFocusReady(boolean isFocusReady) {
        mIsFocusReady = isFocusReady;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mIsFocusReady && mCamera != null) {
            mIsFocusReady = false;
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    mIsFocusReady = true;
                }
            });
        }
        return true;
    }
}
