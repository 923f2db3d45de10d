/*
 * Hosts the Cordova web view and turns Android events into JavaScript calls on it. Notification
 * and widget payloads are URL-encoded, stored in the "url" preferences under a random id, and
 * passed to redirectApplicationGWT. Geofence payloads go through addGeofence, then parseXmldata,
 * which upserts the widget list kept as Gson JSON in the "widgetdata" preferences, then
 * displayLocation, which registers the fence with Play Services. Three local broadcast receivers
 * sync or delete fences, report "done" clicks and recompute widget distances. When the stored
 * checkDataConnection flag is nonzero, a dialog and a two-second poll nag the user to turn on
 * mobile data.
 */
package proteus.android.partnerx;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.proteus.SharedPreferenceSession.SharedPreferanceManagement;
import com.proteus.basealert.AlertMessageAndToast;
import com.proteus.basealert.onCallBackAlert;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import proteus.android.partnerx.AppWidget.CollectionAppWidgetProvider;
import proteus.android.partnerx.AppWidget.WidgetListDataModel;
import proteus.android.partnerx.Geofence.GeofenceErrorMessages;
import proteus.android.partnerx.Geofence.GeofenceTransitionsReceiver;

/**
 * The three Task listener interfaces split geofence results: onComplete receives the add result,
 * while onSuccess and onFailure receive the remove result.
 */
public class BaseE12 extends CordovaActivity implements OnCompleteListener<Void>,  OnSuccessListener<Void>,OnFailureListener {

    public static final String TAG = BaseE12.class.getSimpleName();
    public static boolean pluginState = true;
    /**
     * Read by onResume as a pending notification intent; it is set to null once its payload has
     * been forwarded to JavaScript or its geofence registered.
     */
    public static Intent intentResume = null;
    public static String finalData = "Final Data";
    public static boolean isDialogOpen = false;
    /**
     * Set true when a sync broadcast arrives, and set back to false ten seconds after the last
     * successful geofence add.
     */
    public static boolean isAddgeofence = false;

    /**
     * Parsed from the payload's "radius" string, for example "150" becomes 150.0f, and used as the
     * circle radius in displayLocation.
     */
    private float GEOFENCE_RADIUS;
    public static final String PREFS = "url";
    public static final String KEY = "key";
    /**
     * Key under which the latest encoded payload is stored in the PREFS preferences; each payload
     * picks a new random value.
     */
    public static int noti_id;
    String jsonData = null;
    public WidgetListDataModel dataModel;
    public static final String listofFiles = "fileArray";
    SharedPreferences prefs, geofence_preferences, notification;
    SharedPreferences.Editor editor, geofence_editor;
    String fileurl;

    public static final String safe_PREFS = "safe";
    public static final String safe_KEY = "encryptDecrypt";
    SharedPreferences filesecurity_preferences;
    SharedPreferences.Editor filesecurity_editor;
    String pass;

    double latitude;
    double longitude;
    /**
     * Maps each geofence request id to its centre; an existing entry is replaced when the same id
     * is added again, and deleted on removal.
     */
    public static final HashMap<String, LatLng> GEOFENCE_LANDMARKS = new HashMap<String, LatLng>();
    private static final String GEOFENCE_TAG = "GEOFENCE_AREA";

    double lat;
    double lon;

    /**
     * Every geofence built by displayLocation is appended here, and getGeofencingRequest sends the
     * whole list, so each add request carries every fence built so far in this activity.
     */
    private ArrayList<Geofence> mGeofenceList = new ArrayList<>();
    private PendingIntent mGeofencePendingIntent = null;
    Intent intent;

    /**
     * Overwritten by each geofence payload, so it always holds the id of the most recent
     * addGeofence call.
     */
    public String GEOFENCE_REQUEST_ID = "GEOFENCE_ID";
    XmlPullParserFactory xmlFactoryObject;

    public static final String Widget_KEY = "widgetlist";
    public static final String Widget_PREFS = "widgetdata";
    private List<WidgetListDataModel> listDataModelArrayList;
    Gson gson;
    GeofencingClient mGeofencingClient;
    Bundle geofenceData;
    public AlertDialog alertDialogSetting;
    private ScheduledExecutorService scheduleTaskExecutor;

    private SharedPreferanceManagement sharepreferanceObj;
    public static final String GEO_PREFS = "geo_data";
    public static final String Geofence_PREFS = "Geofence_data";
    /**
     * Request code passed to startResolutionForResult when the location settings dialog is shown.
     */
    public int REQUEST_CHECK_SETTINGS = 18;
    /**
     * Created in onComplete; addGeofence cancels the pending reset so the flag stays true while
     * more payloads keep arriving.
     */
    Handler handlr;
    Runnable resetAddGeofenceFlag;
    BckgrndTask mBckgrndTask;
    public boolean chckplayservice;

    /**
     * Ids waiting to be removed; a removal request always sends the whole list, and onSuccess
     * empties it, so ids from a failed request are sent again with the next one.
     */
    ArrayList<String> geofenceIds = new ArrayList<>();
    public List<WidgetListDataModel> widgetListDataModelArrayList;
    /**
     * Each action string is matched to one receiver below, and all three are registered as not
     * exported, so only this app can reach them.
     */
    IntentFilter geofenceSyncFilter = new IntentFilter("syncgeofence");
    IntentFilter doneActionFilter = new IntentFilter("doneclick");
    IntentFilter getLocationFilter = new IntentFilter("getCurrentLatLong");
    /**
     * For each widget item, stores the distance in km and the ms until its start time measured
     * from the broadcast position, then saves the list and refreshes the widget.
     */
    public BroadcastReceiver mGetLocationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           latitude= intent.getDoubleExtra("latitude",0.0);
           longitude= intent.getDoubleExtra("longitude",0.0);

           // A zero latitude or longitude counts as no position and the broadcast is ignored.
           if(latitude!=0.0 && longitude!=0.0){
               LatLng current= new LatLng(latitude,longitude);
               for( int i=0;i<widgetListDataModelArrayList.size();i++){
                   LatLng targetLat= new LatLng(widgetListDataModelArrayList.get(i).getLatitude(),widgetListDataModelArrayList.get(i).getLongitude());
                   double distance= SphericalUtil.computeDistanceBetween(current,targetLat);
                   // Metres become km and are rounded to one decimal: 12345 m gives 12.345,
                   // formatted as "12.3" and parsed back to 12.3.
                   distance=distance/1000;
                   // The English symbols force "." as the decimal separator, so Double.parseDouble
                   // can read the formatted text back.
                   DecimalFormat df = new DecimalFormat("##.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                   double distanceKm = Double.parseDouble(df.format(distance));
                   Log.e("Distance", widgetListDataModelArrayList.get(i).getMessage()+ ": "+distanceKm);

                   try {
                       Date date1;
                       Date date2;
                       Calendar calendar = Calendar.getInstance();
                       Date now = calendar.getTime();
                       // Both times are parsed from "HH:mm" onto the same base day, so only the
                       // time of day counts: now 09:15 and start 10:45 give 5,400,000 ms, and
                       // diffhrs 1.
                       SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                       date1 = simpleDateFormat.parse(simpleDateFormat.format(now));
                       date2 = simpleDateFormat.parse(widgetListDataModelArrayList.get(i).getStartTime());
                       long diffms = date2.getTime() - date1.getTime();
                       int diffhrs = (int) diffms / (60 * 60 * 1000);

                       // Once the start time has passed today, the difference is replaced by a
                       // random value from 0 up to 29,999,999 ms.
                       if(diffms<0){
                           Random generator = new Random();
                           diffms = generator.nextInt(30000000);
                       }
                       Log.e("timeDiff","long :"+diffms+" hrs:"+ diffhrs);

                       widgetListDataModelArrayList.get(i).setTimediff(diffms);


                   }catch (ParseException e){
                       // On an unparseable start time the item keeps its previous time difference,
                       // while the distance below is still updated.
                       Log.e("DateException", ":" + e.getMessage());
                   }

                   widgetListDataModelArrayList.get(i).setDistance(distanceKm);
               }

               // Writes the whole list as one JSON string under Widget_KEY; commit writes
               // synchronously, so the data is stored before the refresh broadcast goes out.
               SharedPreferences.Editor prefsEditor = getSharedPreferences(Widget_PREFS, Context.MODE_PRIVATE).edit();
               Gson gson = new Gson();
               String json = gson.toJson(widgetListDataModelArrayList);
               prefsEditor.remove(Widget_KEY).commit();
               prefsEditor.putString(Widget_KEY, json);
               prefsEditor.commit();

               CollectionAppWidgetProvider.sendRefreshBroadcast(getApplicationContext());
           }

        }
    };

   /**
    * The "plugindata" extra holds a JSON array; for "syncgeofence" each element carries an XMLData
    * payload to add, and for "deletegeofence" each element is a geofence id to remove.
    */
   public BroadcastReceiver mGeofenceSynBroadcastReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data= intent.getStringExtra("plugindata");


            if(intent.hasExtra("action") && intent.getStringExtra("action").equalsIgnoreCase("syncgeofence")){
                Log.e("gcmReceiver", "@@## " + data);
                try {
                    isAddgeofence=true;
                    JSONArray geoSyncData = new JSONArray(data);
                    // The background task only splits the array; each addGeofence call is posted
                    // back to the main thread.
                    mBckgrndTask= new BckgrndTask(geoSyncData);
                    mBckgrndTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            else if(intent.hasExtra("action") && intent.getStringExtra("action").equalsIgnoreCase("deletegeofence")){
                Log.e("gcmReceiver", "@@## " + data);
                try {
                    JSONArray geoSyncData = new JSONArray(data);
                    for(int i=0;i<geoSyncData.length();i++)
                        removeGeofences(geoSyncData.getString(i));
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Calls the JavaScript function named in the "functionname" extra: with "onDone" the page runs
     * onDone("done");. The extra must be present, and an empty name sends nothing.
     */
    public BroadcastReceiver mDoneActionReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (appView != null) {
                String functionname= intent.getStringExtra("functionname");
                if(!functionname.equalsIgnoreCase("")){
                    appView.sendJavascript(functionname+"(\"done\");");
                }
            }
        }
    };

    /**
     * The notification that launched the activity is cancelled before Cordova starts, using id 0
     * when the extra is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm!=null)
            nm.cancel(getIntent().getIntExtra("NOTIFICATION_ID", 0));
        intent = getIntent();
        chckplayservice=checkPlayServices();
        // init creates appView, which loadUrl and every sendJavascript call below need.
        super.onCreate(savedInstanceState);
        super.init();

        sharepreferanceObj= new SharedPreferanceManagement(this);
        setDataConnectionNetworkValue();
        ContextCompat.registerReceiver(this, mGeofenceSynBroadcastReceiver, geofenceSyncFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mDoneActionReceiver, doneActionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mGetLocationBroadcastReceiver, getLocationFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        GCMIntentService.previousMsg.clear();
        // Starts empty; onResume replaces it with the stored list when that list is not empty.
        widgetListDataModelArrayList= new ArrayList<WidgetListDataModel>();

        loadUrl(launchUrl);
        if (getIntent() != null) {

            // A nonzero notificationId is kept only if no JsonObject payload follows, because that
            // branch replaces noti_id with a random value.
            if (getIntent().hasExtra("notificationId")) {
                if (getIntent().getIntExtra("notificationId", 0) != 0) {
                    noti_id = getIntent().getIntExtra("notificationId", 0);

                    Log.e("onCreate", "notificationId " + noti_id);
                }
            }
            if (getIntent().hasExtra("JsonObject")) {
                if (getIntent().getStringExtra("JsonObject").length() > 0) {

                    try {
                        appView.sendJavascript("resumeAppGWT()");
                        jsonData = intent.getStringExtra("JsonObject");
                        Random generator = new Random();
                        // Random key from 0 to 399,999 for storing this payload.
                        noti_id = generator.nextInt(400000);

                        if (jsonData != null && jsonData.length() > 0) {
                            // Encoding turns quotes into %22, so the payload cannot break the
                            // quoted JavaScript argument: {"a":1} becomes %7B%22a%22%3A1%7D.
                            String encodedURL = URLEncoder.encode(jsonData);
                            finalData = encodedURL;

                            notification = getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                            editor = notification.edit();
                            editor.putString(String.valueOf(noti_id), encodedURL);
                            editor.commit();
                            Log.e("Email App killed", "OnCreate:" + encodedURL);
                        }

                    } catch (Exception e) {
                        Log.e("Error", ":" + e.getMessage());
                    }

                }
            }
        }

        // Returns at once when the checkDataConnection flag is 0.
        startDataConnectionCheckThread();
    }

    /**
     * When the stored flag reads as 0 it is written back as 0, so the key is present in the
     * session store; any other value is left unchanged.
     */
    private void setDataConnectionNetworkValue() {
        double isdataNetwork = sharepreferanceObj.PickIntValue("checkDataConnection");
        if (isdataNetwork == 0.0) {

            sharepreferanceObj.SessionStoreInt("checkDataConnection", 0);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        // Only the sync receiver is dropped while paused; the done and location receivers stay
        // registered until onDestroy.
        unregisterReceiver(mGeofenceSynBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: ");

        // Runs on every resume, so the data prompt can reappear each time the user returns.
        checkDataSettingAndShowDialogForOncreate();
        CollectionAppWidgetProvider.sendRefreshBroadcast(getApplicationContext());
        // A pending notification intent is handled only when the activity was not opened from the
        // widget.
        if (intentResume != null && !getIntent().hasExtra("fromWidget")) {
            appView.sendJavascript("resumeAppGWT()");
            Bundle data = intentResume.getExtras();
            if (data != null) {

                // A payload with XMLData and no transition marker is either a geofence to
                // register, when its raw text contains "default", or a message forwarded to the
                // page.
                if (data.containsKey("XMLData") && !data.containsKey("geofencetransition")) {
                    String xmldata= data.getString("XMLData");
                    if(xmldata.contains("default")) {
                        addGeofence(data);
                    }
                    else {
                        JSONObject json = new JSONObject();
                        for (String key : data.keySet()) {
                            try {
                                // JSONObject.wrap converts Bundle values such as arrays and
                                // collections to JSON types; a value it cannot wrap becomes null,
                                // and put with null drops the key.
                                json.put(key, JSONObject.wrap(data.get(key)));
                            } catch (JSONException e) {
                                Log.e(TAG, "Error while creating json object");
                            }
                        }
                        String jsonObject = json.toString();
                        if (jsonObject != null && jsonObject.length() > 0) {
                            String encodedURL = URLEncoder.encode(jsonObject);

                            try {
                                appView.sendJavascript("redirectApplicationGWT(\"" + encodedURL + "\");");
                                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                nm.cancel(getIntent().getIntExtra("NOTIFICATION_ID", 0));
                                // Clears every notification of the app; intentResume is cleared
                                // only after sendJavascript returns, so a thrown exception leaves
                                // it set and the next resume tries again.
                                nm.cancelAll();
                                intentResume = null;
                            } catch (Exception e) {
                                Log.e("BaseE12", "Exception : onResume ::" + e.getMessage());
                            }
                        }
                    }

                } else {

                    JSONObject json = new JSONObject();
                    for (String key : data.keySet()) {
                        try {
                            json.put(key, JSONObject.wrap(data.get(key)));
                        } catch (JSONException e) {
                            Log.e(TAG, "Error while creating json object");
                        }
                    }
                    String jsonObject = json.toString();
                    if (jsonObject != null && jsonObject.length() > 0) {
                        String encodedURL = URLEncoder.encode(jsonObject);

                        try {
                            appView.sendJavascript("redirectApplicationGWT(\"" + encodedURL + "\");");
                            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            nm.cancel(getIntent().getIntExtra("NOTIFICATION_ID", 0));
                            nm.cancelAll();
                            intentResume = null;
                        } catch (Exception e) {
                            Log.e("BaseE12", "Exception : onResume ::" + e.getMessage());
                        }
                    }

                }
            }

        } else {
            appView.sendJavascript("resumeAppGWT()");
        }
        // Cordova's own resume runs only after the notification payload has been sent to the page.
        super.onResume();
        // The intent field comes from onCreate or onNewIntent, and getJsondata sets it to null, so
        // one widget tap is forwarded only once.
        if (intent != null && intent.hasExtra("fromWidget")) {
            appView.sendJavascript("resumeAppGWT()");
            if (intent.hasExtra("Widget_button_click")) {
                String jsondata = intent.getStringExtra("Widget_button_click");

                if (jsondata != null) {
                    // Widget taps are wrapped like notification data, with openTarget "G" and the
                    // tap JSON as XMLData.
                    Bundle bundle = new Bundle();
                    bundle.putString("openTarget", "G");
                    bundle.putString("XMLData", jsondata);
                    getJsondata(bundle);

                }
            } else if (intent.hasExtra("widget_list_clicks")) {
                String jsondata = intent.getStringExtra("widget_list_clicks");

                if (jsondata != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("openTarget", "G");
                    bundle.putString("XMLData", jsondata);
                    getJsondata(bundle);

                }
            }

        }

        // Re-registers the receivers; onPause unregistered the sync receiver.
        ContextCompat.registerReceiver(this, mGeofenceSynBroadcastReceiver, geofenceSyncFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mDoneActionReceiver, doneActionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mGetLocationBroadcastReceiver, getLocationFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        SharedPreferences widgetPrefs = getSharedPreferences(Widget_PREFS, Context.MODE_PRIVATE);
        gson = new Gson();
        String json = widgetPrefs.getString(Widget_KEY, "");

        if (!json.equalsIgnoreCase("")) {


            Type type = new TypeToken<List<WidgetListDataModel>>() {
            }.getType();
            listDataModelArrayList = gson.fromJson(json, type);
            // The in-memory list is replaced only by a stored list that is not empty, so an empty
            // stored array keeps the current list.
            if (listDataModelArrayList != null && listDataModelArrayList.size() != 0 && widgetListDataModelArrayList!=null)
                widgetListDataModelArrayList=listDataModelArrayList;

            if (widgetListDataModelArrayList != null && widgetListDataModelArrayList.size() != 0)

                CollectionAppWidgetProvider.sendRefreshBroadcast(getApplicationContext());

        }


    }
    /**
     * Takes a Bundle whose XMLData is JSON with latitude, longitude, radius and
     * GEOFENCE_REQUEST_ID; a payload without "latitude" is ignored.
     */
    public void addGeofence(Bundle geofencedata){
        // Cancels the pending flag reset, so isAddgeofence stays true until ten seconds after the
        // next successful add.
        if(handlr!=null && resetAddGeofenceFlag!=null) {
            handlr.removeCallbacks(resetAddGeofenceFlag);
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        String strxmlData = geofencedata.getString("XMLData");
        JSONObject json;
        try {
            json = new JSONObject(strxmlData);
            if (json.has("latitude")) {
                lat = Double.parseDouble(json.getString("latitude"));
                lon = Double.parseDouble(json.getString("longitude"));
                String radius = json.getString("radius");
                GEOFENCE_RADIUS = Float.parseFloat(radius);
                GEOFENCE_REQUEST_ID = json.getString("GEOFENCE_REQUEST_ID");

                if (GEOFENCE_LANDMARKS.containsKey(GEOFENCE_REQUEST_ID))
                    GEOFENCE_LANDMARKS.remove(GEOFENCE_REQUEST_ID);

                // Must come after lat and lon are set, because parseXmldata stores these fields as
                // the widget item's location.
                parseXmldata(strxmlData);

                GEOFENCE_LANDMARKS.put(GEOFENCE_REQUEST_ID, new LatLng(lat, lon));
                notification = getApplicationContext().getSharedPreferences(GEO_PREFS, Context.MODE_PRIVATE);
                editor = notification.edit();
                // The raw payload is kept in the geo_data preferences under its request id,
                // replacing any earlier payload with that id.
                editor.putString(GEOFENCE_REQUEST_ID, geofencedata.getString("XMLData"));
                editor.commit();
                // With GPS off the fence is not registered in this call; intentResume stays set,
                // so when the call came from onResume the next resume processes the payload again.
                if(isGpsEnabled) {
                    intentResume = null;
                    displayLocation(GEOFENCE_REQUEST_ID, lat, lon, GEOFENCE_RADIUS);
                }
                else
                    displayLocationSettingsRequest(getApplicationContext());

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one widget item from the payload and inserts it into the stored list, or replaces the
     * item with the same geofence id, then saves and refreshes.
     */
    private void parseXmldata(String strxmlData) {
        try {
            dataModel = new WidgetListDataModel();
            JSONObject json = new JSONObject(strxmlData);
            // Fails with JSONException when the payload has no "default" entry
            json.getString("default");
            String message = json.getString("message");
            String geofenceId = json.getString("GEOFENCE_REQUEST_ID");
            String startTime = "00:00";
            String endTime = "00:00";
            // Times come as HH:mm:ss, only HH:mm is kept
            if (!json.getString("start_time").equalsIgnoreCase("")) {
                // For example "09:30:00" becomes "09:30"; an empty value keeps the default
                // "00:00".
                startTime = json.getString("start_time").substring(0, json.getString("start_time").lastIndexOf(":"));
            }
            if (!json.getString("end_time").equalsIgnoreCase("")) {
                endTime = json.getString("end_time").substring(0, json.getString("end_time").lastIndexOf(":"));
            }

            prefs = getApplicationContext().getSharedPreferences(Widget_PREFS, Context.MODE_PRIVATE);
            gson = new Gson();
            String storedList = prefs.getString(Widget_KEY, "");
            Type type = new TypeToken<List<WidgetListDataModel>>() {
            }.getType();
            // Gson returns null for the empty default string, so with nothing stored the in-memory
            // list is kept and the new item is appended to it.
            listDataModelArrayList = gson.fromJson(storedList, type);

            int position = 0;
            boolean replaced = false;
            if (listDataModelArrayList != null) {
                // Both fields point to the same list object, so removing through one changes the
                // other.
                widgetListDataModelArrayList = listDataModelArrayList;
                for (int i = 0; i < listDataModelArrayList.size(); i++) {
                    // Ids match regardless of case.
                    if (geofenceId.equalsIgnoreCase(listDataModelArrayList.get(i).getGeofence_id())) {
                        widgetListDataModelArrayList.remove(i);
                        position = i;
                        replaced = true;
                    }
                }
            }

            dataModel.setMessage(message);
            dataModel.setGeofence_id(geofenceId);
            dataModel.setTime(startTime, endTime);
            dataModel.setLocation(lat, lon);
            json.getString("default");
            String actionsData = json.getString("actions");
            // "actions" is a JSON array in string form; each element is an XML snippet, and its
            // BUTTON_NAME text becomes the button label.
            JSONArray actions = new JSONArray(actionsData);
            int actionCount = actions.length();
            dataModel.setActionSize(actionCount);
            for (int i = 0; i < actions.length(); i++) {
                String action = actions.getString(i);
                if (action != null) {
                    // The XML is fed as UTF-8 bytes; a null encoding in setInput lets the parser
                    // detect it.
                    ByteArrayInputStream stream = new ByteArrayInputStream(action.getBytes(Charset.forName("UTF-8")));
                    try {
                        xmlFactoryObject = XmlPullParserFactory.newInstance();
                        XmlPullParser myParser = xmlFactoryObject.newPullParser();
                        myParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        myParser.setInput(stream, null);
                        String buttonLabel = parseXMLAndStoreIt(myParser);
                        dataModel.setActionData(buttonLabel, action);
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                }
            }

            // An updated geofence keeps its place in the widget list
            if (replaced) {
                widgetListDataModelArrayList.add(position, dataModel);
            } else {
                widgetListDataModelArrayList.add(dataModel);
            }

            SharedPreferences.Editor prefsEditor = getSharedPreferences(Widget_PREFS, Context.MODE_PRIVATE).edit();
            String jsonList = new Gson().toJson(widgetListDataModelArrayList);
            prefsEditor.remove(Widget_KEY).commit();
            prefsEditor.putString(Widget_KEY, jsonList);
            prefsEditor.commit();

            CollectionAppWidgetProvider.sendRefreshBroadcast(getApplicationContext());
        } catch (JSONException e) {
            // Any missing key or malformed JSON stops the update before the save below, so the
            // stored list is unchanged.
            Log.e("Exception Xmldata", ":" + e.getMessage());
        }
    }

    /**
     * Returns true only when Play services report SUCCESS; a user-resolvable error also shows the
     * Play services error dialog with request code 1000.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {

            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        1000).show();
            }
            else
            {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, a device already inside a fence gets an enter event as soon
        // as the fence is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    /**
     * Fence transitions are delivered to GeofenceTransitionsReceiver; request code 0 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsReceiver.class);
        if(geofenceData!=null){
            intent.putExtras(geofenceData);
        }
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {

        if (task.isSuccessful()) {
            // "added"
            Log.w(GEOFENCE_TAG, "Successful");
            // After a successful add the page is asked to run getCurrnttLatLong.
            appView.loadUrl("javascript:getCurrnttLatLong();");

            handlr= new Handler(Looper.getMainLooper());
            resetAddGeofenceFlag= new Runnable() {
                @Override
                public void run() {
                    Log.e("isAddgeofence","false");
                    isAddgeofence=false;
                }
            };
            // Each success schedules a new reset ten seconds later, and addGeofence cancels only
            // the most recent one.
            handlr.postDelayed(resetAddGeofenceFlag,10000);

        } else {


            // Turns the task's exception into a readable message for the log.
            String errorMessage = GeofenceErrorMessages.getErrorString(this, task.getException());
            Log.w(GEOFENCE_TAG, errorMessage);

        }
    }
    private void displayLocation(String requestId, double lat, double lon, float radius) {
        mGeofencingClient = LocationServices.getGeofencingClient(this);
        geofence_preferences = getApplicationContext().getSharedPreferences(Geofence_PREFS, Context.MODE_PRIVATE);
        geofence_editor = geofence_preferences.edit();
        // Stores the centre as text, for example "12.5,77.25", under the request id.
        geofence_editor.putString(requestId, lat + "," + lon);
        geofence_editor.commit();
        // The circle uses the GEOFENCE_RADIUS field, never expires and fires only on enter.
        mGeofenceList.add(new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(lat, lon, GEOFENCE_RADIUS)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build());

        // Without fine location permission nothing is sent to Play services, but the fence is
        // still in the list and in the preferences, and it goes out with the next request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                .addOnCompleteListener(this);
    }


    /**
     * Converts every Bundle entry to JSON, stores the encoded form under a new random key and
     * hands it to redirectApplicationGWT.
     */
    public void getJsondata(Bundle data) {
        JSONObject json = new JSONObject();
        for (String key : data.keySet()) {
            try {
                json.put(key, JSONObject.wrap(data.get(key)));
            } catch (JSONException e) {
                Log.e(TAG, "Error while creating json object");
            }
        }
        String jsonObject = json.toString();
        if (jsonObject != null && jsonObject.length() > 0) {
            String encodedURL = URLEncoder.encode(jsonObject);

            try {

                Random generator = new Random();
                // Random key from 0 to 258,792,124.
                noti_id = generator.nextInt(258792125);
                notification = getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                editor = notification.edit();
                editor.putString(String.valueOf(noti_id), encodedURL);
                editor.commit();
                appView.sendJavascript("redirectApplicationGWT(\"" + encodedURL + "\");");

                // Clearing the intent keeps onResume from forwarding the same widget tap again.
                intent = null;
            } catch (Exception e) {
                Log.e("ProteusVision", "Exception : onResume ::" + e.getMessage());
            }
        }
    }

    /**
     * Queues the id, asks Play services to remove every queued id, then deletes the id from the
     * Geofence_data preferences, the landmark map and the widget list.
     */
    private void removeGeofences(String geo_id){

        geofenceIds.add(geo_id);
        mGeofencingClient = LocationServices.getGeofencingClient(this);
        mGeofencingClient.removeGeofences(geofenceIds).addOnSuccessListener(this).addOnFailureListener(this);


        geofence_preferences = getApplicationContext().getSharedPreferences(Geofence_PREFS, Context.MODE_PRIVATE);
        geofence_editor = geofence_preferences.edit();
        geofence_editor.remove(geo_id);
        geofence_editor.commit();
        GEOFENCE_LANDMARKS.remove(geo_id);

        // Works on the list last loaded by onResume or parseXmldata; when none was loaded, the
        // current in-memory list is saved as it is.
        if (listDataModelArrayList != null){
            widgetListDataModelArrayList=listDataModelArrayList;
            for (int i = 0; i < listDataModelArrayList.size(); i++) {
                if (geo_id.equalsIgnoreCase(listDataModelArrayList.get(i).getGeofence_id())) {
                    widgetListDataModelArrayList.remove(i);
                }
            }
        }


        SharedPreferences.Editor prefsEditor = getSharedPreferences(Widget_PREFS, Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String json = gson.toJson(widgetListDataModelArrayList);
        prefsEditor.remove(Widget_KEY).commit();
        prefsEditor.putString(Widget_KEY, json);
        prefsEditor.commit();

        CollectionAppWidgetProvider.sendRefreshBroadcast(getApplicationContext());
    }


    /**
     * Walks the XML events and keeps the text of the last BUTTON_NAME element:
     * "<A><BUTTON_NAME>Accept</BUTTON_NAME></A>" gives "Accept". The result is null when there is
     * none.
     */
    public String parseXMLAndStoreIt(XmlPullParser myParser) {

        String button_label = null;
        int event;
        String text = null;

        try {

            event = myParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        // Holds the most recent text node, so the END_TAG case below reads the
                        // text that came just before the closing tag.
                        text = myParser.getText();

                        break;

                    case XmlPullParser.END_TAG:


                        switch (name) {
                            case "BUTTON_NAME":
                                Log.e("BUTTON_NAME", "button_label= " + text);
                                button_label = text;
                                break;
                        }
                        break;
                }
                // A parse error ends the loop through the catch, and the label found so far is
                // returned.
                event = myParser.next();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return button_label;
    }


    /**
     * Unlike onCreate, a JsonObject arriving in a new intent is forwarded to the page at once as
     * well as stored.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        // Kept so that onResume, which runs after this, can handle widget extras from the new
        // intent.
        this.intent = intent;

        try {
            appView.sendJavascript("resumeAppGWT()");
            jsonData = intent.getStringExtra("JsonObject");
            Random generator = new Random();
            noti_id = generator.nextInt(400000);

            if (jsonData != null && jsonData.length() > 0) {
                String encodedURL = URLEncoder.encode(jsonData);
                finalData = encodedURL;


                notification = getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                editor = notification.edit();
                editor.putString(String.valueOf(noti_id), encodedURL);
                editor.commit();
                appView.sendJavascript("redirectApplicationGWT(\"" + encodedURL + "\");");
                Log.e("EncodeData", ":" + encodedURL);
            }

        } catch (Exception e) {
            Log.e("Error", ":" + e.getMessage());
        }
        // The stored new intent is passed on to Cordova after the payload has been handled.
        super.onNewIntent(this.intent);
    }

    /**
     * Called when a removal request succeeds, so every queued id has been sent and the queue is
     * emptied.
     */
    @Override
    public void onSuccess(@NonNull Void aVoid) {

        Log.e("GEOFENCE_AREA","all geofence removed ");
        geofenceIds.clear();
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        Log.e("GEOFENCE_AREA","Error geofence "+e.getMessage());
    }


    /**
     * Splits a sync array off the main thread; each element must be a JSON string with an
     * "XMLData" field, and a bad element is skipped without stopping the rest.
     */
    private class BckgrndTask extends AsyncTask<Void,Void,Void> {

        public JSONArray geoSyncdata;

        public BckgrndTask(JSONArray geoSyncdata) {
            this.geoSyncdata = geoSyncdata;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject jsonobject;

            for (int i = 0; i < geoSyncdata.length(); i++) {
                try {
                    jsonobject = new JSONObject(geoSyncdata.getString(i));
                    Bundle data = new Bundle();
                    data.putString("XMLData",jsonobject.getString("XMLData"));
                    // The lists, maps and fields addGeofence changes are used on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addGeofence(data);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * True for screens in the large size class or above.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Asks Play services whether high-accuracy location settings are met, with a 10 s interval and
     * 5 s fastest interval, and shows the system resolution dialog when they are not.
     */
    private void displayLocationSettingsRequest(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // setAlwaysShow makes the resolution dialog appear without a "never" choice.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final com.google.android.gms.common.api.Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location requests here
                        Log.i(TAG, "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user a dialog
                        Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        // The dialog's result comes back to onActivityResult with request code 18.
                        try {
                            // Show the dialog by calling startResolutionForResult()
                            status.startResolutionForResult(BaseE12.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sync receiver is not unregistered here; onPause already unregistered it.
        unregisterReceiver(mDoneActionReceiver);
        unregisterReceiver(mGetLocationBroadcastReceiver);
        // shutdownNow stops the data poll if it is still running.
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdownNow();
        }
    }
    /**
     * Shows a data connection prompt when the stored flag is nonzero, a SIM in slot 0 or 1 is
     * ready and mobile data reads as off; when data is on it closes the prompt if one exists.
     */
    private void checkDataSettingAndShowDialogForOncreate() {
        double isdataNetwork = sharepreferanceObj.PickIntValue("checkDataConnection");
        if (isdataNetwork == 0.0) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the two SIM slots by index.
        int simState0 = telephonyManager.getSimState(0);
        int simState1 = telephonyManager.getSimState(1);
        if (simState0 == TelephonyManager.SIM_STATE_READY
                || simState1 == TelephonyManager.SIM_STATE_READY) {

            boolean checkstate = checkMobileData();
            if (!checkstate) {
                alertDialogSetting = AlertMessageAndToast.getInstance()
                        .callbackAlertMessageForPositive(new onCallBackAlert() {

                            @Override
                            public void onAlertResult(boolean status, DialogInterface getDialog) {
                                if (status) {

                                    // Opens the system Settings with request code 3, so
                                    // onActivityResult checks again when the user returns.
                                    Intent panelIntent = new Intent(Settings.ACTION_SETTINGS);
                                    startActivityForResult(panelIntent, 3);

                                    getDialog.cancel();

                                } else {
                                    getDialog.cancel();
                                }
                            }

                        }, this, "Data Connection settings", "Its seems that your Data Connection is Off.", false, "Setting");
            } else {
                // Data is on, so a dialog left from an earlier check is closed.
                if (alertDialogSetting != null) {
                    alertDialogSetting.dismiss();
                }
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("Result oNActivty", "Data" + requestCode);
        switch (requestCode) {
            // Returning from the Settings screen opened by the data prompt.
            case 3:
                checkDataSettingAndShowDialogForOncreate();
                break;
        }
    }


    /**
     * Like the prompt, the poll runs only when the stored checkDataConnection flag is nonzero.
     */
    private void startDataConnectionCheckThread() {
        double isdataNetwork = sharepreferanceObj.PickIntValue("checkDataConnection");
        if (isdataNetwork == 0.0) {
            return;
        }
        // Polls every 2 seconds from the start. It stops once mobile data is on, dismissing the
        // dialog if it is showing, or when the activity is destroyed.
        scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
        // shutdown cancels the remaining periodic runs; the run already in progress finishes.
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                if (alertDialogSetting != null) {
                    boolean data = checkMobileData();
                    if (data) {
                        if (alertDialogSetting.isShowing()) {
                            alertDialogSetting.dismiss();
                        }
                        scheduleTaskExecutor.shutdown();
                    }
                } else {
                    boolean data = checkMobileData();
                    if (data) {
                        scheduleTaskExecutor.shutdown();
                    }
                }
            }
        }, 0, 2, TimeUnit.SECONDS);

    }
    /**
     * Reports whether mobile data is enabled, using the ConnectivityManager method
     * getMobileDataEnabled.
     */
    private boolean checkMobileData() {
        final ConnectivityManager mConnectivityManager = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays null when the reflective call fails, which counts as data on: no prompt is shown.
        Boolean state = null;
        try {
            // Hidden API, reached through reflection
            Class<?> mConnectivityManagerClass = Class.forName(mConnectivityManager.getClass().getName());
            Method mConnectivityManagerMethod = mConnectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
            mConnectivityManagerMethod.setAccessible(true);
            state = (Boolean) mConnectivityManagerMethod.invoke(mConnectivityManager);
        } catch (Exception exc) {


        }

        // A null result counts as enabled: null or TRUE returns true, and only FALSE returns
        // false.
        return state == null || state;
    }


}
