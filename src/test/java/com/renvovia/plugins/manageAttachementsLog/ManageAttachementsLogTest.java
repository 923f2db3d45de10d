/*
 * Checks the ManageAttachementsLog plugin's getLog action against the session logs that
 * PdfViewerActivity stores for a content id. The first test runs a viewer for "m1" through two
 * background cycles, then launches the app and expects an OK reply whose message parses as a JSON
 * object with keys "1" and "2". The second test expects ERROR replies with fixed texts for an
 * empty id and for an id no viewer has stored.
 */
package com.renvovia.plugins.manageAttachementsLog;

import static org.junit.Assert.*;

import android.content.Intent;

import com.renvovia.plugins.pdfViewer.PdfViewerActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import proteus.android.partnerx.AppTestSupport;
import proteus.android.partnerx.BaseE12;

@RunWith(RobolectricTestRunner.class)
public class ManageAttachementsLogTest {

    @Test
    public void getLogAnswersTheLogLastStoredByAViewer() throws Exception {
        // The assertions never read the file at this path; only the content id links the viewer's
        // stored log to the later getLog call.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity.class)
                .putExtra("pdfpath", "/nowhere/a.pdf").putExtra("content_id", "m1");
        ActivityController<PdfViewerActivity> viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup();
        // Two sessions, each stored as {"1":start,"2":end}.
        viewer.pause().stop().restart().resume().pause().stop();

        BaseE12 activity = AppTestSupport.launch().get();
        ManageAttachementsLog plugin = AppTestSupport.plugin(activity, "ManageAttachementsLog");
        AppTestSupport.Result result = AppTestSupport.callback(AppTestSupport.appView(activity));
        // A true return only means the action name was recognised; the reply itself arrives
        // through the Result callback, and status() and message() read its latest entry.
        assertTrue(plugin.execute("getLog", new JSONArray().put("m1"), result));
        assertEquals(PluginResult.Status.OK, result.status());
        // The reply is plain text, so the stored log must parse as a JSON object for the key
        // checks below.
        JSONObject log = new JSONObject(result.message());
        assertTrue(log.getJSONObject("1").has("start"));
        assertTrue(log.getJSONObject("2").has("end"));
    }

    @Test
    public void emptyContentIdIsRefusedAndUnknownOneHasNoData() throws Exception {
        BaseE12 activity = AppTestSupport.launch().get();
        ManageAttachementsLog plugin = AppTestSupport.plugin(activity, "ManageAttachementsLog");
        AppTestSupport.Result empty = AppTestSupport.callback(AppTestSupport.appView(activity));
        // The return value of execute is not checked here; only the error text on the callback is
        // checked.
        plugin.execute("getLog", new JSONArray().put(""), empty);
        assertEquals(PluginResult.Status.ERROR, empty.status());
        assertEquals("content_id null", empty.message());

        AppTestSupport.Result unknown = AppTestSupport.callback(AppTestSupport.appView(activity));
        plugin.execute("getLog", new JSONArray().put("never-viewed"), unknown);
        assertEquals(PluginResult.Status.ERROR, unknown.status());
        assertEquals("no data", unknown.message());
    }
}
