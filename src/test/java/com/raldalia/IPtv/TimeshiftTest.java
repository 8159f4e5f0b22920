/*
 * Checks timeshift on the live Sport 1 stream. A rewind step or a pause replaces the stream with
 * an archive URL that names today's date and a time of day, and fast forward returns to live.
 * ARCHIVE matches that URL, and shiftOf turns its time into seconds behind the clock, so the tests
 * never fix the time. One test also checks the guide's text size on an xhdpi screen.
 */
package com.raldalia.IPtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

public class TimeshiftTest extends AppTestBase {

	private static final String LIVE = "http://iptv.example:40666/live/sport1.ts";
	/**
	 * Groups 1 to 4 are the date, hour, minute and second. Group 6 is the start byte, present only
	 * when the optional group 5 matches.
	 */
	private static final Pattern ARCHIVE = Pattern.compile(
			"http://iptv\\.example:40666/timeshift\\?chan=sport1&date=(\\d{8})&hr=(\\d+)&min=(\\d+)&sec=(\\d+)&clientid=&clientpass=(&start_byte=(\\d+))?");

	/** Sport 1 playing with its timeshift controls, the menu gone. */
	private ActivityMain sport() {
		ActivityMain a = start();
		// Back closes the menu, leaving the channel playing.
		WatchingTest.key(a, KeyEvent.KEYCODE_BACK);
		return a;
	}

	/** Seconds from the archive time of the URL playing to now. */
	private static long shiftOf(Matcher m) {
		Calendar c = Calendar.getInstance();
		// The archive date must be today's.
		assertEquals(DateFormat.format("yyyyMMdd", c.getTime()).toString(), m.group(1));
		long asked = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4));
		long now = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
		// Adding a day before the modulo keeps the result from going negative. For example, (10 -
		// 86390 + 86400) % 86400 = 20.
		return (now - asked + 24 * 3600) % (24 * 3600);
	}

	private static Matcher archive(ActivityMain a) {
		Matcher m = ARCHIVE.matcher(a.playingUrl);
		assertTrue(a.playingUrl, m.matches());
		return m;
	}

	@Test
	public void rewindOneStepPlaysTheArchiveAndForwardGoesLive() {
		ActivityMain a = sport();
		WatchingTest.key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		// The URL is read 700 ms after the key.
		WatchingTest.later(Duration.ofMillis(700));
		long shift = shiftOf(archive(a));
		// One rewind step is 60 to 62 seconds behind now, which allows for the clock moving during
		// the test.
		assertTrue("shift " + shift, shift >= 60 && shift <= 62);
		assertTrue(isPlaying(a, a.playingUrl));

		WatchingTest.key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		WatchingTest.later(Duration.ofMillis(700));
		// Fast forward from the archive must return to the live URL.
		assertTrue(isPlaying(a, LIVE));
	}

	/** The text boxes of the guide under v. */
	private static List<TextView> boxes(View v, boolean inGuide) {
		List<TextView> res = new ArrayList<TextView>();
		if (inGuide && v instanceof TextView) res.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) res.addAll(boxes(((ViewGroup) v).getChildAt(i), inGuide || v instanceof TEPGView));
		return res;
	}

	@Test
	@Config(qualifiers = "+xhdpi") // two pixels a dp
	public void theGuideShowsItsTextAtTheSizeOfItsDimension() {
		ActivityMain a = sport();
		waitFor(() -> !boxes(a.findViewById(R.id.mainFrame), false).isEmpty());
		// getDimension already scales dp to pixels, so sizes compare in pixels within half a
		// pixel.
		float size = a.getResources().getDimension(R.dimen.iptv_medium_text_size);
		for (TextView box : boxes(a.findViewById(R.id.mainFrame), false)) assertEquals(size, box.getTextSize(), 0.5f);
	}

	@Test
	public void pauseThenResumeGoesOnFromTheByteReached() {
		ActivityMain a = sport();
		long heads = served("HEAD /timeshift");
		WatchingTest.key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(a.player).getState());
		// Resuming waits for a HEAD request on the timeshift path made after the pause.
		waitFor(() -> served("HEAD /timeshift") > heads);
		settle();
		WatchingTest.key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		WatchingTest.later(Duration.ofMillis(700));
		Matcher m = archive(a);
		// Resuming plays the archive at most two seconds behind now.
		assertTrue(shiftOf(m) <= 2);
		// start_byte is the minutes and seconds of the archive time times 188000, with the hour
		// left out. For example, 2 min 5 s gives 125 × 188000 = 23500000.
		long expected = (Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4))) * 188000L;
		assertEquals("" + expected, m.group(6));
		assertTrue(isPlaying(a, a.playingUrl));
	}
}
