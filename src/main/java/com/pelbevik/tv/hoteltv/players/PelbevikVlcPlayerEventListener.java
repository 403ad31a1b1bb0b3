/*
 * Turns libVLC MediaPlayer events into the inherited send calls and guards playback with three
 * java.util.Timer timeouts. MediaChanged starts a 10 s loading timer that calls sendPlayerError
 * unless processAfterPlayActions cancels it first. Each TimeChanged tick is compared with the
 * previous one to detect frozen video, and re-arms a 2 s timer that resends the last time. Loading
 * and freeze tasks hop to the UI thread through mContext.
 */
package com.pelbevik.tv.hoteltv.players;

import com.pelbevik.tv.hoteltv.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.MediaPlayer;

class PelbevikVlcPlayerEventListener extends PelbevikEventListener implements MediaPlayer.EventListener   {

    /**
     * Null before setPelbevikPlayer and after release; the track and aspect steps check it.
     */
    private PelbevikVlcPlayer mPlayer;
    /**
     * A new Timer is created for each schedule, because a cancelled Timer cannot schedule again.
     */
    private Timer loadingTimeout;
    private Timer aspectTimeout;
    private Timer freezeTimeout;

    /**
     * 0 means there is no usable previous tick, so freeze checks and the freeze timer wait for the
     * next tick.
     */
    private long oldChangedTime = 0;
    private boolean videoFreezed = false;


    public void setPelbevikPlayer(PelbevikVlcPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    /**
     * The player reference is cleared first, so a track or aspect task that is still pending sees
     * null and skips.
     */
    public void release() {
        setPelbevikPlayer(null);
        resetLoadingTimer();
        resetAspectTimer();
        resetFreezeTimer();
    }

    public void resetLoadingTimer() {
        if(loadingTimeout!=null) {
            loadingTimeout.cancel();
        }
        loadingTimeout = null;
    }

    public void resetAspectTimer() {
        if(aspectTimeout!=null) {
            aspectTimeout.cancel();
        }
        aspectTimeout = null;
    }

    public void resetFreezeTimer() {
        if(freezeTimeout!=null) {
            makeLog("Clear freeze timeout");
            freezeTimeout.cancel();
        }
        freezeTimeout = null;
    }

    /**
     * Sends playing-begin and cancels the loading timeout. Then, on the UI thread, it reads the
     * audio tracks and reapplies MainActivity.currentAspect 500 ms later. Cancelling the aspect
     * timer first leaves one pending change when calls repeat.
     */
    private void processAfterPlayActions() {
        sendPlayingBegin();
        resetLoadingTimer();

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null)
                    return;
                mPlayer.prepareAudioTracks();
                sendTracksChanged();

                resetAspectTimer();

                aspectTimeout = new Timer();
                aspectTimeout.schedule(new TimerTask() {
                                           @Override
                                           public void run() {
                                               // The player may have been released during the wait,
                                               // so it is checked again here.
                                               try {
                                                   if (mPlayer != null) {
                                                       mPlayer.setVideoAspect(MainActivity.currentAspect);
                                                   }
                                               } catch (Exception e) {
                                                   e.printStackTrace();
                                               }
                                           }
                                       },
                        500
                );

            }
        });


    }

    /**
     * The outer try stops any exception from leaving this libVLC callback.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {

        try {

            switch (event.type) {

                case MediaPlayer.Event.TimeChanged:

                    sendTimeChanged(event.getTimeChanged());

                    // Playback resumes when time moves from an earlier non-zero tick while
                    // buffering or after a freeze. For example, 5000 followed by 5250 while
                    // buffering resumes playback; 5000 again keeps waiting.
                    if((bufferingInProgress || videoFreezed)
                            && oldChangedTime!=0
                            && oldChangedTime != event.getTimeChanged()
                            ) {

                        videoFreezed = false;
                        processAfterPlayActions();
                    }

                    // The same non-zero time on two ticks counts as a freeze. Because the check
                    // above runs first, recovery comes with the first tick whose time has moved.
                    if(event.getTimeChanged() != 0 && oldChangedTime == event.getTimeChanged()) {
                        videoFreezed = true;
                        makeLog("Pelbevik detected video freezing: event.getTimeChanged() = "+event.getTimeChanged()+"; oldChangedTime = "+oldChangedTime);

                        if(!bufferingInProgress) {
                            sendBufferingBegin();
                        }
                    }
                    resetFreezeTimer();

                    // If no tick arrives within 2000 ms, the time is sent again; the field is read
                    // when the task runs.
                    if(oldChangedTime!=0) {
                        makeLog("Schedule freeze timeout in 2 sec");

                        freezeTimeout  = new Timer();

                        freezeTimeout.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // убираем это в UI thread
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            sendTimeChanged(oldChangedTime);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }, 2000);
                    }

                    // Stored last, so the checks above compare against the previous tick.
                    oldChangedTime = event.getTimeChanged();

                    break;

                case MediaPlayer.Event.Vout:
                    processAfterPlayActions();
                    break;

                // bufferingInProgress from the base class stops repeated Buffering events from
                // calling sendBufferingBegin again.
                case MediaPlayer.Event.Buffering:

                    if(!bufferingInProgress) {
                        sendBufferingBegin();
                    }
                    break;

                case MediaPlayer.Event.EndReached:
                    sendEndOfVideo();
                    break;

                case MediaPlayer.Event.MediaChanged:

                    // Бросаем ошибку в том случае если за отведенное время видео не началось
                    resetLoadingTimer();

                    // Cancelling the earlier timer leaves one 10000 ms window pending; Vout,
                    // recovery, EncounteredError or release cancel it.
                    loadingTimeout = new Timer();
                    loadingTimeout.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            // убираем это в UI thread
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        sendPlayerError("Timeout error: video was not loaded in 10 sec.");
                                    } catch (Exception e) { e.printStackTrace(); }
                                }
                            });

                        }
                    }, 10000);


                    break;

                // Cancels the loading and freeze timers so no timeout error or resent time follows
                // this error.
                case MediaPlayer.Event.EncounteredError:
                    sendPlayerError("Vlc error");
                    resetLoadingTimer();
                    resetFreezeTimer();
                    break;

                // These four types are no-ops, which also keeps them out of the default branch's
                // log.
                case MediaPlayer.Event.Playing:
                    break;

                case MediaPlayer.Event.Paused:
                    break;

                case MediaPlayer.Event.Stopped:
                    break;

                case MediaPlayer.Event.PositionChanged:
                    break;

                default:
                    makeLog("Vlc event catched: "+event.type);
                    break;
            }

        } catch (Exception e) { e.printStackTrace(); }

    }
}
