/*
 * Exposes location services to a Cordova web view. execute() routes each action name to its
 * handler, and every handler answers through the CallbackContext it was given. For the current
 * position, the GPS provider is checked first. A position stored in the session within the last
 * 120 seconds is reused; otherwise the fused provider's last known location is fetched, stored and
 * broadcast. The reply is an XML string wrapped in ROOT/GEOPOSITIONS/GEOPOSITION. When GPS is off,
 * a location-settings check may open the system dialog, and that dialog's outcome comes back
 * through onActivityResult on the callback saved by showGPSSettings.
 */
package com.renvovia.plugins.gpstracking;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.proteus.SharedPreferenceSession.SharedPreferanceManagement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import proteus.android.partnerx.Ble.Constants;

/**
 * Acts as a Cordova plugin and also as the listener for GoogleApiClient connection events and for
 * the location-settings result, so all of these callbacks land on this one instance.
 */
public class GpsTracking extends CordovaPlugin
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback {
    /**
     * Key-value session store built in initialize(); the latMinute* keys hold the last fetched
     * position, its address and the time it was fetched.
     */
    SharedPreferanceManagement sessionObj;
    /**
     * Holds the callback of the most recent showGPSSettings call; onResult and onActivityResult
     * answer on it once the settings outcome is known.
     */
    CallbackContext callbackContextonActivity;
    boolean checkSetting = false;
    Context mContext;
    FusedLocationProviderClient mFusedLocationClient;
    /**
     * Built lazily by connectGoogleApi and reused across calls; getCurrentLocation disconnects it
     * after a successful fix.
     */
    private GoogleApiClient googleApiClient;
    private ConstantClass constant;
    Cursor cursor;
    /**
     * Set only by the setGPSEnforcedVal action and read back only for logging.
     */
    String gpsEnforcedVal = "";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        sessionObj = new SharedPreferanceManagement(cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) {
        // Registers this plugin for activity results, so that the settings dialog started in
        // onResult reports back to this class's onActivityResult.
        cordova.setActivityResultCallback(this);
        System.out.println("JOHNDOE action[" + action + "]");
        Log.e("actionCalled",":"+action);
        // getGPSStatus is handled before constant is built, so this action needs neither the
        // constant helper nor mContext.
        if (action.equals("getGPSStatus")) {
            boolean gpsOnOff = checkNetworkGPSOnOff();
            if (gpsOnOff) {
                callbackContext.success("true");
                return true;
            } else {
                showGPSSettings(callbackContext);
                return true;
            }
        }
        // getApplicationContext() also assigns mContext, which the broadcast code in
        // getCurrentLocation and sendSqliteLocation depends on, so every action below this point
        // has it set.
        constant = new ConstantClass(getApplicationContext());
        if ("getGeoFenceRecords".equals(action)) {
            try {
                getGeoFenceRecords(data.getString(0), data.getString(1), callbackContext);
            } catch (Exception e) {
                callbackContext.error("Exception" + e.getMessage());
                e.printStackTrace();
            }
        } else if ("removeGeoFenceRecord".equals(action)) {
            try {
                // The first argument is a comma-separated list of ids; for example "12,15" becomes
                // ["12","15"], and each id is deleted in turn.
                removeGeoFenceRecord(data.getString(0).split(","), callbackContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if ("getCurrentLatLong".equals(action)) {
            try {
                getCurrentLatLong(callbackContext);
                return true;
            }catch (Exception e){
                callbackContext.error("Exception" + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        else if ("enableGeoFencing".equals(action)) {
            try {
                // The task runs on Cordova's thread pool, so the reply "true" is sent as soon as
                // it is queued, before the service is started or stopped.
                cordova.getThreadPool().execute(new SchedulerLogic(getApplicationContext(), action, data, callbackContext));
                callbackContext.success("true");
                return true;
            } catch (Exception e) {
                Log.e("Error Action", e.getMessage());
                return false;
            }
        } else if ("getGPSStatus".equals(action)) {
            System.out.println("getGPSStatus getGetlocation called");
            boolean gpsOnOff = checkNetworkGPSOnOff();
            if (gpsOnOff) {
                callbackContext.success("true");
                return true;
            } else {
                showGPSSettings(callbackContext);
                return true;
            }
        } else if ("showSettingsAlert".equals(action)) {
            System.out.println("getGPSStatus getGetlocation called");
            return true;
        } else if ("setGPSEnforcedVal".equals(action)) {
            System.out.println("Called showSettingsAlert method.....data[" + data + "]");
            try {
                setGpsEnforcedVal(data.getString(0));
                System.out.println("In setGPSEnforcedVal gpsEnforcedVal[" + getGpsEnforcedVal() + "]");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else if ("showGPSSettings".equals(action)) {
            boolean gpsOnOff = checkNetworkGPSOnOff();
            if (gpsOnOff) {
                callbackContext.success("true");
                return true;
            } else {
                showGPSSettings(callbackContext);
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Deletes ids in array order. The first failing delete skips the rest, and the failure goes
     * back as an "Exception..." error.
     */
    private void removeGeoFenceRecord(String[] res, CallbackContext callbackContext) {
        try {
            for (int i = 0; i < res.length; i++) {
                constant.DeleteRowGPS(res[i]);
            }
            callbackContext.success("true");
        } catch (Exception error) {
            callbackContext.error("Exception" + error.getMessage());
        }
    }

    /**
     * Stores the application context in mContext as a side effect as well as returning it.
     */
    private Context getApplicationContext() {
        mContext = this.cordova.getActivity().getApplicationContext();
        return mContext;
    }

    /**
     * Answers with one GEOPOSITION. If GPS is off, the element is empty. If a stored fix is fresh,
     * the stored values are used; otherwise a new fix is fetched. The tags opened here stay open
     * until whichever path finishes closes them and sends the reply.
     */
    public void getCurrentLatLong(final CallbackContext callbackContext) {
        System.out.println("In GpsTracking 159 getCurrentLatLong");
        Toast.makeText(this.cordova.getContext(), "Plugincalled", Toast.LENGTH_LONG).show();
        try {
            // The buffer is passed still open to the helper methods, which append their fields and
            // the three closing tags before replying.
            final StringBuffer valueXmlString = new StringBuffer();
            valueXmlString.append("<ROOT>");
            valueXmlString.append("<GEOPOSITIONS>");
            valueXmlString.append("<GEOPOSITION>");

            boolean gpsOnOff = checkNetworkGPSOnOff();
            if (gpsOnOff) {
                Toast.makeText(this.cordova.getContext(), "GPSON", Toast.LENGTH_SHORT).show();
                String locationDateTime = sessionObj.PickStringValue("latMinuteDateTime");
                //If Not Null Find Difference between The Time
                if (locationDateTime != null) {
                    Toast.makeText(this.cordova.getContext(), "GettingLast Location", Toast.LENGTH_SHORT).show();
                    // This is the same pattern that getCurrentLocation uses to write
                    // latMinuteDateTime, so a value it stored parses back; an unparsable value
                    // throws and is answered by the catch below.
                    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyy H:mm:ss");
                    //Convert String to Date
                    Date date = format.parse(locationDateTime);
                    Log.e("Getting", ":" + date);
                    //Find difference between time
                    Log.e("Getting", ":" + getDateDifferenceInSeconds(new Date(), date));
                    //If the stored location is at most two minutes old, reuse it
                    long timeDifference=getDateDifferenceInSeconds(new Date(), date);
                    // The limit is 120 seconds inclusive: stored at 10:00:00 and checked at
                    // 10:02:00 gives 120 and the stored fix is reused, while at 10:02:01 it gives
                    // 121 and a new fix is fetched.
                    if (timeDifference< 121) {
                        Log.e("Getting ",":Old Location");
                        sendSqliteLocation(callbackContext,valueXmlString);
                    }
                    else{
                        getCurrentLocation(callbackContext, valueXmlString);
                        Log.e("Getting ",":Latest Location");
                    }
                    } else {
                        //Fetch current location
                        getCurrentLocation(callbackContext, valueXmlString);
                    }

            } else {
             // GPS off: the reply is success with an empty GEOPOSITION, not an error.
             Toast.makeText(this.cordova.getContext(), "GPS OFF", Toast.LENGTH_SHORT).show();
                valueXmlString.append("</GEOPOSITION>");
                valueXmlString.append("</GEOPOSITIONS>");
                valueXmlString.append("</ROOT>");
                callbackContext.success(valueXmlString.toString());
             }
        }catch (Exception error) {
            // Any exception, including a date parse failure, is shown as a toast and reported as
            // an error string starting with "Exception".
            Toast.makeText(this.cordova.getContext(), "Exception"+error.getMessage(), Toast.LENGTH_LONG).show();
            callbackContext.error("Exception" + error.getMessage());
        }
    }

    /**
     * Requests the last known location asynchronously, so the reply is sent later from one of the
     * two listeners, which both run on the activity.
     */
    private void getCurrentLocation(final CallbackContext callbackContext, final StringBuffer valueXmlString) {
        Toast.makeText(this.cordova.getContext(), "GettingCurrent Location", Toast.LENGTH_SHORT).show();
        if (ActivityCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        Toast.makeText(this.cordova.getContext(), "Wait For Location", Toast.LENGTH_SHORT).show();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this.cordova.getActivity());
        // A failed task, such as a Play services error, is answered as an error.
        mFusedLocationClient.getLastLocation()
        .addOnSuccessListener(this.cordova.getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Got last known location. In some rare situations this can be null.
                Toast.makeText(GpsTracking.this.cordova.getContext(), "Location received", Toast.LENGTH_SHORT).show();
                // A non-null fix is geocoded, saved under the latMinute* keys, broadcast, written
                // into the XML and returned.
                if (location != null) {
                // Getting the current address
                    String currentAddress = getCompleteAddressString(location.getLatitude(), location.getLongitude());

                    // The timestamp uses the same pattern that getCurrentLatLong and
                    // sendSqliteLocation parse, and it drives their freshness check on later
                    // calls.
                    String startTime = new SimpleDateFormat("dd-MM-yyy H:mm:ss").format(new Date());
                    //Session Store
                    sessionObj.SessionStore("latMinuteLatitude", location.getLatitude());
                    sessionObj.SessionStore("latMinuteLongitude", location.getLongitude());
                    sessionObj.SessionStore("latMinuteAltitude", location.getAltitude());
                    sessionObj.SessionStore("latMinuteAccuracy", location.getAccuracy());
                    sessionObj.SessionStore("latMinuteAddress", currentAddress);
                    sessionObj.SessionStore("latMinuteDateTime", startTime);

                    // Sending back data in BroadCastReceiver to get the current lat lng
                    Intent intent = new Intent("getCurrentLatLong");
                    // Limiting the intent to this app's own package means only receivers inside
                    // the app get the coordinates.
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("latitude", location.getLatitude());
                    intent.putExtra("longitude", location.getLongitude());
                    mContext.sendBroadcast(intent);

                    // The fields are written in a fixed order: longitude, latitude, altitude,
                    // accuracy, address. Each value sits in CDATA, so an address containing markup
                    // characters does not break the XML.
                    valueXmlString.append("<LONGITUDE>");
                    valueXmlString.append("<![CDATA[" + location.getLongitude() + "]]>");
                    valueXmlString.append("</LONGITUDE>\r\n");

                    valueXmlString.append("<LATITUDE>");
                    valueXmlString.append("<![CDATA[" + location.getLatitude() + "]]>");
                    valueXmlString.append("</LATITUDE>\r\n");

                    valueXmlString.append("<ALTITUDE>");
                    valueXmlString.append("<![CDATA[" + location.getAltitude() + "]]>");
                    valueXmlString.append("</ALTITUDE>\r\n");

                    valueXmlString.append("<ACCURACY>");
                    valueXmlString.append("<![CDATA[" + location.getAccuracy() + "]]>");
                    valueXmlString.append("</ACCURACY>\r\n");

                    valueXmlString.append("<CURRENT_ADDRESS>");
                    valueXmlString.append("<![CDATA[" + currentAddress + "]]>");
                    valueXmlString.append("</CURRENT_ADDRESS>\r\n");

                    System.out.println(" setting getlocation details .. this.latitude [" + location.getLatitude() + "] this.longitude [" + location.getLongitude() + "] this.altitude [" + location.getAltitude() + "] this.accuracy [" + location.getAccuracy() + "]");

                    Log.e("LatLng",location.getLatitude() + "] this.longitude [" + location.getLongitude() + location.getAltitude());
                    valueXmlString.append("</GEOPOSITION>");
                    valueXmlString.append("</GEOPOSITIONS>");
                    valueXmlString.append("</ROOT>");
                    Log.e("Result", ":"+valueXmlString);
                    // The client exists only if showGPSSettings ran earlier; disconnecting here
                    // ends that connection once a fix has been returned.
                    if (googleApiClient != null) {
                        googleApiClient.disconnect();
                    }
                    callbackContext.success(valueXmlString.toString());
                }
                else{
                    Toast.makeText(GpsTracking.this.cordova.getContext(), "Getting Shareprefernce Values", Toast.LENGTH_SHORT).show();
                    Log.e("LatLng","Null");
                    // With no last known location, the stored fix is used instead;
                    // sendSqliteLocation checks its age again and returns an empty GEOPOSITION if
                    // it is too old or missing.
                    sendSqliteLocation(callbackContext, valueXmlString);
                }
            }
        })
        .addOnFailureListener(this.cordova.getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failed task, such as a Play services error, is reported as an error starting
                // with "Exception".
                callbackContext.error("Exception" + e.getMessage());
            }
        });
    }

    /**
     * Completes the open XML from the latMinute* session values, using the same 120-second window.
     * It always ends by sending success, even when no position is written.
     */
    private void sendSqliteLocation(CallbackContext callbackContext, StringBuffer valueXmlString) {
        //Get stored location values from shared preferences
        try {
            String locationDateTime = sessionObj.PickStringValue("latMinuteDateTime");
            //If Not Null Find Difference between The Time
            if (locationDateTime != null) {
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyy H:mm:ss");
                Date date = format.parse(locationDateTime);
                Log.e("Time in Minutes", ":" + getDateDifferenceInSeconds(new Date(), date));
                long timeDifference=getDateDifferenceInSeconds(new Date(), date);
                // The age is recomputed here because the method is also reached from the
                // null-location path, where the age was never checked.
                if (timeDifference< 121) {
                    Log.e("latMinuteLongitude1", ":" + sessionObj.PickDoubleValue("latMinuteLongitude"));
                    Log.e("Inside minute", "Inside minute");
                    // Sending back data in BroadCastReceiver to get the current lat lng
                    Intent intent = new Intent("getCurrentLatLong");
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("latitude", sessionObj.PickDoubleValue("latMinuteLatitude"));
                    intent.putExtra("longitude", sessionObj.PickDoubleValue("latMinuteLongitude"));
                    // Broadcasts the stored coordinates with the same action and package limit as
                    // a live fix, so receivers cannot tell the two apart.
                    mContext.sendBroadcast(intent);
                    valueXmlString.append("<LONGITUDE>");
                    valueXmlString.append("<![CDATA[" + sessionObj.PickDoubleValue("latMinuteLongitude") + "]]>");
                    valueXmlString.append("</LONGITUDE>\r\n");
                    valueXmlString.append("<LATITUDE>");
                    valueXmlString.append("<![CDATA[" + sessionObj.PickDoubleValue("latMinuteLatitude") + "]]>");
                    valueXmlString.append("</LATITUDE>\r\n");

                    valueXmlString.append("<ALTITUDE>");
                    valueXmlString.append("<![CDATA[" + sessionObj.PickDoubleValue("latMinuteAltitude") + "]]>");
                    valueXmlString.append("</ALTITUDE>\r\n");

                    valueXmlString.append("<ACCURACY>");
                    valueXmlString.append("<![CDATA[" + sessionObj.PickDoubleValue("latMinuteAccuracy") + "]]>");
                    valueXmlString.append("</ACCURACY>\r\n");

                    valueXmlString.append("<CURRENT_ADDRESS>");
                    valueXmlString.append("<![CDATA[" + sessionObj.PickStringValue("latMinuteAddress") + "]]>");
                    valueXmlString.append("</CURRENT_ADDRESS>\r\n");
                    valueXmlString.append("</GEOPOSITION>");
                    valueXmlString.append("</GEOPOSITIONS>");
                    valueXmlString.append("</ROOT>");
                } else {
                    // The stored fix is older than 120 seconds, so only the closing tags are
                    // added.
                    valueXmlString.append("</GEOPOSITION>");
                    valueXmlString.append("</GEOPOSITIONS>");
                    valueXmlString.append("</ROOT>");
                }
            } else {
                // No timestamp has ever been stored, so the GEOPOSITION element stays empty.
                valueXmlString.append("</GEOPOSITION>");

                valueXmlString.append("</GEOPOSITIONS>");
                valueXmlString.append("</ROOT>");
            }
        }catch (Exception e){
            // An exception appears only as a toast; the buffer, as built up to that point, is
            // still sent below as success.
            Toast.makeText(this.cordova.getContext(), "Exception"+e.getMessage(), Toast.LENGTH_LONG).show();
        }
        Log.e("ResultFrom Sqlite",":"+valueXmlString);
        callbackContext.success(valueXmlString.toString());
    }

    /**
     * Reads the rows that constant.getGPSDetails returns for the two ids and builds one
     * GEOPOSITION per row. An empty result is answered as the error "No record" instead of an
     * empty list.
     */
    private void getGeoFenceRecords(String serverId, String id, CallbackContext callbackContext) {
        Log.e("Fetch records", serverId + ":" + id);
        cursor = constant.getGPSDetails(serverId, id);
        StringBuffer valueXmlString = new StringBuffer();
        valueXmlString.append("<ROOT>");
        valueXmlString.append("<GEOPOSITIONS>");
        Log.e("Countof Records", ":" + cursor.getCount());
        if (cursor.getCount() > 0) {
            // Each pass reads the row at the cursor's current position and then advances with
            // moveToNext, so the loop runs exactly getCount() times.
            for (int i = 0; i < cursor.getCount(); i++) {
                String rowId = cursor.getString(cursor.getColumnIndex("_id"));
                // The column name "lattiude" is used exactly as written; a lookup under any other
                // spelling would not find the column.
                String Col_lattiude = cursor.getString(cursor.getColumnIndex("lattiude"));
                String Col_longitude = cursor.getString(cursor.getColumnIndex("longitude"));
                String Col_altitude = cursor.getString(cursor.getColumnIndex("altitude"));
                String Col_date_time = cursor.getString(cursor.getColumnIndex("date_time"));
                String Col_userId = cursor.getString(cursor.getColumnIndex("userId"));
                String Col_serverId = cursor.getString(cursor.getColumnIndex("serverId"));
                String Col_data_mode = cursor.getString(cursor.getColumnIndex("data_mode"));

                valueXmlString.append("<GEOPOSITION>");

                valueXmlString.append("<ID>");
                valueXmlString.append("<![CDATA[" + rowId + "]]>");
                valueXmlString.append("</ID>\r\n");

                valueXmlString.append("<LONGITUDE>");
                valueXmlString.append("<![CDATA[" + Col_longitude + "]]>");
                valueXmlString.append("</LONGITUDE>\r\n");
                valueXmlString.append("<LATITUDE>");
                valueXmlString.append("<![CDATA[" + Col_lattiude + "]]>");
                valueXmlString.append("</LATITUDE>\r\n");

                valueXmlString.append("<ALTITUDE>");
                valueXmlString.append("<![CDATA[" + Col_altitude + "]]>");
                valueXmlString.append("</ALTITUDE>\r\n");

                valueXmlString.append("<DATE_TIME>");
                valueXmlString.append("<![CDATA[" + Col_date_time + "]]>");
                valueXmlString.append("</DATE_TIME>\r\n");

                valueXmlString.append("<USER_ID>");
                valueXmlString.append("<![CDATA[" + Col_userId + "]]>");
                valueXmlString.append("</USER_ID>\r\n");

                valueXmlString.append("<SERVER_ID>");
                valueXmlString.append("<![CDATA[" + Col_serverId + "]]>");
                valueXmlString.append("</SERVER_ID>\r\n");

                valueXmlString.append("<DATA_MODE>");
                valueXmlString.append("<![CDATA[" + Col_data_mode + "]]>");
                valueXmlString.append("</DATA_MODE>\r\n");
                // The tags added per row are ID, LONGITUDE, LATITUDE, ALTITUDE, DATE_TIME,
                // USER_ID, SERVER_ID and DATA_MODE, each wrapped in CDATA.
                valueXmlString.append("</GEOPOSITION>");

                Log.e("Lat Lng", Col_lattiude + " : " + Col_longitude);

                cursor.moveToNext();
            }

            valueXmlString.append("</GEOPOSITIONS>");
            valueXmlString.append("</ROOT>");
            Log.e("getGeoFenceRecords",":"+valueXmlString);
            callbackContext.success(valueXmlString.toString());
        } else {
            callbackContext.error("No record");
        }
        // The cursor is closed on both branches, after the reply has been sent.
        cursor.close();
    }

    public String getGpsEnforcedVal() {
        return gpsEnforcedVal;
    }

    public void setGpsEnforcedVal(String gpsEnforcedVal) {
        this.gpsEnforcedVal = gpsEnforcedVal;
    }

    /**
     * Saves the callback, connects the API client and asks Play services whether high-accuracy
     * location settings are met; the answer arrives in onResult.
     */
    public void showGPSSettings(CallbackContext callbackContext) {
        checkSetting = true;
        connectGoogleApi(cordova.getActivity());
        callbackContextonActivity = callbackContext;
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // 10000 ms preferred interval and 5000 ms fastest interval; they describe the request
        // whose settings are checked.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Marks location as required for this request, which affects how Play services presents
        // the resolution dialog.
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(this);
    }

    /**
     * Reports only the GPS provider; a device with network location on but GPS off returns false.
     */
    public boolean checkNetworkGPSOnOff() {
        LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns the first geocoder match as its address lines, each followed by a newline, or "" if
     * lookup fails or finds nothing.
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(cordova.getActivity(), Locale.ENGLISH);
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            Log.e("My Current address", addresses.toString());
            if (addresses != null) {
                // An empty result list makes get(0) throw, which the catch below turns into the
                // empty string.
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();
                Log.e("My Current address", strReturnedAddress.toString());
            } else {
                Log.e("My Current address", "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("My Current address", "Canont get Address!");
        }
        return strAdd;
    }

    /**
     * Receives the outcome of the resolution dialog started in onResult and reports the GPS state
     * after the dialog, rather than the button the user pressed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("requestCode, resultCode", ":" + requestCode + " : " + resultCode);
        // Other request codes are ignored, so activity results not started by this plugin's
        // settings dialog leave the saved callback untouched.
        if (requestCode == Constants.REQUEST_GPS_ONOFF_SETTINGS) {
            boolean gpsOnOff = checkNetworkGPSOnOff();
            if (gpsOnOff) {
                callbackContextonActivity.success("true");
            } else {
                callbackContextonActivity.success("false");
            }
        }
    }

    /**
     * Builds the client only once and calls connect() only when it is not already connected;
     * connect() returns before the connection is made.
     */
    private void connectGoogleApi(Context context) {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    /**
     * The connection callbacks only log; no request waits on them.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.e("Connected", ":Connected");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("onConnectionFailed", ":" + connectionResult);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Settings-check result for showGPSSettings. SUCCESS answers "true" and
     * SETTINGS_CHANGE_UNAVAILABLE answers "false"; RESOLUTION_REQUIRED opens the system dialog and
     * leaves the answer to onActivityResult.
     */
    @Override
    public void onResult(@NonNull Result result) {
        final Status status = result.getStatus();
        checkSetting = false;
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied. The client can initialize location
                // requests here.
                Log.e("Tag", "All location settings are satisfied.");
                callbackContextonActivity.success("true");
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied. But could be fixed by showing the user
                // a dialog.
                try {

                    // Starts the dialog with the request code that onActivityResult checks, so the
                    // result comes back to this plugin.
                    status.startResolutionForResult(cordova.getActivity(), Constants.REQUEST_GPS_ONOFF_SETTINGS);

                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }

                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way to fix the
                // settings so we won't show the dialog.
                callbackContextonActivity.success("false");
                break;
        }
    }

    /**
     * Gives date1 minus date2 in whole seconds, truncating toward zero: 121999 ms becomes 121. A
     * date2 later than date1 gives a negative value, which callers treat as fresh.
     */
    private long getDateDifferenceInSeconds(Date date1, Date date2) {
        long timeDifference = date1.getTime() - date2.getTime();
        return timeDifference / 1000;
    }
}
