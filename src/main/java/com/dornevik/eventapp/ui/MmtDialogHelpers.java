/*
 * Static helpers that build alert dialogs for an onboarding prompt and a backup prompt, and pass
 * each built dialog to the inherited tryShowAlert. The onboarding prompt shows a caller-supplied
 * message and opens the onboarding screen when the user says yes. The backup prompt depends on the
 * app's plus-account setting. It either sends the user to a backup screen chosen by the caller, or
 * offers to upload or discard the first stored backup and then reports the upload result in a
 * message box.
 */
package com.dornevik.eventapp.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.onboarding.OnboardingActivity;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.R;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.TijdOpslaanModel;

public class MmtDialogHelpers extends DialogHelpers {

    /**
     * The positive button closes the dialog and starts onboarding from owner, while the negative
     * button only cancels. Because the dialog is cancelable, back also closes it without any
     * action.
     */
    public static void showMaakAccountMelding(final Context owner, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(owner);
        builder.setTitle(owner.getString(nl.jalnedex.projectx.events.R.string.activity_register_dialog_title))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(owner.getString(R.string.yes), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               dialog.dismiss();
                               Intent intent = new Intent(owner, OnboardingActivity.class);
                               owner.startActivity(intent);
                           }
                       }
                )
                .setNegativeButton(owner.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        tryShowAlert(alert);
    }

    public static void showBackupOpslaanMelding(EventApp app, final Context context, final Class<?> backupActivityClass) {

        // With the setting on, the user only gets a route to the backup screen; otherwise the
        // upload is offered directly.
        if (app.getSettings().getHasPlusAccountSetting()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(app.getString(R.string.shared_save_backup_dialog_title))
                    .setMessage(app.getString(R.string.shared_ask_for_backup_save_dialog_message))
                    .setCancelable(true)
                    .setPositiveButton(app.getString(R.string.shared_ask_for_backup_save_dialog_positive_button), new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   // Opens whatever activity class the caller passed, then
                                   // dismisses the dialog.
                                   Intent intent = new Intent().setClass(context, backupActivityClass);
                                   context.startActivity(intent);
                                   dialog.dismiss();
                               }
                           }
                    )
                    .setNeutralButton(app.getString(R.string.shared_ask_for_backup_save_dialog_negative_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            tryShowAlert(alert);
        } else {
            // no plus account: offer to save the backup online
            String backupId = (String) app.getBackupManager().getBackupIds().get(0);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(app.getString(R.string.shared_save_backup_dialog_title))
                    .setMessage(app.getString(R.string.shared_save_backup_dialog_message))
                    .setCancelable(true)
                    .setPositiveButton(app.getString(R.string.shared_save_backup_dialog_positive_button), new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   // The press is logged before the upload starts, so it is
                                   // recorded whatever the upload result.
                                   AnalyticsWrapper.sendButtonPressEvent("shared_backup_save");

                                   dialog.dismiss();
                                   // The upload result arrives later through the callback. Each
                                   // outcome shows its own message box against the same context.
                                   app.getBackupManager().trySaveBackupOnline(backupId, new ApiCallback<TijdOpslaanModel>() {
                                       @Override
                                       public void onSuccess(TijdOpslaanModel genericModel) {
                                           MmtDialogHelpers.showMessagebox(context, app.getString(R.string.shared_save_backup_success_dialog_title), app.getString(R.string.shared_save_backup_success_dialog_message));
                                       }

                                       @Override
                                       public void onFailure(Throwable error) {
                                           MmtDialogHelpers.showMessagebox(context, app.getString(R.string.shared_save_backup_failure_dialog_title), app.getString(R.string.shared_save_backup_failure_dialog_message));
                                       }
                                   });
                               }
                           }
                    )
                    .setNegativeButton(app.getString(R.string.shared_save_backup_dialog_negative_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Declining discards the backup by its id. Closing the dialog
                                    // with back skips this listener, so the backup is kept.
                                    app.getBackupManager().discardBackup(backupId);
                                    dialog.cancel();
                                }
                            }
                    );
            AlertDialog alert = builder.create();
            tryShowAlert(alert);
        }
    }

}
