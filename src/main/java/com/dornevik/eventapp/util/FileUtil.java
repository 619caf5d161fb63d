/*
 * Saves bitmaps as JPEG files in a Pictures subfolder named after the configured event, and
 * resolves image content URIs to file paths. saveBitmapToDirectory first creates a file named from
 * the current time, then compresses the bitmap into it. getRealPathFromURI picks one of two
 * MediaStore lookups, based on the API level and the URI text.
 */
package com.dornevik.eventapp.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.dornevik.eventapp.config.ConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import nl.sybelix.common.util.DateUtil;

import timber.log.Timber;

public class FileUtil {
    /**
     * Computed once, when the class is initialized. The event configuration must therefore already
     * be loaded before FileUtil is first used. For example, the name "City Run" gives
     * ".../Pictures/CityRun/".
     */
    public static final String PICTURE_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" +
            ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name.replace(" ", "") + "/";

    public static File generatePicturesFile() {

        File pictures = new File(PICTURE_PATH);

        if (!pictures.exists()) {
            pictures.mkdirs();
        }

        // The name comes only from the current time. Two calls that format to the same time get
        // the same file, because createNewFile leaves an existing file in place, and a later save
        // then truncates it.
        String pictureName = String.format("%s.jpg", DateUtil.formatSimpleDateWithTimeForAndroidFileName(new Date(), Locale.ENGLISH));
        File picture = new File(PICTURE_PATH, pictureName);
        try {
            picture.createNewFile();
        } catch (IOException e) {
            // The failure is only logged. The returned File may not exist, and saveMediaFile will
            // still try to open it.
            Timber.e(e);
        }
        return picture;
    }

    public static void saveBitmapToFile(File saveToFile, Bitmap bitmap) {
        // The success flag from saveMediaFile is dropped here, so callers cannot tell whether the
        // write worked.
        saveMediaFile(saveToFile, bitmap);
    }

    /**
     * Returns the new file, or null when the bitmap could not be written.
     */
    public static File saveBitmapToDirectory(Bitmap bitmap) {
        File newFile = generatePicturesFile();
        // When the save fails, null is returned, but the empty file made by generatePicturesFile
        // stays on disk.
        return saveMediaFile(newFile, bitmap) ? newFile : null;
    }

    private static boolean saveMediaFile(File file, Bitmap bitmap) {
        // Make sure the containing directory exists
        if (!file.exists() && file.getParentFile() != null) {
            file.getParentFile().mkdirs();

        }
        FileOutputStream outputStream = null;
        boolean saved = false;
        try {
            outputStream = new FileOutputStream(file);
            // Quality 100 is the maximum for JPEG. The result is true only if compress reports
            // success, and any exception leaves it false.
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on both the success and the failure paths. An error while
            // closing is printed but does not change the returned flag.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return saved;
    }

    /**
     * Get the real path for a certain image URI
     *
     * @param context the application context
     * @param uri     the URI of an image
     * @return the absolute path of a certain image URI
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        String filePath;
        // The document-id lookup is used only on API 19 and up, and only when the URI text
        // contains "com.android.providers". Every other URI has its own data column queried
        // directly.
        boolean goForKitKat = String.valueOf(uri).contains("com.android.providers");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && goForKitKat) {
            Log.i("KIKAT", "YES");
            filePath = getPathForV19AndUp(context, uri);
        } else {
            filePath = getPathForPreV19(context, uri);
        }
        return filePath;
    }

    private static String getPathForPreV19(Context context, Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        // Returns null when the query returns no cursor or no rows. The V19 path returns an empty
        // string instead.
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Throws IllegalArgumentException if the provider does not supply the data column.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);
            }
            cursor.close();
        }
        return res;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getPathForV19AndUp(Context context, Uri contentUri) {
        String wholeID = DocumentsContract.getDocumentId(contentUri);
        // Document ids have the form "type:id", e.g. "image:42" gives "42", which is used as the
        // media row _ID. An id without a colon gives "".
        String[] split = wholeID.split(":");
        if (split.length < 2) {
            return "";
        }
        String id = split[1];
        String[] column = {MediaStore.Images.Media.DATA};

        // The id is passed as a bound selection argument, not pasted into the selection text.
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = context.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{id}, null);

        String filePath = "";
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return filePath;
    }
}
