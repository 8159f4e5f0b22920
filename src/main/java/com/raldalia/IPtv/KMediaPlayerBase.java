/*
 * Wraps an android MediaPlayer for subclasses that choose what to play and how to react to its
 * callbacks. doPrepare releases any current player, builds a new one on the stored context and
 * optional surface, registers this object for every listener and starts an asynchronous prepare.
 * The subclass's onPrepared then decides when playback starts. status holds the coarse lifecycle
 * as one of the KMP_STATUS_ constants. Setup and playback failures reach the KMediaPlayerEvents
 * listener as text.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;

public abstract class KMediaPlayerBase implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener,
MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener  {
    protected SurfaceHolder sh;
    /**
     * Null when nothing is loaded; each doPrepare replaces it with a new instance.
     */
    protected MediaPlayer mp;
    protected Context context;
    /**
     * The last URL handed to doPrepare; subclasses derive follow-up sources from it.
     */
    protected String source;
    /**
     * Public and writable by anyone; this class sets only PREPARING, and subclasses set the other
     * values.
     */
    public int status = KMP_STATUS_NONE;
    public final static int KMP_STATUS_NONE = 0;
    public final static int KMP_STATUS_PLAYING = 1;
    public final static int KMP_STATUS_STOPPED = 2;
    public final static int KMP_STATUS_PREPARING = 3;
    private KMediaPlayerEvents events;
    public static final String KMPTAG = "KMediaPlayer";

    public interface KMediaPlayerEvents{
        public void onKMediaPlayerComplete();
        public void onKMediaPlayerProgressControl(int t);
        public void onKMediaPlayerEnableSeekControls(int duration);
        public void onKMediaPlayerError(String err);
    }

    /**
     * initEvents must be non-null, because both error paths call it without a check.
     */
    KMediaPlayerBase(Context c, SurfaceHolder s, KMediaPlayerEvents initEvents) {
        context = c;
        sh = s;
        events = initEvents;
    }


    protected void doPrepare(String src){
        this.source = src;
        // Releases the previous player before a new one takes the surface.
        doStop();
        try{
            mp = new MediaPlayer();

            mp.setDataSource(context, Uri.parse(src));
            // With no holder, the player runs without any video output.
            if(sh!=null) mp.setDisplay(sh);
            mp.setScreenOnWhilePlaying(true);
            mp.setOnPreparedListener(this);
            mp.setOnInfoListener(this);
            mp.setOnErrorListener(this);
            mp.setOnVideoSizeChangedListener(this);
            mp.setOnBufferingUpdateListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnSeekCompleteListener(this);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // onPrepared follows once the asynchronous prepare is done.
            status = KMP_STATUS_PREPARING;
            mp.prepareAsync();
        }
        catch(Exception e){
            e.printStackTrace();
            events.onKMediaPlayerError("Error on Prepare : "+e.getCause());
        }
    }

    /**
     * Only stops a player that is playing; release works in any state. Nulling mp makes repeated
     * calls harmless. status is left untouched.
     */
    protected void doStop() {
        if(mp!=null){
            if(mp.isPlaying()){
                mp.stop();
            }
            mp.release();
            mp = null;
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING: {
                Log.i(KMPTAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING, extra = " + extra + " p=" + mp.getCurrentPosition() + "/" + mp.getDuration());
                break;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                Log.i(KMPTAG, "MEDIA_INFO_BUFFERING_START");
                break;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                Log.i(KMPTAG, "MEDIA_INFO_BUFFERING_END");
                break;
            }
            case 703: { // MEDIA_INFO_NETWORK_BANDWIDTH, hidden in the SDK
                Log.i(KMPTAG, "MEDIA_INFO_NETWORK_BANDWIDTH ? " + extra);
                break;
            }
            default: {

                Log.i(KMPTAG, "Info: " + what + " xtra: " + extra);
            }
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        events.onKMediaPlayerError(""+what+" : "+extra);
        return false;
    }


    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    /**
     * Subclasses define how sources are chosen and how the seek controls behave; times are in
     * milliseconds.
     */
    public abstract void setSource(String url);

    public abstract void setDisplay(SurfaceHolder s);

    public abstract int getStatus();

    public abstract void doPlay();

    public abstract boolean isSeekable();

    public abstract void seekTo(int ms);

    public abstract void rewind(int ms);

    public abstract void fastfwd(int ms);
}
