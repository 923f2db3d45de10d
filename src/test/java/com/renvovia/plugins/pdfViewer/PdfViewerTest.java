/*
 * Tests the PdfViewer plugin and PdfViewerActivity under Robolectric: starting the viewer through
 * the plugin, the title, printing, the done broadcast and the stored session log. pdf() writes
 * minimal PDF text into a temporary folder, and a shadow PrintManager captures the print adapter
 * so that layout() can run its layout step and return either the page count info or the failure
 * text. open() builds the viewer with the same three extras the plugin is expected to put on its
 * intent.
 */
package com.renvovia.plugins.pdfViewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;


import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;

import proteus.android.partnerx.AppTestSupport;
import proteus.android.partnerx.BaseE12;
import proteus.android.partnerx.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfViewerTest.RecordingPrintManager.class)
public class PdfViewerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records the job handed to the platform; here PrintManager has no print service behind it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * The fields are static because Robolectric creates shadow instances itself; tests read
         * them after triggering print from the menu.
         */
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = name;
            adapter = documentAdapter;
            // No PrintJob is returned; no test here reads one.
            return null;
        }
    }

    /** A PDF whose page tree holds the given number of page objects. */
    private File pdf(String name, int pages) throws Exception {
        // Object 1 is the catalog and object 2 is the page tree with /Count set to the requested
        // number; for pages = 3 the loop adds objects 3, 4 and 5, each naming 2 as its parent. No
        // xref table is written.
        StringBuilder s = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Count " + pages + " >> endobj\n");
        for (int i = 0; i < pages; i++)
            s.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R >> endobj\n");
        File file = new File(tmp.getRoot(), name);
        // getBytes() uses the default charset; every character written is ASCII.
        Files.write(file.toPath(), s.append("%%EOF\n").toString().getBytes());
        return file;
    }

    /**
     * pdfpath, content_id and functionname are the extras that showPdf is asserted to pass, so the
     * viewer gets the same input here as when the plugin starts it.
     */
    private ActivityController<PdfViewerActivity> open(File file, String contentId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity.class)
                .putExtra("pdfpath", file.getPath()).putExtra("content_id", contentId).putExtra("functionname", "onPdfDone");
        return Robolectric.buildActivity(PdfViewerActivity.class, intent).setup();
    }

    /** Lays the print job out and returns the document info it reports, or the failure text. */
    private Object layout() {
        // A one-element array lets the anonymous callback hand back its result; if onLayout does
        // not call back before returning, this method returns null.
        final Object[] out = new Object[1];
        // A null old-attributes argument makes this a first layout; the trailing null is the
        // extras bundle.
        RecordingPrintManager.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        out[0] = info;
                    }

                    @Override
                    public void onLayoutFailed(CharSequence error) {
                        out[0] = error.toString();
                    }
                }, null);
        return out[0];
    }

    @Test
    public void showPdfStartsViewerOrAnswersFileNotFound() throws Exception {
        BaseE12 activity = AppTestSupport.launch().get();
        PdfViewer plugin = AppTestSupport.plugin(activity, "PdfViewer");

        AppTestSupport.Result missing = AppTestSupport.callback(AppTestSupport.appView(activity));
        // A path that does not exist still makes execute return true, with the failure reported as
        // ERROR "file not found".
        assertTrue(plugin.execute("showPdf", new JSONArray().put(tmp.getRoot() + "/none.pdf"), missing));
        assertEquals(PluginResult.Status.ERROR, missing.status());
        assertEquals("file not found", missing.message());

        File file = pdf("report.pdf", 1);
        AppTestSupport.Result ok = AppTestSupport.callback(AppTestSupport.appView(activity));
        // Arguments are path, a type string, content id and the JS function name; the assertions
        // below show the last two travel as the "content_id" and "functionname" extras.
        plugin.execute("showPdf", new JSONArray().put(file.getPath()).put("pdf").put("c7").put("onPdfDone"), ok);
        assertEquals(PluginResult.Status.OK, ok.status());
        assertEquals("", ok.message());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(file.getPath(), started.getStringExtra("pdfpath"));
        assertEquals("c7", started.getStringExtra("content_id"));
        assertEquals("onPdfDone", started.getStringExtra("functionname"));
    }

    @Test
    public void viewerLoadsPrintsBroadcastsDoneAndStoresLog() throws Exception {
        File file = pdf("report.pdf", 3);
        ActivityController<PdfViewerActivity> controller = open(file, "c1");
        PdfViewerActivity activity = controller.get();
        // With title "report", the shown title is the file name without its ".pdf" suffix.
        assertEquals("report", activity.getSupportActionBar().getTitle().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.print));
        // The job name is the app_name string followed by " Document".
        assertEquals(activity.getString(R.string.app_name) + " Document", RecordingPrintManager.jobName);
        PrintDocumentInfo info = (PrintDocumentInfo) layout();
        // Three page objects in the generated file give a page count of 3, and the file name is
        // reported as the document name.
        assertEquals(3, info.getPageCount());
        assertEquals("report.pdf", info.getName());

        // Backgrounded and back: the session stored at the end starts at the return.
        controller.pause().stop().restart().resume();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Takes the newest broadcast, since earlier tests or steps may have sent others.
        Intent done = broadcasts.get(broadcasts.size() - 1);
        assertEquals("doneclick", done.getAction());
        assertEquals("onPdfDone", done.getStringExtra("functionname"));
        assertTrue(activity.isFinishing());

        controller.pause().stop();
        // lastStoredLog reads the newest row stored for "c1"; it must hold exactly two keys, a
        // start under "1" and an end under "2".
        JSONObject log = AppTestSupport.lastStoredLog("c1");
        assertEquals(2, log.length());
        assertTrue(log.getJSONObject("1").has("start"));
        assertTrue(log.getJSONObject("2").has("end"));
    }

    @Test
    public void fileWithoutPagesLeavesTitleAndPrintLayoutFails() throws Exception {
        // newFile creates a zero-byte file, so the viewer finds no pages at all.
        File file = tmp.newFile("empty.pdf");
        PdfViewerActivity activity = open(file, "c2").get();
        // String.valueOf covers a null title; the assertion only requires that the title is not
        // the file name stem.
        assertNotEquals("empty", String.valueOf(activity.getSupportActionBar().getTitle()));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.print));
        // With no pages, layout reports this failure text instead of finishing.
        assertEquals("Page count calculation failed.", layout());
    }
}
