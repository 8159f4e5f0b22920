/*
 * Plays an archive split into hourly files through a MediaPlayer. shiftWith turns a delay in
 * milliseconds into the URL of the file for that hour and the position inside it, and the listener
 * callbacks move playback forward from there. After prepareAsync, onPrepared seeks to that
 * position and onSeekComplete starts playback, so setListeneters must be attached to the player
 * before it is prepared.
 */
package com.raldalia.IPtv;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.Calendar;

public class TTimeShifter implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	
	public String currentUrl;
	private int currentShiftMs;
	private int currentOffsetms;
	private String baseURL;
	
	public void setListeneters(MediaPlayer mp) {
		mp.setOnCompletionListener(this);
		mp.setOnSeekCompleteListener(this);
		mp.setOnPreparedListener(this);
		mp.setOnErrorListener(this);
		}
	
	/**
	 * Formats milliseconds as minutes:seconds for logs; seconds are not zero-padded, so 65000
	 * gives 1:5.
	 */
	private String minutesStr(int ms)
	{
		int mins = ms/60000;
		int seks = (ms % 60000)/1000; 
		return "" + mins + ":" + seks;
	}
	
	public void shiftToNow()
	{
		shiftWith(0);
		}
	/**
	 * Builds the hourly archive file URL and the offset into it
	 * for a point ms milliseconds before now.
	 * @param ms shift back from now, in milliseconds
	 */
	public void shiftWith(int ms)
	{
		currentShiftMs = ms;
		int mins, hour, day, month, year, sec, msec;
		Calendar calendar = Calendar.getInstance();
		// ms/1000 is already integer division, so parts below a second are dropped and the
		// calendar moves back in whole seconds.
		calendar.add(Calendar.SECOND, Math.round(ms/1000)*-1);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH)+1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		mins = calendar.get(Calendar.MINUTE);
		sec = calendar.get(Calendar.SECOND);
		msec = calendar.get(Calendar.MILLISECOND);
		baseURL = "http://203.0.113.10:8808/storage/2123";
		currentUrl = String.format(baseURL + "/%04d%02d%02d-%02d.mpg", year, month, day, hour);
		// The position inside the hour file; for example, 14:25:30.200 gives 25*60000 + 30000 +
		// 200 = 1530200 ms.
		currentOffsetms = sec*1000 + msec + mins*60*1000;
		Log.i("IPtv", "Globex TS url=" + currentUrl + " offset=" + minutesStr(currentOffsetms));

	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i("IPtv", "TS onCompletion()");
		// The next file is loaded only when playback is more than an hour behind; shiftWith reuses
		// the same delay, so the URL and offset are recomputed for now minus that delay.
		if ( currentShiftMs > 3600000 /*one hour*/ )
		{
			shiftWith(currentShiftMs);
			try {
				mp.reset();
				mp.setDataSource(currentUrl);
				mp.prepareAsync();
			} catch (Exception e) {
				Log.e("IPtv", "TS next file: " + e);
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("IPtv", "TS Error: " + what + " xtra: " + extra);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i("IPtv", "TS onPrepared() : duration = " +  mp.getDuration() + " position" + mp.getCurrentPosition());
		mp.seekTo(currentOffsetms);
		}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.i("IPtv", "TS onSeekComplete()");
		mp.start();
		}
	
}
