package com.proteus.basealert;

import android.content.DialogInterface;

/**
 * Receives the button pressed in a dialog shown by AlertMessageAndToast: true for the positive
 * button, false for the negative one.
 */
public interface onCallBackAlert {

    void onAlertResult(boolean status, DialogInterface dialog);
}
