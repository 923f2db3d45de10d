/*
 * Cordova plugin with two actions. "setNetworkOptionVal" stores an integer in shared preferences.
 * "checkBandwidth" estimates download speed: it registers a quality listener, starts the bandwidth
 * sampler and a 5-second timer, then downloads a test image on an AsyncTask. When a download
 * finishes, onPostExecute sends [quality, kbps], retries while no rate is known and time remains,
 * or sends ["POOR", "0.0"]. The timer thread sends that same fallback if no answer has been given.
 * The volatile flags downloadFailed and checkTimeUp coordinate the timer with the tasks, and
 * BaseE12.pluginState follows pause and resume.
 */
package com.renvovia.plugins.appNetworkBandwith;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.proteus.SharedPreferenceSession.SharedPreferanceManagement;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

import proteus.android.partnerx.BaseE12;

/**
 * This class checks bandwidth of the network
 */
public class AppNetworkBandwidth extends CordovaPlugin {

    /**
     * Holds the context of the latest checkBandwidth call. The timer and every DownloadImage task
     * answer through it, so a new call redirects where results go.
     */
    CallbackContext callbackContext;
    private ConnectionClassManager mConnectionClassManager;
    private DeviceBandwidthSampler mDeviceBandwidthSampler;
    private ConnectionChangedListener mListener;
    /**
     * Updated by ConnectionChangedListener with each reported quality change.
     */
    private ConnectionQuality mConnectionClass = ConnectionQuality.UNKNOWN;
    private String mURL = "http://speedtest.example/speedtest/testimage.png";
    /**
     * Written by doInBackground to record whether the download succeeded, and read afterwards in
     * onPostExecute.
     */
    boolean networkStatus = true;
    /**
     * True while a download is running or while no answer has been sent yet. The timer sends its
     * fallback only while it is true. It is volatile because the Timer thread reads it.
     */
    volatile boolean downloadFailed = true;
    private int mTries = 0;
    /**
     * Stays true until the timer fires. onPostExecute retries only while it is true, and once it
     * is false it sends the fallback itself.
     */
    volatile boolean checkTimeUp =true;
    @Override
    public  boolean execute(String action, JSONArray data, CallbackContext callbackContext){
        Log.e("checkBandwidth", "@ " + action);
        if(action.equals("setNetworkOptionVal")){
            try{
                new SharedPreferanceManagement(cordova.getActivity())
                        .SessionStoreInt("checkDataConnection",
                                Integer.parseInt (data.getString(0)));

                callbackContext.success();
                return true;

            }
            catch(Exception e){
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR));
                // Returns true even on failure, because the action was recognised and an answer
                // was sent.
                return true;
            }
        }
        if(action.equals("checkBandwidth")){
            try{
                Log.e("checkBandwidth", "@ inside checkBandwidth");
                this.callbackContext = callbackContext;
                mConnectionClassManager = ConnectionClassManager.getInstance();
                mDeviceBandwidthSampler = DeviceBandwidthSampler.getInstance();
                // The previous call's listener is removed, so only one stays registered.
                mConnectionClassManager.remove(mListener);
                mListener = new ConnectionChangedListener();
                mConnectionClassManager.register(mListener);
                mDeviceBandwidthSampler.startSampling();
                // The timer starts before the first download, so the 5-second limit covers the
                // whole measurement, including retries.
                timerStart();
                new DownloadImage().execute(mURL);


            }
            catch(Exception e){
                Log.e("IOException", e.toString());
                callbackContext.error(e.getMessage());
            }
            // Returns true even after an error, because the callback has already been answered.
            return true;
        }
        else {
            return false;
        }
    }

    //startTimer to check and wait for download speed result.
    public void timerStart(){
        // Each call creates its own Timer, which runs on a separate thread from the AsyncTask
        // callbacks.
        final Timer timer = new Timer ();
        // Runs only once, because run() cancels the timer. If no download has finished by then, it
        // reports ["POOR", "0.0"]. It also ends the sampling that execute started.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkTimeUp=false;
                mDeviceBandwidthSampler.stopSampling();
                    // False only when the last onPostExecute sent a success or error, in which
                    // case the timer stays silent.
                    if(downloadFailed) {
                        ArrayList<String> lstPlRes = new ArrayList<String>();
                        lstPlRes.add(ConnectionQuality.POOR.toString());
                        lstPlRes.add(String.valueOf(0.0));
                        JSONArray arrRes = new JSONArray(lstPlRes);
                        callbackContext.success(arrRes);
                    }
                timer.cancel();
            }
        }, 5000, 5000);

    }
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // onPostExecute sends a measured rate only while this flag is true, that is, while the
        // activity is resumed.
        BaseE12.pluginState = false;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        BaseE12.pluginState = true;
    }

    @SuppressWarnings("unused")
    private class ConnectionChangedListener implements
            ConnectionClassManager.ConnectionClassStateChangeListener {

        @Override
        public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
            mConnectionClass = bandwidthState;
        }
    }

    private class DownloadImage extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Sampling starts before each download, including retries, so that download's traffic
            // is measured.
            mDeviceBandwidthSampler.startSampling();
        }

        @Override
        protected Void doInBackground(String... url) {
            // Marked as failed before the download starts, so that a timer firing mid-download
            // sends the fallback.
            downloadFailed =true;
            String imageURL = url[0];
            try {
                Log.e("ImageUrl", imageURL);
                // Open a stream from the URL
                URL url1 = new URL(imageURL);
                URLConnection connection = url1.openConnection();
                // Disabling caches makes the bytes come over the network, so the sampler sees real
                // traffic.
                connection.setUseCaches(false);
                connection.setConnectTimeout(15000);
                connection.connect();
                InputStream stream = connection.getInputStream();
                try {
                    byte buffer[] = new byte[1024];
                    int byteRead = 0;
                    // The data is read and thrown away. Reading it only generates traffic for the
                    // sampler to measure.
                    while ((byteRead = stream.read(buffer)) != -1) {
                    }
                } finally {
                    stream.close();
                }
                networkStatus=true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("IoExp", "@ " + e.getMessage());
                // Any failure, such as a bad URL, a connect timeout or an I/O error, makes
                // onPostExecute send "Failed to get Bandwidth".
                networkStatus = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared first so the timer will not send a second answer. The retry branch and the
            // last else branch set it back to true.
            downloadFailed =false;
            if (!networkStatus) {
                mDeviceBandwidthSampler.stopSampling();
                callbackContext.error("Failed to get Bandwidth");
            }
            else {
                Log.e("Bandwidth","Average Bandwith per second."+(mConnectionClassManager.getDownloadKBitsPerSecond()/1024));
                mDeviceBandwidthSampler.stopSampling();
                // Retry until a bandwidth sample is available or the timer runs out.
                Log.e("checkTimeUp",":"+checkTimeUp);
                // A negative rate is treated as "no measurement yet". For example, a rate of -1
                // while checkTimeUp is true starts another download.
                if (mConnectionClassManager.getDownloadKBitsPerSecond() < 0&&checkTimeUp) {
                    downloadFailed =true;
                    new DownloadImage().execute(mURL);
                }
                else {
                 Log.e("Final","Average Bandwith per second."+mConnectionClassManager.getDownloadKBitsPerSecond());
                // For example, a rate of 850.0 while resumed sends [the current quality name,
                // "850.0"].
                if (mConnectionClassManager.getDownloadKBitsPerSecond() > 0&&BaseE12.pluginState){
                    ArrayList<String> lstPlRes = new ArrayList<String>();
                    lstPlRes.add(mConnectionClassManager.getCurrentBandwidthQuality().toString());
                    lstPlRes.add(String.valueOf(mConnectionClassManager.getDownloadKBitsPerSecond()));
                    JSONArray arrRes = new JSONArray(lstPlRes);
                    callbackContext.success(arrRes);
                }
                else if(!checkTimeUp){
                        ArrayList<String> lstPlRes = new ArrayList<String>();
                        lstPlRes.add(ConnectionQuality.POOR.toString());
                        lstPlRes.add(String.valueOf(0.0));
                        JSONArray arrRes = new JSONArray(lstPlRes);
                        callbackContext.success(arrRes);

                    }
                else {
                    // No result to send yet, e.g. while paused: the timer sends ["POOR", "0.0"].
                    downloadFailed =true;
                }
                }

            }

        }
    }

}
