package com.pelbevik.tv.hoteltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.pelbevik.tv.hoteltv.players.PelbevikVlcPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.videolan.libvlc.MediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageCalls.class)
public class VlcPlaybackTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PelbevikJavaInterface app;

    @Before
    public void start() {
        // Both are static and would otherwise carry over: earlier tests' calls in the list, and
        // the last aspect that was set.
        PageCalls.urls.clear();
        MainActivity.currentAspect = MainActivity.ASPECT_AUTO;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (PelbevikJavaInterface) shadowOf(activity.mWebView).getJavascriptInterface("PelbevikApp");
    }

    @After
    public void stop() {
        // Pausing cancels the activity's timers so that none of them run into later tests.
        controller.pause();
    }

    private void assertPageCalled(String call) {
        assertTrue(call + " not sent: " + PageCalls.urls, PageCalls.urls.contains("javascript:Device." + call));
    }

    @Test
    public void vlcPlaysAndTakesThePageCommands() throws Exception {
        app.setPlayer("vlcPlayer");
        // Selecting a player shows its name in the on-screen notice.
        assertEquals("vlcPlayer", activity.mVideoNotificator.getText().toString());

        app.play("http://tv.example/live.ts", "[1280,720]");
        MediaPlayer vlc = ((PelbevikVlcPlayer) activity.mPlayer).mMediaPlayer;
        app.setAspect("auto");
        // auto sets 16:9 on the engine, and original clears the aspect to null.
        assertEquals("16:9", vlc.getAspectRatio());
        app.setAspect("original");
        assertNull(vlc.getAspectRatio());
        vlc.setAspectRatio("16:9"); // the engine loses it when the video starts

        shadowOf(Looper.getMainLooper()).idle(); // MediaChanged, Playing, Vout
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vlcView).getVisibility());
        assertPageCalled("onPlayingBegin()");
        assertPageCalled("onTracksChanged()");
        assertEquals("[]", app.getAudioTracks());
        // Waits up to 100 x 20 ms of real time, without running the looper, for the original
        // aspect (null) to be set again.
        for (int i = 0; i < 100 && vlc.getAspectRatio() != null; i++)
            Thread.sleep(20);
        assertNull("aspect not applied again after playback began", vlc.getAspectRatio());

        // The looper clock moves 500 ms, so the 250 ms tick fires twice and reports play times 250
        // and 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertPageCalled("onTimeChanged(250)");
        assertPageCalled("onTimeChanged(500)");

        app.pause();
        assertFalse(vlc.isPlaying());
        app.resume();
        assertTrue(vlc.isPlaying());
        app.stop();
        assertFalse(vlc.isPlaying());
        // The pid string is parsed and set on the engine as audio track 2, even after stop.
        app.setAudioPid("2");
        assertEquals(2, vlc.getAudioTrack());
    }
}
