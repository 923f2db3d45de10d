/*
 * Wraps one exit prompt in a lazily created singleton and hands it to AlertMessageAndToast, which
 * posts the dialog to the activity's UI thread, so showDialog may be called from any thread that
 * holds the activity.
 */
package com.proteus.baseExitApp;

import android.app.Activity;
import android.content.DialogInterface;

import com.proteus.basealert.AlertMessageAndToast;
import com.proteus.basealert.onCallBackAlert;

/**
 * Asks the user to confirm leaving the app. Yes closes every activity of the task, No only
 * dismisses the dialog.
 */
public class BaseExitApplicationControl {

    private static BaseExitApplicationControl instance;

    private BaseExitApplicationControl() {
    }

    /**
     * Synchronized so two threads racing on the first call cannot each create an instance.
     */
    public static synchronized BaseExitApplicationControl getInstance() {
        if (instance == null) {
            instance = new BaseExitApplicationControl();
        }
        return instance;
    }

    public void showDialog(final Activity activity) {
        AlertMessageAndToast.getInstance().callbackAlertMessage(new onCallBackAlert() {
            @Override
            public void onAlertResult(boolean status, DialogInterface dialog) {
                if (status) {
                    // finishAffinity finishes this activity and the activities below it in the
                    // task that share its affinity.
                    activity.finishAffinity();
                } else {
                    dialog.dismiss();
                }
            }
        }, activity, "Exit", "Do you want to close the application?", true, "Yes", "No");
    }
}
