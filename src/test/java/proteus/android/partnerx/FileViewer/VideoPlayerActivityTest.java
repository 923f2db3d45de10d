package proteus.android.partnerx.FileViewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.VideoView;


import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import proteus.android.partnerx.AppTestSupport;
import proteus.android.partnerx.R;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<VideoPlayerActivity> open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    }

    private SharedPreferences safe() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("safe", Context.MODE_PRIVATE);
    }

    @Test
    public void playsLocalFileWritesPlayLogAndStoresSession() throws Exception {
        File video = tmp.newFile("clip.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        ActivityController<VideoPlayerActivity> controller = open(new Intent().putExtra("uripath", video.getPath())
                .putExtra("docid", "d1").putExtra("content_id", "v1").putExtra("functionname", "onVideoDone"));
        VideoPlayerActivity player = controller.get();

        assertEquals(video.getPath(), ((EditText) player.findViewById(R.id.path)).getText().toString());
        assertEquals("clip.mp4", player.getSupportActionBar().getTitle().toString());
        assertEquals(video.getPath(), new JSONObject(safe().getString("fileArray", "")).getString("d1"));
        VideoView videoView = player.findViewById(R.id.videoView);
        assertTrue(videoView.isPlaying());

        player.findViewById(R.id.play).performClick();
        assertFalse(videoView.isPlaying());
        player.findViewById(R.id.play).performClick();
        assertTrue(videoView.isPlaying());
        player.findViewById(R.id.stop).performClick();
        assertTrue(player.isFinishing());

        String xml = new String(Files.readAllBytes(new File(tmp.getRoot(), "clip.xml").toPath()));
        assertTrue(xml, xml.matches("<root>\n<startTime>0,[0-9:]+</startTime>\n<pauseTime>0,[0-9:]+</pauseTime>\n"
                + "<resume>0,[0-9:]+</resume>\n<stop>0,[0-9:]+</stop>\n<end>0,[0-9:]+</end>\n</root>\n"));

        controller.pause().stop();
        JSONObject log = AppTestSupport.lastStoredLog("v1");
        String[] expected = {"start", "pause", "start", "end"};
        for (int i = 0; i < expected.length; i++)
            assertTrue(log.getJSONObject(String.valueOf(i + 1)).has(expected[i]));
    }

    @Test
    public void encryptedDocLoadsNothingAndMissingPathShowsToast() throws Exception {
        File video = tmp.newFile("secret.mp4");
        safe().edit().putBoolean("d2", true).commit();
        VideoPlayerActivity encrypted = open(new Intent().putExtra("uripath", video.getPath()).putExtra("docid", "d2")).get();
        assertNull(shadowOf((VideoView) encrypted.findViewById(R.id.videoView)).getVideoPath());
        assertFalse(safe().getString("fileArray", "").contains("d2"));

        VideoPlayerActivity empty = open(new Intent().putExtra("docid", "d3")).get();
        assertEquals("File URL/path is empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((VideoView) empty.findViewById(R.id.videoView)).getVideoPath());
    }
}
