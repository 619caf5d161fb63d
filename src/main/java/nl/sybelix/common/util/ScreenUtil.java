package nl.sybelix.common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenUtil {

    /**
     * The size of the display in pixels in the current orientation (x width, y height), without
     * system decorations such as the navigation bar.
     */
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getScreenWidth(Activity activity) {
        return getScreenSize(activity).x;
    }
}
