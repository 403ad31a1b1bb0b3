/*
 * The host's part of the start: Robolectric stands in for the TV. It starts the stand-in hotel
 * servers on stubs/www, points the JVM's proxy setting at them, starts MainActivity and keeps the
 * main looper running for about 12 s of real time, so that the 1 s connection check and the 10 s
 * update check both happen. It prints each page the WebView loads and each dialog that opens.
 * Not part of the test run: the README's start command runs it by name.
 */
package com.pelbevik.tv.hoteltv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.pelbevik.tv.hoteltv.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HotelTvLauncher {

    @Test
    public void start() throws Exception {
        HotelServers servers = new HotelServers(new File("stubs/www"));
        servers.useAsProxy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("HotelTV started; hotel servers stand-in on 127.0.0.1:" + servers.getPort());
        String page = null;
        Dialog dialog = null;
        for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String loaded = shadowOf(activity.mWebView).getLastLoadedUrl();
            if (loaded != null && !loaded.equals(page))
                System.out.println("WebView loads: " + (page = loaded));
            if (ShadowDialog.getLatestDialog() != dialog && (dialog = ShadowDialog.getLatestDialog()) != null) {
                TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
                TextView message = dialog.findViewById(android.R.id.message);
                System.out.println("Dialog: " + title.getText() + " / " + message.getText());
            }
        }
        servers.stop();
    }
}
