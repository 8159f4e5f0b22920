/*
 * Plays hourly recordings that are named by hour of day. doPlay picks the file for the current GMT
 * hour and prepares it, and onPrepared starts it. Each completion advances hour_now modulo 24 and
 * prepares the next file in the same folder. Seeking is allowed only while status is PLAYING;
 * rewind and fast-forward do nothing.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class KMediaPlayerTimeshift extends KMediaPlayerBase {
	
	/**
	 * -1 until doPlay runs; a completion before that would yield (-1 + 1) % 24 = 0.
	 */
	private int hour_now = -1;

	
	KMediaPlayerTimeshift(Context c, SurfaceHolder s, KMediaPlayerEvents evs) {
		super(c, s, evs);

	}
	


	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start(); 
		status = KMediaPlayerBase.KMP_STATUS_PLAYING;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}


	/**
	 * Also runs after a playback error, since the base onError returns false. A failing hour
	 * therefore moves on to the next hour.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// the file of the next hour, in the same folder
		hour_now = (hour_now + 1) % 24;
		// For example, ".../2122/23.mpg" ending gives hour 0 and then ".../2122/0.mpg". Names are
		// not zero-padded, so hour 5 is "5.mpg".
		this.doPrepare(source.substring(0, source.lastIndexOf('/') + 1) + hour_now + ".mpg");
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {

		
	}
	



	@Override
	public void setSource(String url) {
		source = url;
	}

	@Override
	public void setDisplay(SurfaceHolder s) {
		sh = s;
	}

	@Override
	public int getStatus() {
	
		return 0;
	}

	@Override
	public void doPlay() {
		
		// Hour 0–23 in GMT, whatever the device's time zone is; the locale does not affect the
		// hour.
		hour_now = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).get(Calendar.HOUR_OF_DAY);
		String base_url = "http://203.0.113.10:8808/storage/";
		String folder = "2122/";
		String file = "" + hour_now;
		
		source = base_url+folder+file + ".mpg";
		this.doPrepare(source);
	}

	@Override
	public boolean isSeekable() {
		return status == KMediaPlayerBase.KMP_STATUS_PLAYING;
	}

	@Override
	public void seekTo(int ms) {
		// Seek requests are ignored unless the player is playing.
		if(isSeekable()){
			mp.seekTo(ms);
		}
		
	}

	@Override
	public void rewind(int ms) {
		
	}

	@Override
	public void fastfwd(int ms) {
		
	}

}
