package com.pelbevik.tv.hoteltv;

import com.android.volley.RequestQueue;

/**
 * Whoever asks CheckConnection whether the smart API answers: it lends its Volley queue and
 * hears the result.
 */
public interface ConnectionChecker {

    RequestQueue getVolley();

    void checkConnectionOk();

    void checkConnectionFailed();
}
