/*
 * Feeds libVLC events directly into PelbevikVlcPlayerEventListener and counts the exact
 * javascript:Device calls that PageCalls records. This pins down the listener's rules: buffering
 * and freeze detection from TimeChanged values, playback resuming once the time moves, end and
 * error reports, a Vout task that does nothing after release, and a ten-second timeout when
 * MediaChanged brings no video. Each listener is bound to the created activity and to a new
 * PelbevikVlcPlayer before any event arrives.
 */
package com.pelbevik.tv.hoteltv.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelbevik.tv.hoteltv.MainActivity;
import com.pelbevik.tv.hoteltv.PageCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.videolan.libvlc.MediaPlayer.Event;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageCalls.class)
public class VlcEventRulesTest {

    private MainActivity activity;
    private PelbevikVlcPlayerEventListener listener;

    @Before
    public void start() {
        PageCalls.urls.clear();
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        listener = newListener();
    }

    @After
    public void stop() {
        listener.release();
    }

    private PelbevikVlcPlayerEventListener newListener() {
        PelbevikVlcPlayerEventListener l = new PelbevikVlcPlayerEventListener();
        l.initListener(activity);
        l.setPelbevikPlayer(new PelbevikVlcPlayer(activity));
        return l;
    }

    /**
     * Each time value becomes one event of the given type and is handed to the current listener on
     * the calling thread.
     */
    private void feed(int type, long... times) {
        for (long time : times)
            listener.onEvent(new Event(type, time));
    }

    /**
     * Counts exact matches, so the number of calls can be asserted and not just whether one was
     * sent.
     */
    private int sent(String call) {
        int n = 0;
        for (String url : PageCalls.urls)
            if (url.equals("javascript:Device." + call))
                n++;
        return n;
    }

    @Test
    public void bufferingThenAMovingTimeResumesPlayback() {
        feed(Event.TimeChanged, 5000, 5250);
        // Two Buffering events in a row send only one onBufferingBegin.
        feed(Event.Buffering, 0, 0);
        assertEquals(1, sent("onBufferingBegin()"));
        // A time equal to the last one (5250) does not resume playback; 5500, which moves on,
        // sends onPlayingBegin once.
        feed(Event.TimeChanged, 5250);
        assertEquals(0, sent("onPlayingBegin()"));
        feed(Event.TimeChanged, 5500);
        assertEquals(1, sent("onPlayingBegin()"));
    }

    @Test
    public void theSameNonZeroTimeTwiceIsAFreeze() {
        // Repeated zero times are not a freeze; a repeated non-zero time (5000, then 5000) is, and
        // the next different time resumes playback.
        feed(Event.TimeChanged, 0, 0, 5000);
        assertEquals(0, sent("onBufferingBegin()"));
        feed(Event.TimeChanged, 5000);
        assertEquals(1, sent("onBufferingBegin()"));
        feed(Event.TimeChanged, 5250);
        assertEquals(1, sent("onPlayingBegin()"));
    }

    @Test
    public void endAndErrorAreReported() {
        feed(Event.EndReached, 0);
        assertEquals(1, sent("onEndOfVideo()"));
        feed(Event.EncounteredError, 0);
        assertEquals(1, sent("onPlayerError(\"Vlc error\")"));
    }

    @Test
    public void aVideoOutputTaskLeftAfterReleaseDoesNothing() throws Exception {
        // The Vout arrives from another thread, as libVLC's events would. Joining makes sure it is
        // handled before release, and idling then runs whatever it posted, which must send
        // nothing.
        Thread libVlcEvents = new Thread(() -> feed(Event.Vout, 0));
        libVlcEvents.start();
        libVlcEvents.join();
        listener.release();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sent("onTracksChanged()"));
    }

    @Test
    public void noVideoTenSecondsAfterMediaChangedIsATimeout() throws Exception {
        String timeout = "onPlayerError(\"Timeout error: video was not loaded in 10 sec.\")";
        PelbevikVlcPlayerEventListener withVideo = listener;
        // The first listener gets MediaChanged followed by Vout; the second gets only
        // MediaChanged.
        feed(Event.MediaChanged, 0);
        feed(Event.Vout, 0);
        // feed() uses this field, so reassigning it sends later events to a new listener. The
        // first is kept so it can be released at the end.
        listener = newListener();
        feed(Event.MediaChanged, 0);
        long begin = System.currentTimeMillis();
        // The loop sleeps up to 230 x 50 ms = 11.5 s and only idles the looper, never advancing
        // it, so the timeout is measured in real time and comes after at least 9900 ms.
        for (int i = 0; i < 230 && sent(timeout) == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, sent(timeout));
        assertTrue(System.currentTimeMillis() - begin >= 9900);
        // Waiting 300 ms more, past the first listener's ten seconds, still gives one timeout, so
        // its Vout cancelled its own.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the video that came cancels its timeout", 1, sent(timeout));
        withVideo.release();
    }
}
