/*
 * Cordova plugin that returns a stored session log for one content id to JavaScript. execute
 * handles only "getLog": it saves the callback and builds a ConstantClass on the activity, and
 * getLog then queries session logs through that helper and answers through the saved callback. Any
 * other action returns false, which Cordova treats as an unknown action.
 */
package com.renvovia.plugins.manageAttachementsLog;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.renvovia.plugins.gpstracking.ConstantClass;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ManageAttachementsLog extends CordovaPlugin {

    Cursor cursor;
    ConstantClass constantClass;
    Context mContext;
    CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, JSONArray jsonArray, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getLog")) {
            mCallbackContext = callbackContext;
            mContext = cordova.getActivity();
            constantClass = new ConstantClass(mContext);
            String contentId = jsonArray.getString(0);
            getLog(contentId);
            Log.e("ManageAttachementsLog", "Plugin " + contentId);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks every returned row but keeps only column 2 of the last row, so with three rows the
     * value sent is the third row's log. An empty content id is rejected before any query runs. A
     * final value that is an empty string is reported as "no data", the same as an empty result.
     */
    public void getLog(String contentId) {

        if (!contentId.equalsIgnoreCase("")) {
            String logValue = "";
            cursor = constantClass.getSessionLogsDetails(contentId);

            // When the query returns no rows, "no data" is sent as an error.
            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    do {
                        logValue = cursor.getString(2);
                        Log.e("Logs", ":" + logValue);

                    } while (cursor.moveToNext());
                }
                cursor.close();
                if (!logValue.equalsIgnoreCase("")) {
                    mCallbackContext.success(logValue);

                } else {
                    mCallbackContext.error("no data");
                    Log.d("ManageAttachementsLog", "Plugin no data");

                }
            } else {
                cursor.close();
                mCallbackContext.error("no data");
            }
        }
        else {
            mCallbackContext.error("content_id null");
            Log.d("ManageAttachementsLog", "content_id null");
        }

    }

}
