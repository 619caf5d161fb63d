package nl.sybelix.common.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ShareHelper {

    /**
     * A send intent for a JPEG file in the public pictures folder, for use with
     * Intent.createChooser. The file goes out as a content URI of the app's FileProvider.
     */
    public static Intent createShareImageIntent(Context context, File image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", image));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
