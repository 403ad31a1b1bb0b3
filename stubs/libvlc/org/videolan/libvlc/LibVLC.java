/*
 * Stand-in for libVLC's LibVLC (org.videolan.android:libvlc-all), whose native libraries can't
 * load on the JVM. It decodes nothing and holds nothing.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {

    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
