/*
 * Stand-in for libVLC's LibVLC (org.videolan.android:libvlc-all), whose native libraries can't
 * load on the JVM. It decodes nothing: it only holds the options the player was built with.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {

    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public void release() {
    }
}
