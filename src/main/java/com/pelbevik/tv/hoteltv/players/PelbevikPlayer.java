/*
 * Declares what a player backend offers the app: an id, listing and choosing audio tracks by id
 * string, playback control, seeking, video sizing and aspect, and release.
 */
package com.pelbevik.tv.hoteltv.players;

import com.pelbevik.tv.hoteltv.AudioLanguage;

import java.util.ArrayList;

public interface PelbevikPlayer {

    String getId();

    ArrayList<AudioLanguage> getAudioTracks();

    void init();
    void play(String url);
    void setAudioPid(String pid);
    void stop();
    void pause();
    void resume();
    void setPosition(int position);
    int getCurrentPosition();
    void setCustomWindowSize(int w, int h);
    void setVideoAspect(String aspect);
    void release();

}
