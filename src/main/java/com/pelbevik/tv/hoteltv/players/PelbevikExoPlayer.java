/*
 * Wraps an ExoPlayer behind the PelbevikPlayer calls: each play releases the previous player and
 * builds a new one with a new listener and surface binding, so player state lasts only until the
 * next play or release. Control calls do nothing while no player exists, and getCurrentPosition
 * then answers 0. Audio ids are taken from the tracks the listener last stored, and setAudioPid
 * looks them up in the player's current tracks.
 */
package com.pelbevik.tv.hoteltv.players;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.pelbevik.tv.hoteltv.AudioLanguage;
import com.pelbevik.tv.hoteltv.MainActivity;
import com.pelbevik.tv.hoteltv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * androidx.media3 ExoPlayer back-end drawing into R.id.vlcView. Audio track ids are the indexes of
 * the track groups in the current tracks.
 */
public class PelbevikExoPlayer implements PelbevikPlayer {

    public ExoPlayer mExoPlayer = null;
    public SurfaceView mVideoSurface = null;

    private String TAG = "PELBEVIK exoPlayer";

    private Activity mContext;
    private PelbevikExoPlayerEventListener mEventListener;

    /**
     * 0 in either dimension means no fixed size; the values take effect at the next init, that is,
     * the next play.
     */
    private int customWidth = 0;
    private int customHeight = 0;

    public PelbevikExoPlayer(Activity context) {
        this.mContext = context;
    }

    public void init() {
        mExoPlayer = new ExoPlayer.Builder(mContext).build();
        mEventListener = new PelbevikExoPlayerEventListener();
        mEventListener.initListener(mContext);
        mExoPlayer.addListener(mEventListener);

        mVideoSurface = mContext.findViewById(R.id.vlcView);
        mVideoSurface.setVisibility(View.VISIBLE);
        // The surface buffer is fixed only when both sides are set; otherwise it follows the
        // view's own size.
        if (customWidth != 0 && customHeight != 0) {
            mVideoSurface.getHolder().setFixedSize(customWidth, customHeight);
        }
        mExoPlayer.setVideoSurfaceView(mVideoSurface);
    }

    public void play(String url) {
        Log.d(TAG, "exoPlayer play " + url);
        // Releasing first frees the old player, so the previous stream stops sending events before
        // the new one starts.
        release();
        init();
        mExoPlayer.setMediaItem(MediaItem.fromUri(url));
        mExoPlayer.prepare();
        mExoPlayer.play();
    }

    public void stop() {
        if (mExoPlayer != null) {
            mExoPlayer.stop();
        }
    }

    public void pause() {
        if (mExoPlayer != null) {
            mExoPlayer.pause();
        }
    }

    public void resume() {
        if (mExoPlayer != null) {
            mExoPlayer.play();
        }
    }

    public void setPosition(int position) {
        if (mExoPlayer != null) {
            mExoPlayer.seekTo(position);
        }
    }

    public int getCurrentPosition() {
        // Milliseconds, narrowed from long to int.
        return mExoPlayer == null ? 0 : (int) mExoPlayer.getCurrentPosition();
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
        if (mExoPlayer == null)
            return;
        switch (aspect) {
            case MainActivity.ASPECT_AUTO:
                mExoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                break;
            case MainActivity.ASPECT_ORIGINAL:
                mExoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                break;
        }
    }

    public ArrayList<AudioLanguage> getAudioTracks() {
        ArrayList<AudioLanguage> tracks = new ArrayList<>();
        if (mExoPlayer == null)
            return tracks;
        // Names count audio tracks from 1 while ids keep the group index, e.g. groups [video,
        // audio, audio] give ids 1 and 2, named Дорожка 1 and Дорожка 2.
        int trackNumber = 1;
        // Reads the listener's stored copy rather than asking the player, so this can be called
        // from the page's thread.
        List<Tracks.Group> groups = mEventListener.tracks.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getType() == C.TRACK_TYPE_AUDIO) {
                AudioLanguage lang = new AudioLanguage();
                lang.id = Integer.toString(i);
                lang.name = "Дорожка " + trackNumber++;
                tracks.add(lang);
            }
        }
        return tracks;
    }

    public void setAudioPid(String pid) {
        if (mExoPlayer == null)
            return;
        // pid must be an index from getAudioTracks; a non-number or an index outside the groups
        // throws.
        Tracks.Group group = mExoPlayer.getCurrentTracks().getGroups().get(Integer.parseInt(pid));
        // Overrides the audio type with the first track of that group and keeps every other
        // selection parameter.
        mExoPlayer.setTrackSelectionParameters(mExoPlayer.getTrackSelectionParameters().buildUpon()
                .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), 0))
                .build());
    }

    public void release() {
        if (mExoPlayer != null) {
            mExoPlayer.release();
            mExoPlayer = null;
        }
        if (mVideoSurface != null) {
            // The surface stays in the layout, hidden until the next init shows it again.
            mVideoSurface.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public String getId() {
        return "exoPlayer";
    }
}
