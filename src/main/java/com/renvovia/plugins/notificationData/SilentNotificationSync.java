/*
 * Cordova plugin that gives JavaScript the stored silent-notification payloads and deletes them by
 * id. Both actions hand their work to Cordova's thread pool and answer through the callback from
 * there, so execute returns before any result is sent. The database helper field is created in
 * initialize and reused by deletion, while each read first replaces it with a fresh helper built
 * on the application context.
 */
package com.renvovia.plugins.notificationData;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.proteus.CrossHtmlVideo.ConstantClassCrossPlatForm;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class SilentNotificationSync extends CordovaPlugin {


    private static final String TAG = "SilentNotificationSync";

    Context mContext;
    private ConstantClassCrossPlatForm notificationOperation;

    /**
     * Also stores the application context in mContext as a side effect. The application context
     * outlives the activity, so helpers built on it are not tied to one screen.
     */
    private Context getApplicationContext() {
        mContext = cordova.getActivity().getApplicationContext();
        return mContext;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        notificationOperation  = new ConstantClassCrossPlatForm(getApplicationContext());
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action,final JSONArray args,final CallbackContext callbackContext) throws JSONException {

        Log.d(TAG, "execute: action: "+action);
        cordova.setActivityResultCallback (this);
        switch(action) {
            case "getSilentData":
                cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    getSilentNotificationData(callbackContext);
                }
            });

            break;
            case "removeSilentData":
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        removeSilentNotificationData(callbackContext,args);
                    }
                });
                break;
        }
        return true;
    }

    private void getSilentNotificationData(final CallbackContext callbackContext) {
        Log.d(TAG, "getSilentNotificationData: "+callbackContext.toString());
        // Each call keeps its own cursor, so calls running at once on the pool do not share one.
        Cursor cursor = null;
        try{
            notificationOperation  = new ConstantClassCrossPlatForm(getApplicationContext());
            cursor = notificationOperation.getSilentNotificationData();
            StringBuffer stringBuffer = new StringBuffer();
            String silentData = "";
            // The silent_data values of all rows are joined with no separator: two rows holding
            // {"a":1} and {"b":2} come back as {"a":1}{"b":2}, so the caller must split them
            // itself. No rows gives the error callback with "No record".
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    silentData = cursor.getString(cursor.getColumnIndex("silent_data"));
                    stringBuffer.append(silentData);
                    cursor.moveToNext();
                }
                callbackContext.success(stringBuffer.toString());
            } else {
                Log.d(TAG, "getSilentNotificationData: no record");
                callbackContext.error("No record");

            }
        }catch (Exception e){
            // Any failure, including a missing silent_data column, is returned as the exception
            // message through the error callback. The finally block closes the cursor on every
            // path.
            Log.d(TAG, "getSilentNotificationData: "+e.getMessage());
            callbackContext.error(e.getMessage());
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void removeSilentNotificationData(final CallbackContext callbackContext,JSONArray args) {
        try{
            // The first argument is one comma-separated string of ids; "4,7,9" gives three deletes
            // in that order. Ids are passed as written with no trimming, so "4, 7" sends " 7".
            // Success is the string "true" once every delete has run. A JSON error or a failing
            // delete stops the loop and reports "Exception" plus the message, and the deletes
            // already made stay in place.
            String removeIds[] = args.getString(0).split(",");
            for( int i =0;i<removeIds.length;i++){
                notificationOperation.deleteSilentNotificationData(removeIds[i]);
            }
            callbackContext.success("true");
        }catch (Exception e){
            callbackContext.error("Exception"+e.getMessage());
        }
    }

}
