/*
 * Runs off the UI thread to turn geofencing on or off. Argument 0 is the on/off flag, argument 1
 * the user id and argument 2 the connection id; the two ids are stored through
 * GpsService.setSharedPrefrenceValue before GpsService is started or stopped. result and
 * resultSuccess are set by enableGeoFencing and then decide whether the callback gets success or
 * the error "Invalid action".
 */
package com.renvovia.plugins.gpstracking;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class SchedulerLogic implements Runnable {

    /**
     * Starts false, so any action other than enableGeoFencing, or any exception before the service
     * call, ends in the "Invalid action" error.
     */
    private boolean result = false;
    private String resultSuccess = "";
    private String action;
    private JSONArray data;
    private Context context;
    private CallbackContext callback;


    public SchedulerLogic(Context context, String action, JSONArray data, CallbackContext callback) {
        this.action = action;
        this.data = data;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.e("In Run Method","True");
        System.out.println("in run method......action" + action);
        if ("enableGeoFencing".equals(action)) {
            try {
                String isOnGPService;
                // A missing index throws JSONException; the catch below turns that into the error
                // reply.
                String userId = data.getString(1);
                String connectionId = data.getString(2);
                if (data.getString(0) == null) {
                    isOnGPService = "false";
                } else {
                    isOnGPService = data.getString(0);
                }
                System.out.println("isOnGPService[" + isOnGPService + "] userId[" + userId + "] connectionId[" + connectionId + "]");
                Log.i("val", data.getString(0)+data.getString(1)+data.getString(2)+"helooooo");
                GpsService.setSharedPrefrenceValue(context,"userId",userId);
                GpsService.setSharedPrefrenceValue(context,"connectionId",connectionId);
                // The ids are stored before the service is started or stopped.
                enableGeoFencing(isOnGPService);
            } catch (Exception e) {
                Log.e("Exception", ":" + e.getMessage());
                result = false;
            }
        }
        if (result) {
            System.out.println("result is=========" + resultSuccess);
            callback.success(resultSuccess);
        } else {
            System.out.println("error========");
            callback.error("Invalid action");
        }

    }

    private void enableGeoFencing(String isOnGPService) {
        try {
            Intent intent = new Intent(context, GpsService.class);
            // Only the exact string "true" starts the service; any other value, such as "TRUE" or
            // "false", stops it.
            if (isOnGPService.equals("true")) {
                System.out.println(" ====== Starting GPS Service ======== ");
                context.startService(intent);
            } else {
                context.stopService(intent);
            }
            result = true;
            resultSuccess = "true";
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
    }

}
