/*
 * Cordova plugin whose "openView" action asks the user whether to leave the app. When args[0] is
 * true it shows BaseExitApplicationControl's dialog. Otherwise it shows a Yes/No confirmation and
 * finishes the activity on Yes.
 */
package com.renvovia.plugins.appExit;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.proteus.baseExitApp.BaseExitApplicationControl;
import com.proteus.basealert.AlertMessageAndToast;
import com.proteus.basealert.onCallBackAlert;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class ExitApp extends CordovaPlugin {

  /**
   * Kept in a field so that the anonymous alert callback can finish the activity later.
   */
  private Activity mActivity;

  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext){
    if (action.equals("openView")) {
      try {
        mActivity = cordova.getActivity();
        // getBoolean throws when args[0] is missing or not boolean-like, and the catch below
        // answers with IO_EXCEPTION.
        if (data.getBoolean(0)) {
          BaseExitApplicationControl.getInstance()
                  .showDialog(mActivity);
        } else {
          AlertMessageAndToast.getInstance().callbackAlertMessage(
                  new onCallBackAlert() {
                    @Override
                    public void onAlertResult(boolean status, DialogInterface alertDialog) {

                      // A false status, meaning "No", leaves the app running.
                      if (status) {
                        mActivity.finish();
                      }

                    }
                  }, mActivity,
                  "Confirm",
                  "Are you sure, you want to exit from the App?",
                  true, "Yes", "No");
        }
        // OK is sent as soon as the dialog is shown, so JavaScript never learns which button the
        // user pressed.
        callbackContext.sendPluginResult(new PluginResult(
                PluginResult.Status.OK));
      } catch (Exception e) {
        try {
          Log.e("IOException", e.toString());
          e.printStackTrace();
          callbackContext
                  .sendPluginResult(new PluginResult(
                          PluginResult.Status.IO_EXCEPTION));
        } catch (Exception ex) {
          // Reached only if sending IO_EXCEPTION itself throws. It then tries JSON_EXCEPTION and
          // returns false.
          callbackContext.sendPluginResult(new PluginResult(
                  PluginResult.Status.JSON_EXCEPTION));
          return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }
}
