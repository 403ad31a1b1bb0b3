package com.pelbevik.tv.hoteltv.players;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

/**
 * Maps ExoPlayer's state changes to the base listener's send* callbacks.
 */
class PelbevikExoPlayerEventListener extends PelbevikEventListener implements Player.Listener {

    /** The current tracks, for callers on other threads than the player's (the page's JavaBridge). */
    volatile Tracks tracks = Tracks.EMPTY;

    @Override
    public void onPlaybackStateChanged(int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                if (!bufferingInProgress)
                    sendBufferingBegin();
                break;
            case Player.STATE_READY:
                sendPlayingBegin();
                break;
            case Player.STATE_ENDED:
                sendEndOfVideo();
                break;
        }
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        this.tracks = tracks;
        sendTracksChanged();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        sendPlayerError(error.getErrorCodeName() + ": " + error.getMessage());
    }
}
