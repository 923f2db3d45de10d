/*
 * Cordova plugin that lets the web layer fetch a pending value saved in the "url" preferences file
 * when the app resumes. On "appResumeRedirect" it reads the entry keyed by
 * String.valueOf(BaseE12.noti_id), hands it to JavaScript and blanks the entry, so each stored
 * value is delivered once.
 */
package com.renvovia.plugins.loginredirect;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import proteus.android.partnerx.BaseE12;

public class LoginRedirect extends CordovaPlugin {

    Context mcontext;
    SharedPreferences notification;
    SharedPreferences.Editor editor;
    public static final String PREFS = "url";

    public LoginRedirect() {
    }

    public LoginRedirect(Context applicationContext) {
        mcontext = applicationContext;
    }


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

    }

    @Override

    public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equalsIgnoreCase("appResumeRedirect")) {

            notification = cordova.getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String notiID = notification.getString(String.valueOf(BaseE12.noti_id), "");
            Log.e("LoginRedirect", "SharedPreferences: " + notiID);
            // An empty string means nothing is pending. Both branches report success, so
            // JavaScript has to test for an empty result rather than wait for the error callback.
            // The entry is blanked and committed only after a non-empty value is sent, so the next
            // resume gets an empty string.
            if (!notiID.equalsIgnoreCase("")) {

                callbackContext.success(notiID);
                editor = notification.edit();
                editor.putString(String.valueOf(BaseE12.noti_id), "");
                editor.commit();
            } else {
                callbackContext.success(notiID);
            }
        }


        return true;
    }
}
