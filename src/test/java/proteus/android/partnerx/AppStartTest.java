/*
 * Starts the app through its launcher intent and checks what BaseE12 sets up: the start page URL,
 * a plugin object for each of eleven feature names, and a plugin entry list holding exactly that
 * many com.renvovia.plugins classes. The second test launches and destroys the activity twice with
 * the data check switched on, first when the mobile-data query cannot be answered and then when it
 * can, and reads the private scheduler field to confirm destroy shut it down.
 */
package proteus.android.partnerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.proteus.SharedPreferenceSession.SharedPreferanceManagement;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherStartsBaseE12WithLaunchPageAndEveryPlugin() throws Exception {
        BaseE12 activity = AppTestSupport.launch().get();
        // Runs pending main-thread tasks so that the web view has loaded the start page before its
        // URL is read.
        ShadowLooper.idleMainLooper();
        CordovaWebView appView = AppTestSupport.appView(activity);
        String url = shadowOf((WebView) appView.getView()).getLastLoadedUrl();
        System.out.println("BaseE12 is up; it loaded " + url);
        assertEquals("https://localhost/index.html", url);
        String[] features = {"LoginRedirect", "ExitApp", "ManageAttachementsLog", "GpsTracking", "PdfViewer",
                "SilentNotificationSync", "DeviceDetails", "ChooseFiles", "BLEConnection", "AppNetworkBandwidth",
                "FileReader"};
        for (String feature : features) {
            // getPlugin is expected to return an instance for each name, which assertNotNull
            // checks with the feature name as its message.
            Object plugin = appView.getPluginManager().getPlugin(feature);
            System.out.println("plugin " + feature + " -> " + (plugin == null ? null : plugin.getClass().getName()));
            assertNotNull(feature, plugin);
        }
        // pluginEntries is private in CordovaActivity, so reflection reads the entry list.
        Field field = CordovaActivity.class.getDeclaredField("pluginEntries");
        field.setAccessible(true);
        int entries = 0;
        for (PluginEntry entry : (List<PluginEntry>) field.get(activity)) {
            // Counting only this package prefix leaves Cordova's own entries out, so a plugin
            // entry that is not in the features array, or a name in the array with no entry,
            // changes the count and fails the assertion.
            if (entry.pluginClass.startsWith("com.renvovia.plugins.")) {
                entries++;
            }
        }
        assertEquals(features.length, entries);
    }

    @Test
    public void dataCheckOutlivesAFailedQueryAndStopsPollingAtDestroy() throws Exception {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // Marks slot 0's SIM as ready.
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        // Stores 1 under "checkDataConnection" in the app's shared-preference session so the
        // launched activity runs the data check.
        new SharedPreferanceManagement(RuntimeEnvironment.getApplication()).SessionStoreInt("checkDataConnection", 1);
        // With no TelephonyManager for the data subscription, the mobile-data query fails.
        AppTestSupport.launch().pause().stop().destroy();

        // Now the default data subscription maps to a TelephonyManager, so the mobile-data query
        // is answered, here with data switched off.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        shadowOf(telephony).setDataEnabled(false);
        ActivityController<BaseE12> controller = AppTestSupport.launch().pause().stop().destroy();
        // scheduleTaskExecutor is private, so reflection reads it; destroy must leave it shut
        // down.
        Field field = BaseE12.class.getDeclaredField("scheduleTaskExecutor");
        field.setAccessible(true);
        assertTrue(((ExecutorService) field.get(controller.get())).isShutdown());
    }
}
