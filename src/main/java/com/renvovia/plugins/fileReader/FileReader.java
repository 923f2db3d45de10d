/*
 * Cordova plugin whose execute maps each of three actions to an intent for an activity, fills its
 * extras from the JSON args, then hands it to show. show checks that the file exists before
 * starting the activity and returns either an error text or "". That string picks an OK or ERROR
 * plugin result. An unknown action or a missing first argument ends with INVALID_ACTION or
 * JSON_EXCEPTION and a false return.
 */
package com.renvovia.plugins.fileReader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import proteus.android.partnerx.Ble.BTLEHtmlPlayerActivity;
import proteus.android.partnerx.FileViewer.HtmlFileViewer;
import proteus.android.partnerx.FileViewer.VideoPlayerActivity;

/**
 * Opens the app's HTML presentation viewer, video player and Bluetooth LE presentation player
 * on a file the page gives.
 */
public class FileReader extends CordovaPlugin {

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {

        // Stays OK unless show reports text below.
        PluginResult.Status status = PluginResult.Status.OK;
        String result;

        try
        {
            // The first argument is the file; a missing later argument is passed on as "".
            Intent intent;
            // Each branch uses its own extra keys: the file goes in as zipFileName for the two
            // HTML players and as uripath for the video player.
            if (action.equals("showHtml"))
            {
                intent = new Intent(this.cordova.getActivity(), HtmlFileViewer.class);
                intent.putExtra("zipFileName", args.getString(0));
                intent.putExtra("content_id", args.optString(1));
                intent.putExtra("functionname", args.optString(2));
            }
            else if (action.equals("showVideo"))
            {
                intent = new Intent(this.cordova.getActivity(), VideoPlayerActivity.class);
                intent.putExtra("uripath", args.getString(0));
                intent.putExtra("content_id", args.optString(1));
                intent.putExtra("docid", args.optString(2));
                intent.putExtra("functionname", args.optString(3));
            }
            else if (action.equals("showBLEPlayer"))
            {
                intent = new Intent(this.cordova.getActivity(), BTLEHtmlPlayerActivity.class);
                intent.putExtra("zipFileName", args.getString(0));
                intent.putExtra("content_id", args.optString(1));
            }
            else
            {
                // An unknown action starts nothing and never reaches show.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
                return false;
            }
            // The same first argument is the path checked for all three actions; this read already
            // succeeded in the branch above.
            result = this.show(args.getString(0), intent);
            // show returns "" on success; any other text is an error message.
            if(result.length() > 0){
                status = PluginResult.Status.ERROR;
            }
            callbackContext.sendPluginResult(new PluginResult(status, result));
            return true;
        }
        catch (JSONException e)
        {
            // Reached when getString finds no first argument; optString never throws, so later
            // arguments cannot lead here.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            return false;
        }
    }

    private String show(String location, Intent intent)
    {
        Log.d("FileReader", "Showing the file from location " + location);

        // A missing file is reported as an error without starting the activity.
        if (!new File(location).exists())
        {
            Log.d("FileReader", "File not found at location " + location);
            return "file not found";
        }
        try
        {
            this.cordova.getActivity().startActivity(intent);
            return "";
        }
        catch (ActivityNotFoundException e)
        {
            // The exception text becomes the error message, for example when the target activity
            // is not declared in the manifest.
            return e.toString();
        }
    }
}
