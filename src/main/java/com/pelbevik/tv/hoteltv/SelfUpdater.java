package com.pelbevik.tv.hoteltv;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new apk to apkPath, moving the progress bar as the share of fileUpdateSize
 * received, then hands the file to MainActivity.startUpdater. A failed download calls
 * updateError().
 */
public class SelfUpdater extends AsyncTask<String, Integer, File> {

    private String TAG = "PELBEVIK selfUpdater";
    private MainActivity mContext;
    private String apkPath;

    public void setContext(MainActivity context) {
        mContext = context;
    }

    public void setApkPath(String path) {
        apkPath = path;
    }

    @Override
    protected File doInBackground(String... urls) {
        try {
            return download(urls[0], new File(apkPath), this);
        } catch (IOException e) {
            Log.d(TAG, "apk not loaded: " + e);
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... received) {
        mContext.mProgressbar.setProgress((int) (100L * received[0] / mContext.fileUpdateSize));
    }

    @Override
    protected void onPostExecute(File apk) {
        if (apk == null)
            mContext.updateError();
        else
            mContext.startUpdater(apk);
    }

    /**
     * Saves what the url answers into file; with a progress task, the bytes received so far are
     * published after each block.
     */
    static File download(String url, File file, SelfUpdater progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int received = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                received += n;
                if (progress != null)
                    progress.publishProgress(received);
            }
        } finally {
            connection.disconnect();
        }
        return file;
    }
}
