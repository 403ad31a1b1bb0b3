/*
 * Encodes the downloaded file on an AsyncTask: download and encoding run off the main thread in
 * doInBackground, and only onPostExecute touches the activity. setContext and setFilePath must
 * both be called before execute, since doInBackground reads filePath and onPostExecute calls
 * mContext.
 */
package com.pelbevik.tv.hoteltv;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;

/**
 * Downloads the hotel logo to filePath and hands it, Base64 without line breaks, to
 * MainActivity.saveBase64Logo.
 */
public class Base64Converter extends AsyncTask<String, Void, String> {

    private String TAG = "PELBEVIK base64Converter";
    private MainActivity mContext;
    private String filePath;

    public void setContext(MainActivity context) {
        mContext = context;
    }

    public void setFilePath(String path) {
        filePath = path;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            File logo = SelfUpdater.download(urls[0], new File(filePath), null);
            // NO_WRAP keeps the whole image on one line of text.
            return Base64.encodeToString(Files.readAllBytes(logo.toPath()), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d(TAG, "logo not loaded: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String logo) {
        // A null result, from any failure in the download or the read, calls nothing on the
        // activity.
        if (logo != null)
            mContext.saveBase64Logo(logo);
    }
}
