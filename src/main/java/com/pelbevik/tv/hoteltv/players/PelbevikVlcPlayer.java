/*
 * Plays a URL through libVLC into the activity's vlcView surface and rebuilds the whole engine on
 * every play. play stops and releases the previous LibVLC, MediaPlayer, listener and vout, and
 * init builds new ones before a Media is set and started. The paired event listener keeps a
 * back-reference to this player and calls prepareAudioTracks and setVideoAspect when video output
 * starts or playback recovers. Positions are in milliseconds, converted from libVLC's 0..1
 * fraction using the media length.
 */
package com.pelbevik.tv.hoteltv.players;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.pelbevik.tv.hoteltv.AudioLanguage;
import com.pelbevik.tv.hoteltv.MainActivity;
import com.pelbevik.tv.hoteltv.R;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PelbevikVlcPlayer implements PelbevikPlayer {

    /**
     * The libVLC objects are null before init and after release; mVideoSurface stays set, and
     * release only hides it.
     */
    public LibVLC mLibVlc = null;
    public MediaPlayer mMediaPlayer = null;
    public IVLCVout vlcVout = null;
    public SurfaceView mVideoSurface = null;

    private String TAG = "PELBEVIK vlcPlayer";

    /**
     * Must be a MainActivity, since init and play cast it to attach the views and to reach the
     * WebView logger.
     */
    private Activity mContext;
    private PelbevikVlcPlayerEventListener mPelbevikVlcPlayerEventListener;
    private Media mMedia = null;

    /**
     * Set by setCustomWindowSize; null or 0 in either field means unset, and the full window size
     * is used.
     */
    private Integer customWidth = null;
    private Integer customHeight = null;

    public PelbevikVlcPlayer(Activity context) {
        this.mContext = context;
    }

    /**
     * Releases in dependency order, with LibVLC last because the other objects were made from it.
     * Each step has its own try, so one failure does not skip the later ones. Nulling each field
     * makes a second call skip those steps. If init never ran, hiding the null surface throws and
     * is caught.
     */
    public void release() {

        try {
            if(mMedia!=null) {
                mMedia.release();
                mMedia = null;
            }
        } catch (Exception e) { e.printStackTrace(); }

        try {
            if (vlcVout != null) {
                vlcVout.detachViews();
                vlcVout = null;
            }
        } catch (Exception e) { e.printStackTrace(); }

        try {
            if (mPelbevikVlcPlayerEventListener != null) {
                mPelbevikVlcPlayerEventListener.release();
                mPelbevikVlcPlayerEventListener = null;
            }
        } catch (Exception e) { e.printStackTrace(); }

        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

        } catch (Exception e) { e.printStackTrace(); }

        try {
            if (mLibVlc != null) {
                mLibVlc.release();
                mLibVlc = null;
            }

        } catch (Exception e) { e.printStackTrace(); }

        try {
            mVideoSurface.setVisibility(View.INVISIBLE);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Creates LibVLC with OpenSL ES audio output and a MediaPlayer, wires a new event listener
     * back to this player, then attaches the vout to R.id.vlcView and sizes it.
     */
    public void init() {

        ArrayList<String> args = new ArrayList<>();

        args.add("--aout=opensles");
        args.add("--audio-time-stretch"); // time stretching
        args.add("--adaptive-logic=highest");

        mLibVlc = new LibVLC(mContext, args);
        mMediaPlayer = new MediaPlayer(mLibVlc);


        mPelbevikVlcPlayerEventListener = new PelbevikVlcPlayerEventListener();
        mPelbevikVlcPlayerEventListener.initListener(mContext);
        mPelbevikVlcPlayerEventListener.setPelbevikPlayer(this);
        mMediaPlayer.setEventListener(mPelbevikVlcPlayerEventListener);
        vlcVout = mMediaPlayer.getVLCVout();

        mVideoSurface = mContext.findViewById(R.id.vlcView);
        mVideoSurface.setVisibility(View.VISIBLE);
        vlcVout.setVideoView(mVideoSurface);
        vlcVout.attachViews((MainActivity) mContext);

        // Requested after the view is made visible, because an invisible view cannot take focus.
        mVideoSurface.setFocusable(true);
        mVideoSurface.requestFocus();

        updateVideoSurfaces();

    }

    /**
     * Stop, release and init each run in their own try and log to the page's JavaScript Logger, so
     * failures are reported rather than thrown. If init fails, mLibVlc stays null and nothing is
     * played.
     */
    public void play(String url) {

        Log.d(TAG, "vlcPlayer play " + url);

        try {
            stop();
        } catch (Exception e) { e.printStackTrace(); }

        try {
            ((MainActivity)mContext).mWebView.loadUrl("javascript:Logger.log('release player')");
            release();
        } catch (Exception e) {
            e.printStackTrace();
            ((MainActivity)mContext).mWebView.loadUrl("javascript:Logger.log('Android error 2: "+e.toString()+"')");
        }

        try {
            ((MainActivity)mContext).mWebView.loadUrl("javascript:Logger.log('init player')");
            init();
        } catch (Exception e) {
            e.printStackTrace();
            ((MainActivity)mContext).mWebView.loadUrl("javascript:Logger.log('Android error 3: "+e.toString()+"')");
        }

        if(mMedia!=null) {
            mMedia.release();
        }

        // The custom size overrides the full-window size that init just gave the vout, and is
        // applied before the media starts.
        if(mLibVlc!=null) {
            if(customWidth != null && customHeight != null && customWidth != 0 && customHeight!=0) {
                vlcVout.setWindowSize(this.customWidth, this.customHeight);
            }
            mMedia = new Media(mLibVlc, Uri.parse(url));
            mMediaPlayer.setMedia(mMedia);
            mMediaPlayer.play();
        }

    }

    public void stop() {
        try {
            if(mMediaPlayer!=null) {
                mMediaPlayer.stop();
            }

        } catch (Exception e) { e.printStackTrace(); }

    }

    public void pause() {
        if(mMediaPlayer!=null) {
            mMediaPlayer.pause();
        }
    }

    public void resume() {
        if(mMediaPlayer!=null) {
            mMediaPlayer.play();
        }
    }

    private int getDuration() {
        if(mMediaPlayer!=null) {
            return (int)mMediaPlayer.getLength();
        } else {
            return 0;
        }
    }

    /**
     * Converts milliseconds into the 0..1 fraction libVLC expects. For example, 30000 in a 120000
     * ms video gives 0.25. Without a known length (a live stream, or before it is read) there is
     * nothing to seek in, and the call does nothing.
     */
    public void setPosition(int position) {
        if(mMediaPlayer!=null && getDuration() > 0) {
            mMediaPlayer.setPosition((float)position/ getDuration());
        }
    }

    /**
     * Scales libVLC's fraction by the length: 0.25 of a 120000 ms video gives 30000.
     */
    public int getCurrentPosition() {
        if(mMediaPlayer!=null) {
            return (int)(mMediaPlayer.getPosition() * getDuration());
        } else {
            return 0;
        }
    }

    /**
     * Only stores the size; it takes effect on the next play or updateVideoSurfaces.
     */
    public void setCustomWindowSize(int w, int h) {
        customWidth = w;
        customHeight = h;
    }

    /**
     * Returns early while the decor view has a zero dimension, as before layout. Otherwise a
     * non-zero custom size wins over the window size: a 1920x1080 window with a custom 1280x720
     * leaves the vout at 1280x720.
     */
    public void updateVideoSurfaces() {

        int sw = mContext.getWindow().getDecorView().getWidth();
        int sh = mContext.getWindow().getDecorView().getHeight();

        if (sw * sh == 0)
            return;

        Log.d(TAG, "sw = " + sw + " sh=" + sh);
        try {
            if (vlcVout != null) {
                vlcVout.setWindowSize(sw, sh);

                if(customWidth != null && customHeight != null && customWidth != 0 && customHeight!=0) {
                    vlcVout.setWindowSize(this.customWidth, this.customHeight);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }

    }

    /**
     * ASPECT_AUTO forces 16:9 and ASPECT_ORIGINAL clears the ratio. Scale 0 fits the video to the
     * surface. Other values are ignored, and the measured size is only logged.
     */
    public void setVideoAspect(String newAspect) {

        if (mContext != null &&
                mMediaPlayer != null &&
                mLibVlc != null &&
                vlcVout != null)
        {

            int width = mContext.getWindow().getDecorView().getWidth();
            int height = mContext.getWindow().getDecorView().getHeight();

            Log.d(TAG, "aspect: width = " + width + "; h = " + height);
            switch (newAspect) {
                case MainActivity.ASPECT_AUTO:
                    mMediaPlayer.setAspectRatio("16:9");
                    mMediaPlayer.setScale(0);
                    break;
                case MainActivity.ASPECT_ORIGINAL:
                    mMediaPlayer.setAspectRatio(null);
                    mMediaPlayer.setScale(0);
                    break;
            }
        }
    }

    /**
     * Null until prepareAudioTracks runs with a player; getAudioTracks returns it as is.
     */
    private ArrayList<AudioLanguage> mediaTracks;

    /**
     * Keeps only ids above 0, so libVLC's disable entry with id -1 is dropped. Labels count the
     * kept tracks from 1: ids -1, 3 and 5 give label 1 for id 3 and label 2 for id 5.
     */
    public void prepareAudioTracks() {
        if(mMediaPlayer==null) return;

        mediaTracks = new ArrayList<AudioLanguage>();
        MediaPlayer.TrackDescription[] audioTracks = mMediaPlayer.getAudioTracks();
        if(audioTracks!=null) {
            int trackNumber = 1;
            for (int i = 0; i < audioTracks.length; i++) {

                if(audioTracks[i].id>0) {
                    AudioLanguage lang = new AudioLanguage();
                    lang.id = Integer.toString(audioTracks[i].id);
                    lang.name = "Дорожка "+trackNumber;

                    mediaTracks.add(lang);
                    Log.d(TAG, "Detected mediaTrack "+lang.id+"; "+lang.name);

                    trackNumber++;
                }

            }
        }
    }

    public ArrayList<AudioLanguage> getAudioTracks() {

        return mediaTracks;
    }

    /**
     * A non-numeric pid throws NumberFormatException.
     */
    public void setAudioPid(String pid) {
        if(mMediaPlayer!=null) {
            mMediaPlayer.setAudioTrack(Integer.parseInt(pid));
        }
    }

    @Override
    public String getId() {
        return "vlcPlayer";
    }
}
