/*
 * Robolectric tests that open HtmlFileViewer through AppTestSupport.openThroughFileReader with the
 * "showHtml" action, then check what the viewer does with a zipped HTML deck. The tests check that
 * the zip is unpacked into a sibling folder, which URL the WebView loads, how followed links are
 * written to the log stored under "h1", and the "onDeckDone" call sent back to the page. Each test
 * first launches BaseE12 in launch(), because open() needs that running app to reach the plugin
 * and its bridge.
 */
package proteus.android.partnerx.FileViewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import proteus.android.partnerx.AppTestSupport;
import proteus.android.partnerx.BaseE12;
import proteus.android.partnerx.R;

@RunWith(RobolectricTestRunner.class)
public class HtmlFileViewerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BaseE12 app;

    @Before
    public void launch() {
        app = AppTestSupport.launch().get();
    }

    /**
     * Passes "h1" as the key that AppTestSupport.lastStoredLog reads back, and "onDeckDone" as the
     * page function whose call the bridge queue is checked for.
     */
    private ActivityController<HtmlFileViewer> open(File zip) throws Exception {
        return AppTestSupport.openThroughFileReader(app, HtmlFileViewer.class, "showHtml", zip.getPath(), "h1", "onDeckDone");
    }

    @Test
    public void unpacksOnceLoadsIndexLogsLinksAndStoresLog() throws Exception {
        // Builds a two-entry zip whose pages each contain their own entry path, one of them in a
        // subfolder, so that unpacking must recreate nested directories.
        File zip = new File(tmp.getRoot(), "deck.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String page : new String[]{"index.html", "slides/page2.html"}) {
                out.putNextEntry(new ZipEntry(page));
                out.write(("<html><body>" + page + "</body></html>").getBytes());
            }
        }
        // deck.zip is expected to unpack into a folder named after it without the extension, so
        // the expected URL is <tmp>/deck/index.html.
        String index = "file://" + tmp.getRoot().getAbsolutePath() + "/deck/index.html";
        String page2 = "file://" + tmp.getRoot().getAbsolutePath() + "/deck/slides/page2.html";

        ActivityController<HtmlFileViewer> controller = open(zip);
        HtmlFileViewer viewer = controller.get();
        assertEquals("deck.zip", viewer.getSupportActionBar().getTitle().toString());
        WebView web = viewer.findViewById(R.id.webView);
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time,
        // because the index URL is loaded only after extraction completes.
        for (int i = 0; i < 500 && !index.equals(shadowOf(web).getLastLoadedUrl()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(index, shadowOf(web).getLastLoadedUrl());
        assertTrue(new File(tmp.getRoot(), "deck/slides/page2.html").isFile());
        // The progress bar must be hidden once the index page has been loaded.
        assertFalse(viewer.bar.isShowing());

        // The first link followed from index.html is logged as "start", later ones by file name.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true means the viewer handles the navigation itself, and the next assertion
        // shows it loads page2 into the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, page2));
        assertEquals(page2, shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, index);

        // The bridge queue is taken before pressing done so that the callback message it receives
        // can be popped afterwards.
        NativeToJsMessageQueue page = AppTestSupport.bridge(AppTestSupport.appView(app));
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.popAndEncodeAsJs().contains("onDeckDone(\"done\");"));
        assertTrue(viewer.isFinishing());

        // Stopping the activity stores the log, whose entries are numbered "1", "2", "3" in the
        // order they were recorded.
        controller.pause().stop();
        JSONObject log = AppTestSupport.lastStoredLog("h1");
        assertTrue(log.getJSONObject("1").has("start"));
        assertTrue(log.getJSONObject("2").has("index.html"));
        assertTrue(log.getJSONObject("3").has("end"));

        // A second open finds the unpacked folder: index.html loads at once, with no extraction.
        HtmlFileViewer again = open(zip).get();
        // A null bar shows that no progress bar was created on the second open, because the folder
        // already existed.
        assertNull(again.bar);
        assertEquals(index, shadowOf((WebView) again.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void backWithNoPageLoadedLeaves() throws Exception {
        // A plain text file gives no page to load, so back has no history to go to and must finish
        // the activity.
        HtmlFileViewer viewer = open(tmp.newFile("notes.txt")).get();
        viewer.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void logsPageBackedToOnceAndEachStopOnlyItsOwnEntries() throws Exception {
        // Pre-creates the deck folder with an index page, so the viewer uses that folder although
        // deck.zip is an empty file.
        File deck = tmp.newFolder("deck");
        Files.write(new File(deck, "index.html").toPath(), "<html></html>".getBytes());
        String page2 = "file://" + deck.getAbsolutePath() + "/page2.html";
        ActivityController<HtmlFileViewer> controller = open(tmp.newFile("deck.zip"));
        WebView web = controller.get().findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Follows page2, goes back, then reports index.html as finished, so the page returned to
        // is seen by both the back handler and onPageFinished.
        client.shouldOverrideUrlLoading(web, page2);
        controller.get().onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        client.onPageFinished(web, "file://" + deck.getAbsolutePath() + "/index.html");
        client.shouldOverrideUrlLoading(web, page2);
        client.onPageFinished(web, page2);
        controller.pause().stop();
        JSONObject log = AppTestSupport.lastStoredLog("h1");
        // Four entries, with index.html appearing only once at key "2", even though both back and
        // onPageFinished saw it.
        assertEquals(4, log.length());
        assertTrue(log.getJSONObject("2").has("index.html"));
        assertTrue(log.getJSONObject("3").has("page2.html"));

        // After a restart, a second stop stores a log of just one entry, so entries already stored
        // by the first stop are not stored again.
        controller.restart().resume().pause().stop();
        assertEquals(1, AppTestSupport.lastStoredLog("h1").length());
    }
}
