package com.pelbevik.tv.hoteltv;

/**
 * One entry of the update list: version name, apk url and apk size in bytes.
 */
public class AppVersion {

    public String name;
    public String url;
    public int size;
}
