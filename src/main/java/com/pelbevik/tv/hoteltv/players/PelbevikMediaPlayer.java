/*
 * Wraps android.media.MediaPlayer behind the PelbevikPlayer calls: each play releases the previous
 * instance and builds a new one, wired to a new listener and to the surface. It then prepares
 * asynchronously, so playback starts only in the listener's onPrepared. Control calls do nothing
 * while no player exists, and getCurrentPosition then answers 0.
 */
package com.pelbevik.tv.hoteltv.players;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.pelbevik.tv.hoteltv.AudioLanguage;
import com.pelbevik.tv.hoteltv.MainActivity;
import com.pelbevik.tv.hoteltv.R;

import java.util.ArrayList;

/**
 * android.media.MediaPlayer back-end drawing into R.id.vlcView. Audio track ids are the indexes
 * in getTrackInfo(), which selectTrack takes.
 */
public class PelbevikMediaPlayer implements PelbevikPlayer {

    public MediaPlayer mMediaPlayer = null;
    public SurfaceView mVideoSurface = null;

    private String TAG = "PELBEVIK mediaPlayer";

    private Activity mContext;
    private PelbevikMediaPlayerEventListener mEventListener;

    /**
     * 0 in either dimension means no fixed surface size; set values take effect at the next init.
     */
    private int customWidth = 0;
    private int customHeight = 0;

    public PelbevikMediaPlayer(Activity context) {
        this.mContext = context;
    }

    public void init() {
        mMediaPlayer = new MediaPlayer();
        mEventListener = new PelbevikMediaPlayerEventListener();
        mEventListener.initListener(mContext);
        // All four callbacks go to the one listener, which starts playback and reports to the
        // page.
        mMediaPlayer.setOnPreparedListener(mEventListener);
        mMediaPlayer.setOnInfoListener(mEventListener);
        mMediaPlayer.setOnCompletionListener(mEventListener);
        mMediaPlayer.setOnErrorListener(mEventListener);

        mVideoSurface = mContext.findViewById(R.id.vlcView);
        mVideoSurface.setVisibility(View.VISIBLE);
        if (customWidth != 0 && customHeight != 0) {
            mVideoSurface.getHolder().setFixedSize(customWidth, customHeight);
        }
        mMediaPlayer.setDisplay(mVideoSurface.getHolder());
    }

    public void play(String url) {
        Log.d(TAG, "mediaPlayer play " + url);
        // Releasing first means two MediaPlayer instances never hold the surface at the same time.
        release();
        init();
        try {
            mMediaPlayer.setDataSource(mContext, Uri.parse(url));
            // Returns at once; readiness arrives later as onPrepared on the listener.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            mEventListener.sendPlayerError("MediaPlayer error: " + e.getMessage());
        }
    }

    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }

    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void resume() {
        if (mMediaPlayer != null) {
            // start continues playback from the paused position.
            mMediaPlayer.start();
        }
    }

    public void setPosition(int position) {
        if (mMediaPlayer != null) {
            // The position is in milliseconds.
            mMediaPlayer.seekTo(position);
        }
    }

    public int getCurrentPosition() {
        // Position in milliseconds, as the engine reports it.
        return mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
    }

    public void setCustomWindowSize(int w, int h) {
        customWidth = w;
        customHeight = h;
    }

    /**
     * "auto" fills the surface, "original" keeps the video's own proportions; any other value
     * leaves the scaling as it was.
     */
    public void setVideoAspect(String aspect) {
        if (mMediaPlayer == null)
            return;
        switch (aspect) {
            case MainActivity.ASPECT_AUTO:
                mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                break;
            case MainActivity.ASPECT_ORIGINAL:
                mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                break;
        }
    }

    public ArrayList<AudioLanguage> getAudioTracks() {
        ArrayList<AudioLanguage> tracks = new ArrayList<>();
        // An empty list, not null, while no player exists.
        if (mMediaPlayer == null)
            return tracks;
        MediaPlayer.TrackInfo[] info = mMediaPlayer.getTrackInfo();
        int trackNumber = 1;
        // Ids are indexes over all tracks, video included, e.g. [video, audio] gives id 1, named
        // Дорожка 1.
        for (int i = 0; i < info.length; i++) {
            if (info[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                AudioLanguage lang = new AudioLanguage();
                lang.id = Integer.toString(i);
                lang.name = "Дорожка " + trackNumber++;
                tracks.add(lang);
            }
        }
        return tracks;
    }

    public void setAudioPid(String pid) {
        if (mMediaPlayer != null) {
            // pid must be a number; selectTrack expects the index of an audio track as listed by
            // getTrackInfo.
            mMediaPlayer.selectTrack(Integer.parseInt(pid));
        }
    }

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mVideoSurface != null) {
            // Hidden rather than removed, so the next init can show it again.
            mVideoSurface.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public String getId() {
        return "mediaPlayer";
    }
}
