package com.pelbevik.tv.hoteltv;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One audio track of the playing stream: the id that setAudioPid takes back, and the name the
 * page shows.
 */
public class AudioLanguage {

    public String id;
    public String name;

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
