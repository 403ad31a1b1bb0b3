package com.pelbevik.tv.hoteltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageCalls.class)
public class LaunchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HotelServers servers;
    private MainActivity activity;
    private PelbevikJavaInterface app;

    @Before
    public void start() throws Exception {
        PageCalls.urls.clear();
        servers = new HotelServers(folder.getRoot());
        servers.useAsProxy();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (PelbevikJavaInterface) shadowOf(activity.mWebView).getJavascriptInterface("PelbevikApp");
    }

    @After
    public void stop() {
        servers.stop();
    }

    private void waitForPage(String url) throws InterruptedException {
        for (int i = 0; i < 200 && !PageCalls.urls.contains(url); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(url + " not loaded: " + PageCalls.urls, PageCalls.urls.contains(url));
    }

    @Test
    public void launchLoadsThePortalWhenTheSmartApiAnswers() throws Exception {
        File version = new File(folder.getRoot(), "smartapi.hotel.tvservice.example/tvmiddleware/api/version");
        version.getParentFile().mkdirs();
        Files.write(version.toPath(), "{}".getBytes());

        waitForPage(MainActivity.androidPage);
        app.setScreenSize(1280, 720);
        waitForPage(MainActivity.homePage);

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
        app.recheckPortal();
        waitForPage(MainActivity.androidErrorPage);
    }
}
