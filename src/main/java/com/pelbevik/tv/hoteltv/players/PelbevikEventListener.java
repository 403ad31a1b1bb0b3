/*
 * Shared base for the engine listeners: each send* method logs the call, sets the buffering flag
 * where it applies and queues a javascript: url that calls a Device function on the page.
 * initListener must run first, and its context must be the MainActivity that owns mWebView,
 * because sendToPage casts to it.
 */
package com.pelbevik.tv.hoteltv.players;

import android.app.Activity;
import android.util.Log;

import com.pelbevik.tv.hoteltv.MainActivity;

import org.json.JSONObject;

/**
 * Base of the engines' listeners: tells the page what the engine does by calling its Device
 * functions in the WebView, on the UI thread.
 */
public class PelbevikEventListener {

    protected Activity mContext;
    /**
     * Set by sendBufferingBegin and cleared by sendPlayingBegin, so subclasses can skip repeated
     * buffering notices until playback begins again.
     */
    protected boolean bufferingInProgress = false;

    private String TAG = "PELBEVIK playerEvents";

    public void initListener(Activity context) {
        mContext = context;
    }

    public void makeLog(String message) {
        Log.d(TAG, message);
    }

    private void sendToPage(final String call) {
        makeLog(call);
        // WebView calls belong on the UI thread, so the call is posted there whatever thread
        // reported the event.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) mContext).mWebView.loadUrl("javascript:Device." + call);
            }
        });
    }

    public void sendPlayingBegin() {
        bufferingInProgress = false;
        sendToPage("onPlayingBegin()");
    }

    public void sendBufferingBegin() {
        bufferingInProgress = true;
        sendToPage("onBufferingBegin()");
    }

    public void sendTracksChanged() {
        sendToPage("onTracksChanged()");
    }

    public void sendTimeChanged(long time) {
        sendToPage("onTimeChanged(" + time + ")");
    }

    public void sendEndOfVideo() {
        sendToPage("onEndOfVideo()");
    }

    public void sendPlayerError(String message) {
        // quote turns the message into a JavaScript string literal, e.g. a"b becomes "a\"b".
        sendToPage("onPlayerError(" + JSONObject.quote(message) + ")");
    }
}
