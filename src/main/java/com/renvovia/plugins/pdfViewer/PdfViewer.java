/*
 * Cordova plugin that opens a local PDF in PdfViewerActivity. execute unpacks the "showPdf"
 * arguments, and showPdf checks that the file exists and starts the activity with the path,
 * content id and function name as extras. The string showPdf returns decides the outcome: an empty
 * string means OK, and any other text is sent as an ERROR message.
 */
package com.renvovia.plugins.pdfViewer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class PdfViewer extends CordovaPlugin {

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {

        PluginResult.Status status = PluginResult.Status.OK;
        String result = "";

        try
        {
            if (action.equals("showPdf"))
            {
                // With more than one argument all four indexes are read. A call passing two or
                // three arguments therefore makes getString throw JSONException, and the caller
                // gets JSON_EXCEPTION. With a single argument, the other three extras are empty
                // strings.
                if(args.length()>1){
                    result = this.showPdf(args.getString(0),args.getString(1),args.getString(2),args.getString(3));

                }else{
                    result = this.showPdf(args.getString(0),"","","");

                }


            }
            else
            {
                callbackContext.sendPluginResult(new  PluginResult( PluginResult.Status.INVALID_ACTION));
                return false;
            }
            // showPdf signals failure by returning text. For example, a missing file returns "file
            // not found", which turns the status into ERROR with that text as the message.
            if(result.length() > 0){
                status = PluginResult.Status.ERROR;
            }
            callbackContext.sendPluginResult( new PluginResult(status, result));
            return true;
        }
        catch (JSONException e)
        {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            return false;
        }
    }

    public boolean isSynch(String action) {
        return false;
    }

    /**
     * Returns an empty string once the viewer activity has been launched, or an error text
     * otherwise. The existence check covers only this moment; the activity opens the same path
     * again from the "pdfpath" extra.
     */
    public String showPdf(String location,String contentType,String contentId,String functionname)
    {

        Log.d("PdfViewer", "Showing the PDF from location " + location+"Content Type ["+contentType+"]");

        File file = new File(location);
        Log.d("PdfViewer", " file [" + file.getAbsolutePath()+"]");
        Log.d("content_id", " PdfViewer " + contentId);
        Log.e("functionname", " PdfViewer " + functionname);

        if (!file.exists())
        {
            Log.d("PdfViewer", "File not found at location " + location);
            return "file not found";
        }
        try
        {

            // open the PDF in the built-in viewer activity
            Intent intent = new Intent(this.cordova.getActivity(), PdfViewerActivity.class);
            intent.putExtra("pdfpath", location);
            intent.putExtra("content_id", contentId);
            intent.putExtra("functionname",functionname);
            this.cordova.getActivity().startActivity(intent);

            return "";
        }
        catch (ActivityNotFoundException e)
        {
            System.out.println("PdfViewer: Error loading url "+location+":"+ e.toString());
            return e.toString();
        }
    }

    @Override
    public void onDestroy() {

    }
}
