package com.pelbevik.tv.hoteltv;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the WebView once a page has finished (the loading image goes), and sends a main page
 * that fails to load to MainActivity.androidErrorPage.
 */
public class PelbevikWebViewClient extends WebViewClient {

    private MainActivity mActivity;

    public PelbevikWebViewClient(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mActivity.mLoading.setVisibility(View.GONE);
        mActivity.mWebView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request.isForMainFrame() && !request.getUrl().toString().startsWith(MainActivity.androidErrorPage)) {
            view.loadUrl(MainActivity.androidErrorPage);
        }
    }
}
