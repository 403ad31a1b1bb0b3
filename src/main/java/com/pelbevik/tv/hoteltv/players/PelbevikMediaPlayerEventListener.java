/*
 * A single object serves all four MediaPlayer callbacks of one player instance, so the buffering
 * flag it inherits covers that player's whole life.
 */
package com.pelbevik.tv.hoteltv.players;

import android.media.MediaPlayer;

/**
 * Maps android.media.MediaPlayer's callbacks to the base listener's send* callbacks; playback
 * starts once the stream is prepared.
 */
class PelbevikMediaPlayerEventListener extends PelbevikEventListener implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        sendPlayingBegin();
        // Tracks are reported after start, once the prepared stream's track list can be read.
        sendTracksChanged();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && !bufferingInProgress)
            sendBufferingBegin();
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
            sendPlayingBegin();
        // false leaves any further handling of the info event to the framework.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        sendEndOfVideo();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        sendPlayerError("MediaPlayer error " + what + ", " + extra);
        // true marks the error as handled, so MediaPlayer does not go on to call onCompletion.
        return true;
    }
}
