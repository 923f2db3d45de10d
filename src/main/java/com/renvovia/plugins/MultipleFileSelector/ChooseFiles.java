/*
 * Cordova plugin whose "select" action opens the Android chooser for one or more openable files
 * and answers the JavaScript call with a JSON array of file paths. execute reads the type, resets
 * patharray and calls showChooser, which launches the chooser and keeps the callback open. The
 * picked URIs come back later in onActivityResult, where FileUtils.getPath turns each into a path.
 * callback, type and patharray carry state between these calls, so execute must run before a
 * result arrives.
 */
package com.renvovia.plugins.MultipleFileSelector;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ChooseFiles extends CordovaPlugin {
    /**
     * Passed to startActivityForResult and checked in onActivityResult, so results carrying other
     * request codes skip the path handling and go straight to super.
     */
    private static final int REQUEST_CODE = 6384; /*onActivityResult request code*/
    /**
     * Set in showChooser and used later by onActivityResult. Only the most recent call's context
     * is kept.
     */
    CallbackContext callback;
    String type;
    Context mcontext;
    /**
     * A new list is made on each "select" call. onActivityResult appends to it and sends the whole
     * list as one JSON array.
     */
    ArrayList<String> patharray;

    public ChooseFiles() {

    }

    public ChooseFiles(Context mcontext) {
        this.mcontext = mcontext;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Any other action returns false, so this plugin does not handle it.
        if ("select".equals(action)) {
            // args[0] is the file type. When it is missing, getString throws JSONException out of
            // execute.
            type = args.getString(0);
            Log.e("type","file= "+type);
            patharray = new ArrayList<String>();
            showChooser(callbackContext);
        } else {
            return false;
        }
        return true;
    }

    /**
     * To display device Storage file list where we can choose files
     *
     * @param callbackContext
     */
    private void showChooser(CallbackContext callbackContext) {
        // Use the GET_CONTENT intent from the utility class
        Intent target = FileUtils.createGetContentIntent();
        // Only "image", in any letter case, limits the chooser to images. Any other value, such as
        // "pdf", allows every MIME type.
        if (type.equalsIgnoreCase("image")) {
            target.setType("image/*");
        } else {
            target.setType("*/*");
        }
        // Create the chooser Intent
        target.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        target.addCategory(Intent.CATEGORY_OPENABLE);
        Intent intent = Intent.createChooser(target, "Select File");
        // The pick arrives later in onActivityResult. A NO_RESULT with keepCallback lets success
        // or error still reach the same JavaScript callback then.
        cordova.startActivityForResult(this, intent, REQUEST_CODE);
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callback = callbackContext;
        callbackContext.sendPluginResult(result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*If file select request code */
        if (requestCode == REQUEST_CODE) {
            /*If file is selected or not*/
            if (resultCode == Activity.RESULT_OK) {
                /*If data result is not null*/
                if (data != null) {
                    ClipData clipData = data.getClipData();
                    // Several picked files arrive as ClipData items. Otherwise the single URI is
                    // read from getData in the else branch.
                    if (clipData != null) {
                        try {
                            // Picking three files gives three items, so the reply is an array of
                            // three paths in item order.
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                String path = FileUtils.getPath(cordova.getActivity(), uri);
                                patharray.add(path);
                                Log.i("FileSelect multiple", "Path= " + patharray.toString());
                            }
                            // All paths go back in one success call. If getPath throws for any
                            // item, the catch sends an error instead.
                            JSONArray jsarray = new JSONArray(patharray);
                            /*Return the file paths*/
                            callback.success(jsarray);
                        } catch (Exception e) {
                            // Errors are logged and answered as an error, as is a cancelled
                            // chooser. A result with null data gets no further answer.
                            Log.e("FileSelectortActivity", "File select error", e);
                            callback.error("File select error");
                        }
                    } else {
                        Uri uri = data.getData();
                        Log.i("FileSelect single", "URI Path= " + uri.toString());
                        try {
                            /*single file to see current path*/
                            String path = FileUtils.getPath(cordova.getActivity(), uri);
                            Log.i("FileSelect single", "Path= " + path);
                            patharray.add(path);
                            JSONArray jsarray = new JSONArray(patharray);
                            /*Return the file path*/
                            callback.success(jsarray);
                        } catch (Exception e) {
                            Log.e("FileSelectortActivity", "File select error", e);
                            callback.error("File select error");
                        }
                    }
                }
            } else {
                // The request code matched but the result was not OK, for example because the user
                // backed out of the chooser.
                callback.error("No file selected");
            }
        }
        // super runs for every request code, whether or not it matched here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
