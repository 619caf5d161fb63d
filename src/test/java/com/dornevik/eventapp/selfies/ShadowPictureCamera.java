package com.dornevik.eventapp.selfies;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Robolectric's camera hands the JPEG callback an empty picture; a device's camera hands it a JPEG.
 * This one takes a 1280 x 960 JPEG, plain green, as a sensor would deliver it (landscape).
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    public static final int PICTURE_COLOUR = Color.rgb(0x2E, 0x7D, 0x32);

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        Bitmap picture = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(PICTURE_COLOUR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
