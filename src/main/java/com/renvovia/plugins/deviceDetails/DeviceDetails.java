/*
 * Cordova plugin that answers "getDeviceIMEI" with {"imei": ...}. The value is
 * TelephonyManager.getDeviceId(), or the secure ANDROID_ID when that is null. If READ_PHONE_STATE
 * is missing, execute requests it with code 12 and sends nothing. onRequestPermissionResult then
 * answers the same call through the stored callbackContext. The fields hold only the latest call,
 * so a second call before the permission answer replaces the callback that gets the reply.
 */
package com.renvovia.plugins.deviceDetails;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDetails extends CordovaPlugin {
    String action;
    JSONArray args;
    private static final String TAG = "DeviceDetails";
    public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
   /**
    * The callback the permission result replies to; each execute overwrites it.
    */
   private CallbackContext callbackContext;
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        Log.e("PluginCalled","IMEI"+action);
        this.action = action;
        this.args = args;
        this.callbackContext = callbackContext;

        if(action.equals("getDeviceIMEI")) {
            try {
                JSONObject res=new JSONObject();
                // Without the permission, no result is sent now; the reply comes later from
                // onRequestPermissionResult.
                if(!PermissionHelper.hasPermission(this, READ_PHONE_STATE)){

                    getPhoneStatePermission(12);

                }else{
                    TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    ActivityCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.READ_PHONE_STATE);
                    // When getDeviceId returns null, the fallback is the ANDROID_ID string from
                    // secure settings.
                    if(telephonyManager.getDeviceId()!=null) {
                        res.put("imei",telephonyManager.getDeviceId());
                    }else{
                        res.put("imei",Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                    Log.e("Data",":"+res.toString());
                    callbackContext.success(res);

                }

            } catch(Exception e) {
                try {
                    Log.e("IOException", e.toString());
                    e.printStackTrace();
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));

                } catch(Exception e1) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                    return false;
                }

            }
            return true;

        }
        // Other actions return false without sending a result, so Cordova reports the action as
        // invalid.
        return false;
    }

    protected void getPhoneStatePermission(int requestCode) {
        PermissionHelper.requestPermission(this, requestCode, READ_PHONE_STATE);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
    {
        Log.e("Result", "onRequestPermissionResult: ");
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Permission denied By user."));
                return;
            } else if (r == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "onRequestPermissionResult: " + r);
                TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                JSONObject res=new JSONObject();
                ActivityCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.READ_PHONE_STATE);
                if(telephonyManager.getDeviceId()!=null) {
                    res.put("imei",telephonyManager.getDeviceId());
                }else{
                    res.put("imei",Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
                }

                Log.d(TAG, "onRequestPermissionResult: granted");
                callbackContext.success(res);

                return;
            }
        }
    }
}
