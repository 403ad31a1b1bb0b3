/*
 * Tests the self-update check and the logo download against HotelServers, a local HTTP file server
 * that the JVM uses as its proxy. The app's own urls therefore reach files the tests write under
 * <folder>/<host>/<path>. start() makes AsyncTask work run on the calling thread, so a test
 * decides when results land by idling or stepping the main looper. checkNewApk() starts
 * MainActivity's check and returns the dialog it opened, or null. The tests cover offering,
 * downloading and installing a newer apk, the cases that offer nothing, and storing the logo as a
 * data url.
 */
package com.pelbevik.tv.hoteltv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Executor;

/**
 * The PageCalls shadow makes the WebView record each url it loads while still loading it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageCalls.class)
public class SelfUpdateTest {

    /**
     * The version list's host and path. serve() writes under this host so that the proxy answers
     * the app's request.
     */
    private static final String UPDATE = "update.hotel.tvservice.example";
    private static final String LIST = "/android_tv/pelbevikSigned/versions.xml";

    /**
     * The root HotelServers serves from. It is empty at the start of each test, so every url
     * answers 404 until serve() writes it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HotelServers servers;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PelbevikJavaInterface app;

    @Before
    public void start() throws Exception {
        // AsyncTasks run at once on the calling thread; their results come when the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        servers = new HotelServers(folder.getRoot());
        servers.useAsProxy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (PelbevikJavaInterface) shadowOf(activity.mWebView).getJavascriptInterface("PelbevikApp");
    }

    @After
    public void stop() {
        controller.pause(); // cancels the activity's timers
        // Frees this test's server. The next test starts a new one, and useAsProxy points the
        // proxy at its port.
        servers.stop();
    }

    private void serve(String host, String path, byte[] body) throws Exception {
        // HotelServers answers a request for host plus path from root/host/path, so this file is
        // the response body.
        File file = new File(folder.getRoot(), host + path);
        // Serving the same host and path again overwrites the body, which the version loop below
        // relies on.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    private AlertDialog checkNewApk() {
        activity.checkNewApk();
        // The background work has already run on this thread; idling delivers its result, and that
        // is when a dialog can open.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedToTheCacheAndHandedToTheInstaller() throws Exception {
        byte[] apk = {'P', 'K', 3, 4, 1, 2, 3};
        serve(UPDATE, "/android_tv/pelbevikSigned/hoteltv.apk", apk);
        // Two entries. The later one, 1.0.1, points at the apk served above, and its size of 7
        // equals that body's length.
        serve(UPDATE, LIST, ("<versions><version name=\"1.0.0\" url=\"x\" size=\"1\"/>"
                + "<version name=\"1.0.1\" url=\"http://" + UPDATE + "/android_tv/pelbevikSigned/hoteltv.apk\" size=\"7\"/>"
                + "</versions>").getBytes());

        AlertDialog dialog = checkNewApk();
        assertNotNull("no update dialog", dialog);
        assertEquals(activity.getString(R.string.update_header),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The message is update_description with its {VERSION} placeholder replaced by the offered
        // version.
        assertEquals(activity.getString(R.string.update_description).replace("{VERSION}", "1.0.1"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click only queues the listener, so running exactly one task shows the progress bar
        // before idling delivers the download's result.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the "yes" listener; the download's result is still queued
        assertEquals(View.VISIBLE, activity.mProgressbarContainer.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();

        // The download is stored in the cache dir as moovitv.apk, byte for byte.
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "moovitv.apk").toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertNotNull("installer not started", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content uri under the app's provider authority, not a file path.
        assertTrue(install.getData().toString(), install.getData().toString().startsWith("content://com.pelbevik.tv.hoteltv.provider/"));
    }

    @Test
    public void noDialogWhenTheNewestVersionIsNotNewerOrTheListCannotBeRead() throws Exception {
        // Nothing is served yet, so the request gets 404.
        assertNull("404", checkNewApk());
        // A truncated document cannot be parsed.
        serve(UPDATE, LIST, "<versions".getBytes());
        assertNull("not parseable", checkNewApk());
        // In each list, 2.0.0 comes first and an entry that is not newer comes last, and no dialog
        // appears. So the last entry is the one compared, and 1.0.0 shows that an equal version is
        // not offered.
        for (String name : new String[] {"1.0.0", "0.9.9", "0.9.10"}) {
            serve(UPDATE, LIST, ("<versions><version name=\"2.0.0\" url=\"x\" size=\"1\"/>"
                    + "<version name=\"" + name + "\" url=\"x\" size=\"1\"/></versions>").getBytes());
            assertNull("newest " + name, checkNewApk());
        }
    }

    @Test
    public void aNewerVersionWithFewerPartsIsOffered() throws Exception {
        // Offered even though it has fewer parts: part by part, 1 equals 1 and then 1 is greater
        // than 0.
        serve(UPDATE, LIST, "<versions><version name=\"1.1\" url=\"x\" size=\"1\"/></versions>".getBytes());
        assertNotNull("1.1 after 1.0.0", checkNewApk());
    }

    @Test
    public void theLogoIsStoredAsABase64DataUrl() throws Exception {
        // No logo has been stored yet, so the getter returns an empty string.
        assertEquals("", app.getBase64Logo());
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n', 0, (byte) 0xff};
        serve("portal.hotel.tvservice.example", "/img/logo.png", png);

        app.setBase64Logo("http://portal.hotel.tvservice.example/img/logo.png");
        // The download's result is queued on the main looper; idling delivers it, and that stores
        // the logo.
        shadowOf(Looper.getMainLooper()).idle();

        String logo = app.getBase64Logo();
        // The stored value is a PNG data url whose base64 part decodes back to the served bytes.
        assertTrue(logo, logo.startsWith("data:image/png;base64,"));
        assertArrayEquals(png, Base64.getDecoder().decode(logo.substring("data:image/png;base64,".length())));
    }
}
