/*
 * Robolectric tests of the activity's start-up, input forwarding, network notices and
 * pause/resume. HotelServers, built on a temporary folder and set as the proxy, answers the app's
 * HTTP requests; the first test writes a response body at a host/path location in that folder.
 * Each test builds the activity through a controller, which is kept for later lifecycle steps, and
 * takes the page bridge from the WebView. Page loads are checked against the PageCalls log.
 */
package com.pelbevik.tv.hoteltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pelbevik.tv.hoteltv.stubs.HotelServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageCalls.class)
public class LaunchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HotelServers servers;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PelbevikJavaInterface app;

    @Before
    public void start() throws Exception {
        PageCalls.urls.clear();
        servers = new HotelServers(folder.getRoot());
        servers.useAsProxy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (PelbevikJavaInterface) shadowOf(activity.mWebView).getJavascriptInterface("PelbevikApp");
    }

    @After
    public void stop() {
        servers.stop();
    }

    /**
     * Up to 200 rounds of 25 ms real sleep and 25 ms fake time, about 5 seconds in all, so both
     * the server threads and the main looper can move.
     */
    private void waitForPage(String url) throws InterruptedException {
        for (int i = 0; i < 200 && !PageCalls.urls.contains(url); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(url + " not loaded: " + PageCalls.urls, PageCalls.urls.contains(url));
    }

    @Test
    public void launchLoadsThePortalWhenTheSmartApiAnswers() throws Exception {
        // Writing a body at the smart API's version path makes the check succeed; the second test
        // writes none and gets the error page.
        File version = new File(folder.getRoot(), "smartapi.hotel.tvservice.example/tvmiddleware/api/version");
        version.getParentFile().mkdirs();
        Files.write(version.toPath(), "{}".getBytes());

        waitForPage(MainActivity.androidPage);
        // The home page is awaited only after the page has reported its screen size.
        app.setScreenSize(1280, 720);
        waitForPage(MainActivity.homePage);

        // Calls the client's finish callback directly, as a completed load would.
        shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, MainActivity.homePage);
        assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
        assertEquals(View.GONE, activity.mLoading.getVisibility());
        app.pelbevikInited();
        assertTrue(activity.interfaceLoaded);
    }

    @Test
    public void launchShowsTheErrorPageWhenTheSmartApiFailsAndRechecksOnRequest() throws Exception {
        waitForPage(MainActivity.androidErrorPage);
        PageCalls.urls.clear();
        // The API still fails, so the recheck loads the error page again, which the cleared log
        // makes visible.
        app.recheckPortal();
        waitForPage(MainActivity.androidErrorPage);
    }

    @Test
    public void remoteKeysAndPointerReachThePage() {
        // DPAD_UP reaches the page as 19 and back as 27; touch and hover coordinates pass through
        // unchanged.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        activity.onBackPressed();
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 30, 40, 0));
        assertTrue(PageCalls.urls.containsAll(java.util.Arrays.asList(
                "javascript:Device.appKeyDown(19)",
                "javascript:Device.appKeyDown(27)",
                "javascript:Device.handleAndroidMousePointer(100, 200);",
                "javascript:Device.handleAndroidMousePointer(30, 40);")));
    }

    @Test
    public void networkChangesReachThePage() {
        // With Robolectric's default connectivity, the broadcast is reported as connected.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:Device.onNetworkChanged(true)", shadowOf(activity.mWebView).getLastLoadedUrl());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking both Wi-Fi and mobile as disconnected makes the next broadcast report false.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:Device.onNetworkChanged(false)", shadowOf(activity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void pauseReleasesTheEngineAndReceiverAndResumeBuildsThemAgain() throws Exception {
        waitForPage(MainActivity.androidErrorPage);
        app.setPlayer("vlcPlayer");
        app.play("http://tv.hotel.tvservice.example/channel1", "[0,0]");
        // The engine is kept so the test can check that pause released its inner player, not only
        // the activity's reference to it.
        com.pelbevik.tv.hoteltv.players.PelbevikVlcPlayer vlc = (com.pelbevik.tv.hoteltv.players.PelbevikVlcPlayer) activity.mPlayer;

        controller.pause();
        assertNull(activity.mPlayer);
        assertNull(vlc.mMediaPlayer);
        // Pause also blanks the page and unregisters every receiver.
        assertEquals("about:blank", shadowOf(activity.mWebView).getLastLoadedUrl());
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());

        PageCalls.urls.clear();
        controller.resume();
        // Resume registers a new bridge object, so the one taken in setup is stale afterwards.
        assertNotSame(app, shadowOf(activity.mWebView).getJavascriptInterface("PelbevikApp"));
        assertFalse(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        // The reloaded start-up again ends on the error page, because no version file was written.
        waitForPage(MainActivity.androidErrorPage);
    }
}
