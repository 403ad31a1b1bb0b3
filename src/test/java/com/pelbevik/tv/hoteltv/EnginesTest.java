/*
 * Robolectric tests that drive both playback engines through the page bridge registered on the
 * WebView and check which Device calls reach the page, as collected in PageCalls.urls. Each test
 * starts from a new activity and an empty call log and releases the engine afterwards. The
 * ExoPlayer case plays a generated WAV file. The MediaPlayer cases use Robolectric's scripted
 * media info, so their timing follows the fake main-looper clock.
 */
package com.pelbevik.tv.hoteltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageCalls.class)
public class EnginesTest {

    private static final String BEGIN = "javascript:Device.onPlayingBegin()";
    private static final String TRACKS = "javascript:Device.onTracksChanged()";
    private static final String END = "javascript:Device.onEndOfVideo()";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private PelbevikJavaInterface app;

    @Before
    public void start() {
        // Clears decoder lookups cached by an earlier test, so this test's decoder queries start
        // empty.
        MediaCodecUtil.clearDecoderInfoCache();
        PageCalls.urls.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (PelbevikJavaInterface) shadowOf(activity.mWebView).getJavascriptInterface("PelbevikApp");
    }

    @After
    public void stop() {
        if (activity.mPlayer != null)
            activity.mPlayer.release();
    }

    /** Runs fake time (and the real playback thread) until the page got a call starting with prefix. */
    private void waitForPage(String prefix) throws InterruptedException {
        // Up to 1000 rounds, each of 10 ms fake time and 1 ms real sleep, so the wait gives up
        // after about 10 fake seconds.
        for (int i = 0; i < 1000 && !told(prefix); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        assertTrue(prefix + " not told: " + PageCalls.urls, told(prefix));
    }

    private boolean told(String prefix) {
        for (String url : PageCalls.urls)
            if (url.startsWith(prefix))
                return true;
        return false;
    }

    /** One second of 8 kHz mono 16-bit PCM silence. */
    private String wav() throws Exception {
        // 16000 data bytes are 8000 samples of 2 bytes each, after a 44-byte header.
        ByteBuffer b = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + 16000); then come a 16-byte fmt chunk,
        // format 1, 1 channel, 8000 Hz, byte rate 16000, block align 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(16000);
        File file = folder.newFile("a.wav");
        Files.write(file.toPath(), b.array());
        return Uri.fromFile(file).toString();
    }

    @Test
    public void exoPlayerPlaysAFileToItsEndAndListsItsAudioTrack() throws Exception {
        app.setPlayer("exoPlayer");
        app.play(wav(), "[0,0]");
        assertEquals(1, app.getPosition());
        waitForPage(BEGIN);
        waitForPage(TRACKS);
        // the page calls the bridge on its own thread (JavaBridge), not on the player's
        String tracks = Executors.newSingleThreadExecutor().submit(app::getAudioTracks).get();
        // One audio track named Дорожка 1; the id is only checked to be digits, since it is a
        // group index.
        assertTrue(tracks, tracks.matches("\\[\\{\"id\":\"\\d+\",\"name\":\"Дорожка 1\"}]"));
        waitForPage(END);
        assertTrue(app.getPosition() > 900);
    }

    @Test
    public void mediaPlayerPlaysPausesResumesSeeksAndEnds() throws Exception {
        String uri = "http://video.example/film.mp4";
        // Scripts a 3000 ms stream with a 100 ms preparation delay for this url in Robolectric's
        // MediaPlayer shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(uri)), new MediaInfo(3000, 100));
        app.setPlayer("mediaPlayer");
        app.play(uri, "[0,0]");
        waitForPage(BEGIN);
        // 500 fake ms of playback; the paused position must then exceed 400 and stay unchanged for
        // another 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        app.pause();
        int paused = app.getPosition();
        assertTrue(paused > 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(paused, app.getPosition());
        app.resume();
        // After seeking to 2 and idling the looper, getPosition reads 2001, and the end is not
        // reported until the rest of the stream plays out.
        app.setPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2001, app.getPosition());
        assertTrue(!told(END));
        waitForPage(END);
    }

    @Test
    public void failuresOfBothEnginesReachThePage() throws Exception {
        app.setPlayer("exoPlayer");
        app.play(Uri.fromFile(new File(folder.getRoot(), "missing.wav")).toString(), "[0,0]");
        // ExoPlayer's error code name leads the message sent for a missing file.
        waitForPage("javascript:Device.onPlayerError(\"ERROR_CODE_IO_FILE_NOT_FOUND");

        PageCalls.urls.clear();
        String uri = "http://video.example/broken.mp4";
        MediaInfo info = new MediaInfo(3000, 100);
        // Scripts an error with what 1 and extra -1004 at 500 ms, which the listener formats into
        // the expected message.
        info.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(uri)), info);
        app.setPlayer("mediaPlayer");
        app.play(uri, "[0,0]");
        waitForPage("javascript:Device.onPlayerError(\"MediaPlayer error 1, -1004\")");
    }
}
