/*
 * Merges a captured picture with an overlay bitmap on a background thread and shows the result in
 * an ImageView once back on the UI thread. The view is held through a weak reference, so a view
 * released before the merge finishes is skipped. When a result file is given, the merged bitmap is
 * written there and then loaded from that file through Picasso; otherwise it is set on the view
 * directly.
 */
package com.dornevik.eventapp.selfies.helpers;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dornevik.eventapp.util.BitMapUtils;
import com.dornevik.eventapp.util.FileUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    private Bitmap selectedOverlay;
    private File resultFile;
    private Bitmap pictureTaken;

    public BitmapWorkerTask(ImageView imageView, Bitmap selectedOverlay, Bitmap pictureTaken, File resultFile) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<>(imageView);
        this.selectedOverlay = selectedOverlay;
        this.resultFile = resultFile;
        this.pictureTaken = pictureTaken;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        // The Integer arguments passed to execute are ignored, since every input comes from the
        // constructor.
        return BitMapUtils.mergeBitmaps(pictureTaken, selectedOverlay);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null merge result leaves the view unchanged.
        if (bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                //write bitmaps to the resultfile
                if (resultFile != null) {
                    FileUtil.saveBitmapToFile(resultFile, bitmap);
                    Picasso.with(imageView.getContext()).load(resultFile).into(imageView);
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
