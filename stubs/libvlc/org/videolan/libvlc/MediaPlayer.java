/*
 * Stand-in for libVLC's MediaPlayer, which can't run on the JVM: it decodes and draws nothing.
 * It keeps what the calls set (media, views, window size, aspect, scale, audio track, position)
 * and raises on the main thread the events those calls cause in a player: MediaChanged on
 * setMedia, Playing and Vout on play, TimeChanged with the time played every 250 ms while
 * playing, Paused, Stopped; nothing after release.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

public class MediaPlayer {

    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int Vout = 0x112;

        public final int type;
        private final long timeChanged;

        public Event(int type, long timeChanged) {
            this.type = type;
            this.timeChanged = timeChanged;
        }

        public long getTimeChanged() {
            return timeChanged;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public int id;
    }

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private boolean playing = false;
    private boolean released = false;
    private long playedBefore = 0;
    private long playingSince = 0;
    private float position = 0;
    private String aspectRatio = null;
    private float scale = 0;
    private int audioTrack = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            raise(Event.TimeChanged, getTime());
            mainThread.postDelayed(this, 250);
        }
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
        playedBefore = 0;
        raise(Event.MediaChanged, 0);
    }

    public void play() {
        if (playing || media == null)
            return;
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        raise(Event.Playing, 0);
        raise(Event.Vout, 0);
        mainThread.postDelayed(tick, 250);
    }

    public void pause() {
        if (!playing)
            return;
        playedBefore = getTime();
        playing = false;
        mainThread.removeCallbacks(tick);
        raise(Event.Paused, 0);
    }

    public void stop() {
        playing = false;
        playedBefore = 0;
        mainThread.removeCallbacks(tick);
        raise(Event.Stopped, 0);
    }

    public boolean isPlaying() {
        return playing;
    }

    /** The time played, in milliseconds. */
    public long getTime() {
        return playedBefore + (playing ? SystemClock.uptimeMillis() - playingSince : 0);
    }

    /** Nothing is decoded, so the length is not known. */
    public long getLength() {
        return 0;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public float getPosition() {
        return position;
    }

    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    /** Nothing is decoded, so no track is known. */
    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public boolean setAudioTrack(int index) {
        audioTrack = index;
        return true;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public void release() {
        playing = false;
        released = true;
        mainThread.removeCallbacks(tick);
    }

    private void raise(final int type, final long time) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (!released && listener != null)
                    listener.onEvent(new Event(type, time));
            }
        });
    }

    /** The video output: it keeps the view, its layout listener and the window size. */
    private static class Vout implements IVLCVout {
        SurfaceView view;
        OnNewVideoLayoutListener layoutListener;
        int width, height;

        public void setVideoView(SurfaceView videoSurfaceView) {
            view = videoSurfaceView;
        }

        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            layoutListener = onNewVideoLayoutListener;
        }

        public void detachViews() {
            view = null;
            layoutListener = null;
        }

        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
