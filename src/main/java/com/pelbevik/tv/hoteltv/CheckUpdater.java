/*
 * Fetches an XML list over HTTP on a background thread, builds an AppVersion from each version
 * element and delivers the list on the main thread in onPostExecute. Null is the single failure
 * signal: any exception in fetching or parsing is logged and turned into null, which onPostExecute
 * maps to updateError. setContext must precede execute.
 */
package com.pelbevik.tv.hoteltv;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the update list, e.g.
 * {@code <versions><version name="1.0.1" url="http://.../hoteltv.apk" size="123456"/></versions>},
 * and hands its versions, in file order, to MainActivity.checkUpdateFinished. A failed download or
 * a list that can't be parsed calls updateError().
 */
public class CheckUpdater extends AsyncTask<String, Void, ArrayList<AppVersion>> {

    private String TAG = "PELBEVIK checkUpdater";
    private MainActivity mContext;

    public void setContext(MainActivity context) {
        mContext = context;
    }

    @Override
    protected ArrayList<AppVersion> doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                ArrayList<AppVersion> versions = new ArrayList<>();
                // Walks every parser event up to the end of the document, reading only start tags
                // named version, so other elements and text are skipped and a list without version
                // elements gives an empty, non-null list.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && parser.getName().equals("version")) {
                        AppVersion version = new AppVersion();
                        version.name = parser.getAttributeValue(null, "name");
                        version.url = parser.getAttributeValue(null, "url");
                        // A missing or non-numeric size throws here and fails the whole list, not
                        // just this entry.
                        version.size = Integer.parseInt(parser.getAttributeValue(null, "size"));
                        versions.add(version);
                    }
                }
                return versions;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.d(TAG, "update list not loaded: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<AppVersion> versions) {
        if (versions == null)
            mContext.updateError();
        else
            mContext.checkUpdateFinished(versions);
    }
}
