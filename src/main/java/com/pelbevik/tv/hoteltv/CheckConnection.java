/*
 * Probes one url through Volley and reports to a ConnectionChecker, which both lends the request
 * queue and receives one of the two callbacks for each request. setContext must come before
 * execute, because execute reads the queue from mChecker.
 */
package com.pelbevik.tv.hoteltv;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * One GET of the given url on the checker's Volley queue: any answer calls checkConnectionOk(),
 * an error calls checkConnectionFailed(). Volley reports on the main thread.
 */
public class CheckConnection {

    private String TAG = "PELBEVIK checkConnection";
    private ConnectionChecker mChecker = null;

    public void setContext(ConnectionChecker checker) {
        mChecker = checker;
    }

    public void execute(String url) {
        Log.d(TAG, "check " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The body is ignored, so any successful answer counts as the url being
                        // reachable.
                        mChecker.checkConnectionOk();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "connection failed: " + error);
                        mChecker.checkConnectionFailed();
                    }
                });
        // Caching is off so each check reaches the network rather than being answered from an
        // earlier stored response.
        request.setShouldCache(false);
        mChecker.getVolley().add(request);
    }
}
