package com.proteus.basealert;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows the app's alert dialogs over an activity and reports the pressed button to an
 * onCallBackAlert.
 */
public class AlertMessageAndToast {

    private static AlertMessageAndToast instance;

    private AlertMessageAndToast() {
    }

    public static synchronized AlertMessageAndToast getInstance() {
        if (instance == null) {
            instance = new AlertMessageAndToast();
        }
        return instance;
    }

    /**
     * Shows a dialog with a positive and a negative button. Plugins call this from Cordova's
     * bridge thread, so the dialog is shown on the activity's UI thread.
     */
    public void callbackAlertMessage(final onCallBackAlert callback, final Activity activity,
                                     final String title, final String message,
                                     final boolean cancelable, final String positive,
                                     final String negative) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder(callback, activity, title, message, cancelable, positive)
                        .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onAlertResult(false, dialog);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Shows a dialog with the positive button only and returns it.
     */
    public AlertDialog callbackAlertMessageForPositive(onCallBackAlert callback, Activity activity,
                                                       String title, String message,
                                                       boolean cancelable, String positive) {
        return builder(callback, activity, title, message, cancelable, positive).show();
    }

    private AlertDialog.Builder builder(final onCallBackAlert callback, Activity activity,
                                        String title, String message, boolean cancelable,
                                        String positive) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onAlertResult(true, dialog);
                    }
                });
    }
}
