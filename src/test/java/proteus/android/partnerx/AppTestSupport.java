package proteus.android.partnerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import com.renvovia.plugins.gpstracking.ConstantClass;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helpers: start the app as the launcher does and talk to its Cordova plugins.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** BaseE12 created through the manifest's MAIN/LAUNCHER intent, then started and resumed. */
    public static ActivityController<BaseE12> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launch(launcher);
    }

    /**
     * BaseE12 started by that intent; its web view then reports the start page loaded, as a device's does. That
     * cancels Cordova's load timeout, whose error dialog would otherwise show 20 s later, in whichever test runs then.
     */
    public static ActivityController<BaseE12> launch(Intent intent) {
        ActivityController<BaseE12> controller = Robolectric.buildActivity(BaseE12.class, intent).setup();
        WebView web = (WebView) appView(controller.get()).getView();
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return controller;
    }

    public static CordovaWebView appView(CordovaActivity activity) {
        try {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Switches the native-to-JS bridge on in polling mode, as cordova.js would, and returns its queue. */
    public static NativeToJsMessageQueue bridge(CordovaWebView view) throws Exception {
        Field field = view.getClass().getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field.get(view);
        queue.setBridgeMode(0);
        return queue;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CordovaPlugin> T plugin(CordovaActivity activity, String feature) throws Exception {
        return (T) appView(activity).getPluginManager().getPlugin(feature);
    }

    /** Runs a FileReader action from BaseE12's page and opens the screen it started. */
    public static <T extends Activity> ActivityController<T> openThroughFileReader(BaseE12 activity, Class<T> screen,
            String action, Object... args) throws Exception {
        Result result = callback(appView(activity));
        assertTrue(plugin(activity, "FileReader").execute(action, new JSONArray(Arrays.asList(args)), result));
        assertEquals(PluginResult.Status.OK, result.status());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup();
    }

    /** The log a viewer stored last under that content id. */
    public static JSONObject lastStoredLog(String contentId) throws JSONException {
        Cursor rows = new ConstantClass(RuntimeEnvironment.getApplication()).getSessionLogsDetails(contentId);
        try {
            assertTrue(rows.moveToLast());
            return new JSONObject(rows.getString(2));
        } finally {
            rows.close();
        }
    }

    public static Result callback(CordovaWebView view) {
        return new Result(view);
    }

    /** A CallbackContext that keeps every result it is given. */
    public static class Result extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        Result(CordovaWebView view) {
            super("Test" + System.nanoTime(), view);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            synchronized (results) {
                results.add(pluginResult);
            }
            super.sendPluginResult(pluginResult);
        }

        public PluginResult last() {
            synchronized (results) {
                return results.isEmpty() ? null : results.get(results.size() - 1);
            }
        }

        public PluginResult.Status status() {
            return PluginResult.Status.values()[last().getStatus()];
        }

        public String message() {
            return last().getStrMessage();
        }

        /** Runs the main looper until a result has arrived, for at most 5 seconds. */
        public Result await() throws InterruptedException {
            for (int i = 0; i < 500 && last() == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            return this;
        }
    }
}
