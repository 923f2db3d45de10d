/*
 * Tests the GpsTracking plugin, GpsService and BootUpReceiver under Robolectric, with fine
 * location granted and the LocationManager shadow supplying fixes. run executes an action and
 * idles the main looper until the expected number of answers has arrived, then asserts that exact
 * count. One test enables geofencing, checks the ids stored in BaseMobilePref and the GpsService
 * start, feeds two fixes and reads them back as XML for one connection and user, then disables
 * tracking. Other tests cover deleting rows by id, the current position served from the cached
 * latMinute preferences, and boot starting GpsService only once a userId is stored.
 */
package com.renvovia.plugins.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.proteus.SharedPreferenceSession.SharedPreferanceManagement;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import proteus.android.partnerx.AppTestSupport;
import proteus.android.partnerx.BaseE12;
import proteus.android.partnerx.BootUpReceiver;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackingTest {

    private Application app;
    private ShadowLocationManager locations;
    private BaseE12 activity;
    private GpsTracking plugin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before launch, so the plugin and service find it already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        activity = AppTestSupport.launch().get();
        plugin = AppTestSupport.plugin(activity, "GpsTracking");
    }

    private AppTestSupport.Result run(String action, String args, int results) throws Exception {
        AppTestSupport.Result result = AppTestSupport.callback(AppTestSupport.appView(activity));
        plugin.execute(action, new JSONArray(args), result);
        // The wait is up to 500 rounds of 10 ms. The count check after the loop also fails if more
        // answers arrive than expected.
        for (int i = 0; i < 500 && result.results.size() < results; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(results, result.results.size());
        return result;
    }

    private static Location fix(double lat, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(11.5);
        location.setAltitude(520);
        location.setTime(time);
        // Elapsed-realtime nanos follow the same millisecond time: 1000000 ms becomes
        // 1000000000000 ns.
        location.setElapsedRealtimeNanos(time * 1000000L);
        return location;
    }

    @Test
    public void enableGeoFencingRecordsGpsFixesUntilDisabled() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // enableGeoFencing answers twice, and this "true" is the last of the two.
        assertEquals("true", run("enableGeoFencing", "[\"true\",\"u1\",\"c1\"]", 2).message());
        assertEquals("u1", app.getSharedPreferences("BaseMobilePref", 0).getString("userId", null));
        assertEquals("c1", app.getSharedPreferences("BaseMobilePref", 0).getString("connectionId", null));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GpsService.class.getName(), start.getComponent().getClassName());

        // startCommand(0, 1) delivers the plugin's start intent with flags 0 and start id 1.
        ServiceController<GpsService> service = Robolectric.buildService(GpsService.class, start).create().startCommand(0, 1);
        locations.simulateLocation(fix(48.1, 1000000L));
        // The two fixes are 1030000 - 1000000 = 30000 ms apart, and both are recorded.
        locations.simulateLocation(fix(48.2, 1030000L));
        ShadowLooper.idleMainLooper();

        String xml = run("getGeoFenceRecords", "[\"c1\",\"u1\"]", 1).message();
        assertTrue(xml, xml.startsWith("<ROOT><GEOPOSITIONS><GEOPOSITION><ID>"));
        // Splitting with limit -1 gives one more piece than there are tags: 2 GEOPOSITION elements
        // give 3 pieces, so this checks for 2.
        assertEquals(2, xml.split("<GEOPOSITION>", -1).length - 1);
        assertTrue(xml, xml.contains("<LATITUDE><![CDATA[48.2]]></LATITUDE>"));
        assertTrue(xml, xml.contains("<ALTITUDE><![CDATA[520.0]]></ALTITUDE>"));
        // USER_ID and SERVER_ID are adjacent, separated by CRLF.
        assertTrue(xml, xml.contains("<USER_ID><![CDATA[u1]]></USER_ID>\r\n<SERVER_ID><![CDATA[c1]]></SERVER_ID>"));
        assertTrue(xml, xml.contains("<DATA_MODE><![CDATA[gps]]></DATA_MODE>"));
        assertTrue(xml, xml.endsWith("</GEOPOSITION></GEOPOSITIONS></ROOT>"));

        // Records are filtered by connection id, so c2 finds none and answers ERROR with "No
        // record".
        AppTestSupport.Result none = run("getGeoFenceRecords", "[\"c2\",\"u1\"]", 1);
        assertEquals(PluginResult.Status.ERROR, none.status());
        assertEquals("No record", none.message());

        run("enableGeoFencing", "[\"false\",\"u1\",\"c1\"]", 2);
        assertEquals(GpsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Destroying the service removes its location listener.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void removeGeoFenceRecordDeletesTheGivenRows() throws Exception {
        ConstantClass store = new ConstantClass(app);
        for (int i = 0; i < 3; i++) {
            // This inserts three rows for c1/u1 with latitudes 48.0, 48.1 and 48.2.
            store.GPSDetailsInsert("48." + i, "11.5", "0.0", "t", "u1", "c1", "gps");
        }
        Cursor rows = store.getGPSDetails("c1", "u1");
        // Column 0 is read without moveToFirst, so the cursor must already be on its first row;
        // column 0 is later compared with _id.
        String first = rows.getString(0);
        rows.moveToNext();
        String second = rows.getString(0);
        rows.moveToNext();
        String third = rows.getString(0);

        // The ids are passed comma-separated; only the third row should remain.
        assertEquals("true", run("removeGeoFenceRecord", "[\"" + first + "," + second + "\"]", 1).message());
        rows = store.getGPSDetails("c1", "u1");
        assertEquals(1, rows.getCount());
        assertEquals(third, rows.getString(rows.getColumnIndex("_id")));
    }

    @Test
    public void currentLatLongComesFromTheRecentCacheOnlyWithGpsOn() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, the call answers an empty GEOPOSITION element rather than an error.
        assertEquals("<ROOT><GEOPOSITIONS><GEOPOSITION></GEOPOSITION></GEOPOSITIONS></ROOT>",
                run("getCurrentLatLong", "[]", 1).message());

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // No recent cache: the last-location request fails here, as Play services is absent.
        assertEquals(PluginResult.Status.ERROR, run("getCurrentLatLong", "[]", 1).status());
        SharedPreferanceManagement cache = new SharedPreferanceManagement(app);
        cache.SessionStore("latMinuteLatitude", 48.137);
        cache.SessionStore("latMinuteLongitude", 11.575);
        cache.SessionStore("latMinuteAltitude", 520.0);
        cache.SessionStore("latMinuteAccuracy", 5.0);
        cache.SessionStore("latMinuteAddress", "Marienplatz");
        // The cached time is one minute old, in the pattern the plugin reads, so the cache counts
        // as recent.
        cache.SessionStore("latMinuteDateTime", new SimpleDateFormat("dd-MM-yyy H:mm:ss")
                .format(new Date(System.currentTimeMillis() - 60000)));
        String xml = run("getCurrentLatLong", "[]", 1).message();
        assertTrue(xml, xml.startsWith("<ROOT><GEOPOSITIONS><GEOPOSITION><LONGITUDE><![CDATA[11.575]]>"));
        assertTrue(xml, xml.contains("<LATITUDE><![CDATA[48.137]]>"));
        assertTrue(xml, xml.contains("<CURRENT_ADDRESS><![CDATA[Marienplatz]]></CURRENT_ADDRESS>"));
        Intent broadcast = null;
        // The last broadcast with this action is kept, so earlier calls' broadcasts do not affect
        // the check.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("getCurrentLatLong".equals(sent.getAction())) {
                broadcast = sent;
            }
        }
        assertEquals(48.137, broadcast.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(11.575, broadcast.getDoubleExtra("longitude", 0), 1e-9);

        assertEquals("true", run("getGPSStatus", "[]", 1).message());
        assertEquals("true", run("showGPSSettings", "[]", 1).message());
    }

    @Test
    public void bootStartsGpsServiceOnlyForAStoredUser() {
        BootUpReceiver receiver = new BootUpReceiver();
        // Services started by setUp's launch are cleared, so only the receiver's start can appear.
        shadowOf(app).clearStartedServices();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With no stored userId, boot starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        // The userId is stored through GpsService's helper, and BootUpReceiver reads the same
        // value.
        GpsService.setSharedPrefrenceValue(app, "userId", "u1");
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
