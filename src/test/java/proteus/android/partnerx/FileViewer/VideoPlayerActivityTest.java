/*
 * Robolectric tests that open VideoPlayerActivity through the FileReader plugin's "showVideo"
 * action, with the video path, a log key, a document key and an optional callback name as
 * arguments. They check what the player shows and plays, and the path it records in the "safe"
 * preferences. They also check the play/pause toggle, the callback sent on done, the XML play log
 * written beside the video, and the numbered log stored on stop. Further tests cover an encrypted
 * document, the plugin's error results for a missing file or an unknown action, and a file name
 * containing '#'.
 */
package proteus.android.partnerx.FileViewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.VideoView;


import java.io.File;
import java.nio.file.Files;

import com.renvovia.plugins.fileReader.FileReader;

import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import proteus.android.partnerx.AppTestSupport;
import proteus.android.partnerx.BaseE12;
import proteus.android.partnerx.R;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BaseE12 app;

    @Before
    public void launch() {
        app = AppTestSupport.launch().get();
    }

    /**
     * Arguments are forwarded in order; in these tests they are path, log key (read back by
     * lastStoredLog), document key (the fileArray key), then the callback name.
     */
    private ActivityController<VideoPlayerActivity> open(Object... args) throws Exception {
        return AppTestSupport.openThroughFileReader(app, VideoPlayerActivity.class, "showVideo", args);
    }

    /**
     * The "safe" preferences hold per-document boolean flags and a "fileArray" JSON string that
     * maps document keys to file paths.
     */
    private SharedPreferences safe() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("safe", Context.MODE_PRIVATE);
    }

    @Test
    public void playsLocalFileWritesPlayLogAndStoresSession() throws Exception {
        File video = tmp.newFile("clip.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        ActivityController<VideoPlayerActivity> controller = open(video.getPath(), "v1", "d1", "onVideoDone");
        VideoPlayerActivity player = controller.get();

        assertEquals(video.getPath(), ((EditText) player.findViewById(R.id.path)).getText().toString());
        assertEquals("clip.mp4", player.getSupportActionBar().getTitle().toString());
        // fileArray is a JSON object keyed by document id, so {"d1": <path>} records the opened
        // file.
        assertEquals(video.getPath(), new JSONObject(safe().getString("fileArray", "")).getString("d1"));
        VideoView videoView = player.findViewById(R.id.videoView);
        assertTrue(videoView.isPlaying());
        // The shadow reports a URI string, so it is parsed and its path is compared with the file
        // path.
        assertEquals(video.getPath(), Uri.parse(shadowOf(videoView).getVideoPath()).getPath());

        // The play button toggles: the first click pauses playback and the second resumes it.
        player.findViewById(R.id.play).performClick();
        assertFalse(videoView.isPlaying());
        player.findViewById(R.id.play).performClick();
        assertTrue(videoView.isPlaying());
        NativeToJsMessageQueue page = AppTestSupport.bridge(AppTestSupport.appView(app));
        player.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        ShadowLooper.idleMainLooper();
        assertTrue(page.popAndEncodeAsJs().contains("onVideoDone(\"done\");"));
        player.findViewById(R.id.stop).performClick();
        assertTrue(player.isFinishing());

        // The XML log takes the video's base name with an .xml extension and sits in the same
        // folder. Each of its five elements holds text starting with "0," followed by digits and
        // colons, in the order start, pause, resume, stop, end.
        String xml = new String(Files.readAllBytes(new File(tmp.getRoot(), "clip.xml").toPath()));
        assertTrue(xml, xml.matches("<root>\n<startTime>0,[0-9:]+</startTime>\n<pauseTime>0,[0-9:]+</pauseTime>\n"
                + "<resume>0,[0-9:]+</resume>\n<stop>0,[0-9:]+</stop>\n<end>0,[0-9:]+</end>\n</root>\n"));

        // The stored log numbers entries from "1"; the resume after the pause is recorded as a
        // second "start", followed by "end".
        controller.pause().stop();
        JSONObject log = AppTestSupport.lastStoredLog("v1");
        String[] expected = {"start", "pause", "start", "end"};
        for (int i = 0; i < expected.length; i++)
            assertTrue(log.getJSONObject(String.valueOf(i + 1)).has(expected[i]));
    }

    @Test
    public void encryptedDocLoadsNothingAndMissingFileOrUnknownActionStartsNothing() throws Exception {
        File video = tmp.newFile("secret.mp4");
        // Flagging d2 as true in "safe" makes the player load no video and leave d2 out of
        // fileArray.
        safe().edit().putBoolean("d2", true).commit();
        VideoPlayerActivity encrypted = open(video.getPath(), "", "d2").get();
        assertNull(shadowOf((VideoView) encrypted.findViewById(R.id.videoView)).getVideoPath());
        assertFalse(safe().getString("fileArray", "").contains("d2"));

        // Calls the plugin directly: a missing file still returns true but reports ERROR "file not
        // found", while an unknown action returns false with INVALID_ACTION.
        FileReader plugin = AppTestSupport.plugin(app, "FileReader");
        AppTestSupport.Result missing = AppTestSupport.callback(AppTestSupport.appView(app));
        assertTrue(plugin.execute("showVideo", new JSONArray().put(tmp.getRoot() + "/none.mp4"), missing));
        assertEquals(PluginResult.Status.ERROR, missing.status());
        assertEquals("file not found", missing.message());
        AppTestSupport.Result unknown = AppTestSupport.callback(AppTestSupport.appView(app));
        assertFalse(plugin.execute("showAudio", new JSONArray().put(video.getPath()), unknown));
        assertEquals(PluginResult.Status.INVALID_ACTION, unknown.status());
        // Neither failed call may queue another activity start.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void playsFileWhoseNameHoldsHashAndEachStopLogsOnlyItsOwnEntries() throws Exception {
        // Uri.parse treats '#' as the start of a fragment, so the path survives the round trip
        // only if the player escapes it when building the URI.
        File video = tmp.newFile("talk #2.mp4");
        ActivityController<VideoPlayerActivity> controller = open(video.getPath(), "v3", "d3");
        VideoView videoView = controller.get().findViewById(R.id.videoView);
        assertEquals(video.getPath(), Uri.parse(shadowOf(videoView).getVideoPath()).getPath());

        controller.pause().stop();
        // The first stop stores two entries; after a restart, the second stop stores only the one
        // entry recorded since then.
        assertEquals(2, AppTestSupport.lastStoredLog("v3").length());
        controller.restart().resume().pause().stop();
        assertEquals(1, AppTestSupport.lastStoredLog("v3").length());
    }
}
