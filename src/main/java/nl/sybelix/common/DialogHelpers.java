package nl.sybelix.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import timber.log.Timber;

/**
 * Simple alert dialogs. Apps extend this class to add their own dialogs and reach these through
 * it.
 */
public class DialogHelpers {

    /**
     * Shows a message with a single OK button that only closes it.
     */
    public static void showMessagebox(Context context, String title, String message) {
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();
        tryShowAlert(alert);
    }

    /**
     * Asks for confirmation: yes runs okListener, no only closes the dialog.
     */
    public static void showConfirmMessagebox(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.yes), okListener)
                .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        tryShowAlert(alert);
    }

    /**
     * Shows an error ("fout") with the given title and message.
     */
    public static void showFoutMelding(Context context, String title, String message) {
        showMessagebox(context, title, message);
    }

    /**
     * Tells the user that the request failed for lack of a network connection. Nothing is shown
     * once the activity is finishing.
     */
    public static void showGeenInternet(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        showMessagebox(activity, activity.getString(R.string.dialog_shared_network_error_title),
                activity.getString(R.string.dialog_shared_network_error_message));
    }

    /**
     * Shows the dialog unless its window is gone (the activity was closed meanwhile); then the
     * dialog is dropped and the failure is logged.
     */
    protected static void tryShowAlert(AlertDialog alert) {
        try {
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            Timber.w(e, "Dialog not shown, its window is gone");
        }
    }
}
