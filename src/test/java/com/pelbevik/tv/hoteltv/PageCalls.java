package com.pelbevik.tv.hoteltv;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test shadow of WebView that records every url loaded, the javascript calls to the page
 * included. Use with @Config(shadows = PageCalls.class) and clear it before each test.
 */
@Implements(WebView.class)
public class PageCalls extends ShadowWebView {

    public static final List<String> urls = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        urls.add(url);
        super.loadUrl(url);
    }
}
