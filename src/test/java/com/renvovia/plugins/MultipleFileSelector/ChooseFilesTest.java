/*
 * Tests the ChooseFiles plugin's "select" action under Robolectric. The select helper launches
 * BaseE12, runs the action, and checks that it answers NO_RESULT with the callback kept open. It
 * also checks that a chooser was started, wrapping a GET_CONTENT intent that has the requested
 * MIME pattern and allows multiple picks. It then delivers the given result code and data to the
 * activity. The tests cover ClipData paths in pick order, a content URI resolved through
 * PictureProvider's _data column, and a cancelled chooser.
 */
package com.renvovia.plugins.MultipleFileSelector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import proteus.android.partnerx.AppTestSupport;
import proteus.android.partnerx.BaseE12;

@RunWith(RobolectricTestRunner.class)
public class ChooseFilesTest {

    /** A provider that reports one file path in its _data column. */
    public static class PictureProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A single _data column is the only thing the plugin is given to resolve a content URI
            // to a path.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{"/storage/pictures" + uri.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The write methods do nothing; the tests only query.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Runs "select" and answers the chooser it started with the given result code and data. */
    private AppTestSupport.Result select(String type, String mimeType, int resultCode, Intent data) throws Exception {
        BaseE12 activity = AppTestSupport.launch().get();
        ChooseFiles plugin = AppTestSupport.plugin(activity, "ChooseFiles");
        AppTestSupport.Result result = AppTestSupport.callback(AppTestSupport.appView(activity));
        assertTrue(plugin.execute("select", new JSONArray().put(type), result));
        // NO_RESULT with keepCallback means the real answer comes later, when the chooser's result
        // arrives.
        assertEquals(PluginResult.Status.NO_RESULT, result.status());
        assertTrue(result.last().getKeepCallback());

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser carries the actual request in EXTRA_INTENT.
        Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        assertEquals(mimeType, target.getType());
        assertTrue(target.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The result is delivered through the activity, which passes it on to the plugin that
        // started the chooser; the answer is recorded in result.
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
        return result;
    }

    @Test
    public void selectImagesAnswersTheirPathsInOrder() throws Exception {
        // Items are added b then a, and the answer keeps that order: file URIs map to their paths
        // unsorted.
        ClipData clip = ClipData.newRawUri("", Uri.parse("file:///sdcard/DCIM/b.jpg"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/DCIM/a.jpg")));
        Intent data = new Intent();
        data.setClipData(clip);
        AppTestSupport.Result result = select("image", "image/*", Activity.RESULT_OK, data);
        assertEquals(PluginResult.Status.OK, result.status());
        assertEquals(new JSONArray().put("/sdcard/DCIM/b.jpg").put("/sdcard/DCIM/a.jpg").toString(),
                result.last().getMessage());
    }

    @Test
    public void singlePickOfContentUriAnswersTheProvidersPath() throws Exception {
        // This registers the provider under the authority used in the content URI below.
        Robolectric.buildContentProvider(PictureProvider.class).create("test.pictures");
        AppTestSupport.Result result = select("all", "*/*", Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.pictures/c.jpg")));
        assertEquals(new JSONArray().put("/storage/pictures/c.jpg").toString(), result.last().getMessage());
    }

    @Test
    public void cancelledChooserAnswersError() throws Exception {
        // A cancelled chooser sends no data.
        AppTestSupport.Result result = select("image", "image/*", Activity.RESULT_CANCELED, null);
        assertEquals(PluginResult.Status.ERROR, result.status());
        assertEquals("No file selected", result.message());
    }
}
