/*
 * Tests BTLEHtmlPlayerActivity, which unpacks a zipped HTML presentation, shows it in a web view
 * and exchanges messages with a peer through a GATT server held by GattService. Setup turns
 * Bluetooth on, builds a three-file zip and routes AsyncTask work into a list so unzip() can run
 * it at a chosen moment; start() opens the player through the FileReader plugin and creates the
 * service it asked for. RecordingGattServer records what reaches the peer, and sent() first waits
 * on the player's static sender executor.
 */
package proteus.android.partnerx.Ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.MotionEvent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.renvovia.plugins.bleConnection.BLEConnection;
import com.renvovia.plugins.gpstracking.ConstantClass;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import proteus.android.partnerx.AppTestSupport;
import proteus.android.partnerx.BaseE12;
import proteus.android.partnerx.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGattServer.class)
public class BTLEHtmlPlayerActivityTest {

    /**
     * AsyncTask work queued by the player, held here until unzip() runs it.
     */
    private final List<Runnable> unzips = new ArrayList<>();
    private BluetoothDevice peer;
    private File deck;
    private String index;
    private ServiceController<GattService> gatt;
    private BaseE12 app;

    @Before
    public void bluetoothOnAndDeck() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter adapter = shadowOf(bluetooth);
        adapter.setEnabled(true);
        adapter.setIsMultipleAdvertisementSupported(true);
        // The peer is used both as the chosen device and as the writer of commands.
        peer = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        // Static fields outlive a test, so each one starts with no chosen device and
        // BTLEPlayerStatus false.
        BTLEHtmlPlayerActivity.mDevice = null;
        BLEConnection.BTLEPlayerStatus = false;
        // Every AsyncTask executed from now on lands in the list instead of running, so unpacking
        // waits for unzip().
        ShadowPausedAsyncTask.overrideExecutor(unzips::add);
        // Entries alternate name and content; the index links to page2.html and to pic.png under
        // the non-ASCII label "Café", whose bytes exercise UTF-8 across the 15-byte pieces.
        deck = zip("deck", "index.html", "<a href=\"page2.html\">Second</a><a href=\"pic.png\">Café</a>",
                "page2.html", "two", "pic.png", "png");
        // The expected index URL: the zip unpacks to presentation/deck under external storage, the
        // folder named after the zip file.
        index = "file://" + Environment.getExternalStorageDirectory() + "/presentation/deck/index.html";
        app = AppTestSupport.launch().get();
    }

    /** Lets no piece still queued reach a later test's server. */
    @After
    public void sendingDone() throws Exception {
        // Blocks until a no-op task submitted now has run.
        BTLEHtmlPlayerActivity.sender.submit(() -> { }).get();
    }

    private File zip(String name, String... entries) throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Steps by two because entries are name and content pairs.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    /** Starts the player on the zip, then the GattService it asked for; returns that server's record. */
    private ActivityController<BTLEHtmlPlayerActivity> start(File zip) throws Exception {
        // Runs showBLEPlayer with the zip path and content id "c7", then builds the screen it
        // started.
        ActivityController<BTLEHtmlPlayerActivity> player = AppTestSupport.openThroughFileReader(app,
                BTLEHtmlPlayerActivity.class, "showBLEPlayer", zip.getPath(), "c7");
        Intent service = shadowOf(player.get()).getNextStartedService();
        assertEquals(GattService.class.getName(), service.getComponent().getClassName());
        // Only create() runs; the server record is read from GattService's static field.
        gatt = Robolectric.buildService(GattService.class, service).create();
        return player;
    }

    /** Runs the queued unzip, then its completion and page loads on the main looper. */
    private void unzip() {
        // The queued work runs on the test thread; its completion and page loads are posted to the
        // main looper, which idle() then runs.
        for (Runnable r : unzips) r.run();
        unzips.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowWebView web() {
        return shadowOf(BTLEHtmlPlayerActivity.webView);
    }

    /** What the peer was sent, once the player has sent all it queued. */
    private static RecordingGattServer sent() throws Exception {
        BTLEHtmlPlayerActivity.sender.submit(() -> { }).get();
        return RecordingGattServer.of(GattService.server);
    }

    /** Joins 15-byte pieces and reads them as UTF-8. */
    private static String joined(List<String> pieces) {
        // Pieces hold one char per byte as ISO-8859-1, so they are turned back into bytes and
        // decoded as UTF-8, which rejoins "é" even when its two bytes fall in different pieces.
        return new String(String.join("", pieces).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    @Test
    public void unpacksLoadsIndexStartsGattServiceAndSendsLinkList() throws Exception {
        // With a peer chosen, the link list is sent to it.
        BTLEHtmlPlayerActivity.mDevice = peer;
        start(deck);
        // The progress bar shows while the zip is still packed.
        assertTrue(BTLEHtmlPlayerActivity.bar.isShowing());
        assertTrue(GattService.start);
        // The RX characteristic only notifies.
        assertEquals(BluetoothGattCharacteristic.PROPERTY_NOTIFY, GattService.server
                .getService(GattService.SERVICE_UUID).getCharacteristic(GattService.RX_UUID).getProperties());
        assertEquals(Collections.singletonList(new ParcelUuid(GattService.SERVICE_UUID)),
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                        .getLastAdvertisingData().getServiceUuids());

        // The page-load callbacks run before unzip here.
        web().performSuccessfulPageLoadClientCallbacks();
        unzip();
        assertFalse(BTLEHtmlPlayerActivity.bar.isShowing());
        assertEquals(index, web().getLastLoadedUrl());
        // The page load has returned while the link list is still going out.
        assertFalse(RecordingGattServer.of(GattService.server).pieces.contains("AEOM"));
        List<String> pieces = sent().pieces;
        // "AEOM" closes the message.
        assertEquals("AEOM", pieces.get(pieces.size() - 1));
        // Format: "url;1;", the page URL, then one line per link label.
        assertEquals("url;1;" + index + "\nSecond\nCafé\n", joined(pieces.subList(0, pieces.size() - 1)));
        // Every piece but the last text piece is a full 15 bytes; that one carries no padding.
        for (String piece : pieces.subList(0, pieces.size() - 2)) assertEquals(15, piece.length());

        // A second start finds presentation/deck and loads it without unpacking again.
        start(deck);
        // No unzip was queued the second time.
        assertTrue(unzips.isEmpty());
        assertEquals(index, web().getLastLoadedUrl());
    }

    @Test
    public void peerCommandsNavigateThePresentation() throws Exception {
        // mDevice stays null in this test.
        start(deck);
        web().performSuccessfulPageLoadClientCallbacks();
        unzip();
        // A connection while BLEConnection has not asked for one, and the link list sent before
        // the peer was known, reach nobody.
        shadowOf(GattService.server).notifyConnection(peer);
        // Neither the connection nor the earlier link list sent anything.
        assertTrue(sent().pieces.isEmpty());

        RecordingGattServer.peerWrites(peer, "back");
        // The server answers the write with the same bytes.
        assertArrayEquals("back".getBytes(), shadowOf(GattService.server).getResponses().get(0));
        // With no history, "back" answers "nothingBack" and then "AEOM".
        assertEquals(Arrays.asList("nothingBack", "AEOM"), sent().pieces);
        sent().pieces.clear();
        RecordingGattServer.peerWrites(peer, "forward");
        assertEquals(Arrays.asList("nothingNext", "AEOM"), sent().pieces);

        String page2 = index.replace("index.html", "page2.html");
        // A page URL then a link label loads that link's target, page2.html.
        RecordingGattServer.peerWrites(peer, index + "\nSecond");
        assertEquals(page2, web().getLastLoadedUrl());
        // A path leading out of the presentation folder.
        String outside = "file://" + BTLEHtmlPlayerActivity.file + "/../../other/index.html";
        RecordingGattServer.peerWrites(peer, outside + "\nSecond");
        // The outside target is not loaded; page2 stays.
        assertEquals(page2, web().getLastLoadedUrl());
        RecordingGattServer.peerWrites(peer, "home");
        assertEquals(index, web().getLastLoadedUrl());

        // Two history entries give back and forward somewhere to go.
        web().pushEntryToHistory(index);
        web().pushEntryToHistory(page2);
        RecordingGattServer.peerWrites(peer, "back");
        assertEquals(index, BTLEHtmlPlayerActivity.webView.getUrl());
        RecordingGattServer.peerWrites(peer, "forward");
        assertEquals(page2, BTLEHtmlPlayerActivity.webView.getUrl());
    }

    @Test
    public void sendFileSendsSizeBytesInPiecesAndZip() throws Exception {
        File one = zip("one", "index.html", "x");
        BTLEHtmlPlayerActivity.mDevice = peer;
        ActivityController<BTLEHtmlPlayerActivity> player = start(one);
        // Starts sending the zip itself.
        shadowOf(player.get()).clickMenuItem(R.id.sendfile);
        // Right after the click, "ZIP" has not yet reached the server.
        assertFalse(RecordingGattServer.of(GattService.server).pieces.contains("ZIP"));
        shadowOf(Looper.getMainLooper()).idle();
        // The transfer dialog shows once the main looper runs.
        assertTrue(BTLEHtmlPlayerActivity.transferFile.isShowing());

        List<String> pieces = sent().pieces;
        shadowOf(Looper.getMainLooper()).idle();
        // Idling after the sends complete hides the dialog.
        assertFalse(BTLEHtmlPlayerActivity.transferFile.isShowing());
        byte[] bytes = Files.readAllBytes(one.toPath());
        // The first piece is "size;" with the byte length.
        assertEquals("size;" + bytes.length, pieces.get(0));
        assertEquals("ZIP", pieces.get(pieces.size() - 1));
        List<String> data = pieces.subList(1, pieces.size() - 1);
        // Ceiling division: a 130-byte zip gives (130 + 14) / 15 = 9 data pieces.
        assertEquals((bytes.length + 14) / 15, data.size());
        // Arrays.copyOf pads with zero bytes to a multiple of 15, so the last data piece is filled
        // with zeros.
        assertArrayEquals(Arrays.copyOf(bytes, data.size() * 15),
                String.join("", data).getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void swipeThatScrollsToTheTopSendsTheOffset() throws Exception {
        start(deck);
        // Static ratios used to scale the offset sent.
        GattService.remote_Ratio = 2;
        GattService.client_Ratio = 1;
        CustomWebView view = BTLEHtmlPlayerActivity.webView;
        // Scrolled to 300, the finger goes down at y 100, the view reaches the top, and the finger
        // lifts at y 400.
        view.scrollTo(0, 300);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        view.scrollTo(0, 0);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 400, 0));
        // Advances the clock 500 ms so that delayed sends run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Reset because the field is static and would reach later tests.
        GattService.remote_Ratio = 0;
        // The view ended at the top, so the single piece carries offset 0.
        assertEquals(Collections.singletonList("s_up;0"), sent().pieces);
    }

    @Test
    public void wearControlIsRegisteredAndTakesAPagePathAsLastLine() throws Exception {
        BTLEHtmlPlayerActivity player = start(deck).get();
        // mApiClient is private, so reflection reads it.
        GoogleApiClient wear = ReflectionHelpers.getStaticField(BTLEHtmlPlayerActivity.class, "mApiClient");
        assertTrue(wear.isConnectionCallbacksRegistered(player));
        // A page path as the last line has no anchor line after it to read.
        player.onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return "/message"; }
            public String getSourceNodeId() { return "watch"; }
            public byte[] getData() { return ("forward\n" + index).getBytes(); }
        });
    }

    @Test
    public void stopStoresPageLogAndDestroyStopsGattService() throws Exception {
        ActivityController<BTLEHtmlPlayerActivity> player = start(deck);
        unzip();
        // Stopping stores this session's page log for "c7".
        player.pause().stop();
        Cursor logs = new ConstantClass(RuntimeEnvironment.getApplication()).getSessionLogsDetails("c7");
        assertTrue(logs.moveToFirst());
        JSONObject log = new JSONObject(logs.getString(2));
        assertTrue(log.getJSONObject("1").has("start"));
        assertTrue(log.getJSONObject("2").has("end"));
        // After one session there is exactly one row.
        assertEquals(1, logs.getCount());
        // A second session's record holds only its own entry.
        player.restart().resume().pause().stop();
        // The second session's row holds a single key.
        assertEquals(1, AppTestSupport.lastStoredLog("c7").length());

        player.destroy();
        // Destroying the player stops the GattService it started.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(GattService.class.getName(), stopped.getComponent().getClassName());
        // Destroying the service closes the server and clears its start flag.
        gatt.destroy();
        assertTrue(shadowOf(GattService.server).isClosed());
        assertFalse(GattService.start);
    }
}
