package nl.sybelix.common.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ShareHelper {

    /**
     * A send intent for a JPEG file, for use with Intent.createChooser.
     */
    public static Intent createShareImageIntent(File image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
