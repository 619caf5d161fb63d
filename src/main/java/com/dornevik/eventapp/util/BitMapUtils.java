package com.dornevik.eventapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;

/**
 * Bitmap helpers for the selfie screens: sampled decoding, square cropping and merging an overlay
 * onto a picture.
 */
public class BitMapUtils {

    /**
     * Decodes the file at the largest power-of-two sample size that keeps both sides at least the
     * requested size. Null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;

        while (reqWidth > 0 && reqHeight > 0
                && (halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Rotates the bitmap by the given degrees and cuts the centre square out of it, at most
     * maxSize pixels wide.
     */
    public static Bitmap rotateAndCropSquare(Bitmap source, int degrees, int maxSize) {
        int size = Math.min(source.getWidth(), source.getHeight());
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;

        Matrix matrix = new Matrix();
        float scale = size > maxSize ? (float) maxSize / size : 1f;
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, left, top, size, size, matrix, true);
    }

    /**
     * Draws the picture, scaled and centre-cropped to the overlay's size, with the overlay on top.
     * Null when there is no picture.
     */
    public static Bitmap mergeBitmaps(Bitmap picture, Bitmap overlay) {
        if (picture == null) {
            return null;
        }

        int width = overlay.getWidth();
        int height = overlay.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // The part of the picture with the overlay's aspect ratio, centred.
        float scale = Math.max((float) width / picture.getWidth(), (float) height / picture.getHeight());
        int srcWidth = Math.round(width / scale);
        int srcHeight = Math.round(height / scale);
        int srcLeft = (picture.getWidth() - srcWidth) / 2;
        int srcTop = (picture.getHeight() - srcHeight) / 2;
        Rect src = new Rect(srcLeft, srcTop, srcLeft + srcWidth, srcTop + srcHeight);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(picture, src, new Rect(0, 0, width, height), paint);
        canvas.drawBitmap(overlay, 0, 0, paint);
        return result;
    }
}
