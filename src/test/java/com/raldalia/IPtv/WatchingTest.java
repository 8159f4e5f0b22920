/*
 * Drives ActivityMain under Robolectric with remote-control key presses, broadcasts and simulated
 * time, then checks which stream the player holds, what text is on screen and which toast came
 * last. Each test gets its activity from start() of AppTestBase. The helpers key and later run the
 * paused main looper, so posted tasks and delayed timeouts fire in order without real waiting.
 * Static state in kSettings outlives a test, so it is reset before each test, and the tests then
 * expect the news stream right after start().
 */
package com.raldalia.IPtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WatchingTest extends AppTestBase {

	/**
	 * The streams of the first three channels: news is the starting channel, sport is one up from
	 * it, and movies is reached by typing 3.
	 */
	private static final String NEWS = "http://iptv.example:40666/live/news24.ts", SPORT = "http://iptv.example:40666/live/sport1.ts",
			MOVIES = "http://iptv.example:40666/live/movies.ts";

	@Before
	public void firstChannel() {
		// lastCmd is static and would otherwise carry over from the previous test.
		kSettings.lastCmd = 0;
	}

	/**
	 * Sends a whole press, down then up, as a remote does, then runs every main-looper task that
	 * is due now; tasks posted with a delay still wait for later().
	 */
	static void key(ActivityMain a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the paused looper's clock forward by d and runs each task whose delay falls within it;
	 * the timeouts of number entry, the recent list and idle shutdown are reached this way.
	 */
	static void later(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/**
	 * Resolves a string resource, so the assertions follow the app's own text.
	 */
	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void zappingAndNumberEntry() {
		ActivityMain a = start();
		key(a, KeyEvent.KEYCODE_BACK); // the menu goes
		key(a, KeyEvent.KEYCODE_CHANNEL_UP);
		assertTrue(isPlaying(a, SPORT));
		// DPAD_DOWN also steps one channel down, from sport back to news.
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(isPlaying(a, NEWS));
		key(a, KeyEvent.KEYCODE_CHANNEL_DOWN); // wraps to the last channel, Home TV
		// getCurrent is zero-based, so 6 is the seventh of the seven channels.
		assertEquals(6, TheChannelList.channels.getCurrent());

		a = start();
		key(a, KeyEvent.KEYCODE_BACK);
		key(a, KeyEvent.KEYCODE_3);
		// The typed digit is shown at once, before any channel changes.
		assertTrue(texts(a.findViewById(R.id.mainFrame)).contains("3"));
		// Entry is taken after a pause. Typing 3 gives Movies HD, the third channel, so numbers
		// count from one.
		later(Duration.ofSeconds(3));
		assertTrue(isPlaying(a, MOVIES));
		assertTrue(texts(a.findViewById(R.id.mainFrame)).contains("Movies HD"));

		// There is no ninth channel, so after the pause only a toast appears and the movies stream
		// keeps playing.
		key(a, KeyEvent.KEYCODE_9);
		later(Duration.ofSeconds(3));
		assertEquals(string(R.string.toast_no_such_channel), ShadowToast.getTextOfLatestToast());
		assertTrue(isPlaying(a, MOVIES));
	}

	@Test
	public void theRecentListGoesBackToTheChannelBefore() {
		ActivityMain a = start();
		key(a, KeyEvent.KEYCODE_BACK);
		key(a, KeyEvent.KEYCODE_CHANNEL_UP);
		// The recent list opens on the channel before, news, and picks it by itself after the
		// pause, then closes.
		key(a, KeyEvent.KEYCODE_LAST_CHANNEL);
		assertTrue(texts(a.findViewById(R.id.recentList)).contains("News 24"));
		later(Duration.ofSeconds(3));
		assertTrue(isPlaying(a, NEWS));
		assertNull(a.findViewById(R.id.recentList));

		// A second press opens the list again; closing it with BACK switches nothing, so news
		// still plays.
		key(a, KeyEvent.KEYCODE_LAST_CHANNEL);
		key(a, KeyEvent.KEYCODE_BACK); // closes the list without a pick
		assertNull(a.findViewById(R.id.recentList));
		later(Duration.ofSeconds(3));
		assertTrue(isPlaying(a, NEWS));
	}

	@Test
	public void watchLaterSwitchesWhenTheNextShowStarts() {
		ActivityMain a = start();
		menuItem(a, "Movies HD").requestFocus();
		key(a, KeyEvent.KEYCODE_W);
		// Index 2 is the movies channel, and its next show starts with "HH:MM".
		String next = TheChannelList.channels.getShowsLater()[2];
		assertEquals("At " + next.substring(0, 5) + " will switch to Movies HD", ShadowToast.getTextOfLatestToast());
		Calendar c = Calendar.getInstance();
		int h = Integer.parseInt(next.substring(0, 2)), m = Integer.parseInt(next.substring(3, 5));
		// Seconds until the next show starts. For example, a show at 21:30 with the clock at
		// 21:28:15 gives (1290 - 1288) * 60 - 15 = 105.
		long seconds = (h * 60 + m - c.get(Calendar.HOUR_OF_DAY) * 60 - c.get(Calendar.MINUTE)) * 60L - c.get(Calendar.SECOND);
		if (seconds < 0) seconds += 24 * 60 * 60; // after midnight
		// With more than two seconds left, it checks that news still plays two seconds before the
		// switch.
		if (seconds > 2) {
			later(Duration.ofSeconds(seconds - 2));
			assertTrue(isPlaying(a, NEWS));
		}
		// Either way the clock now stands at least one second past the start of the show.
		later(Duration.ofSeconds(3));
		assertTrue(isPlaying(a, MOVIES));
	}

	@Test
	public void watchLaterOfAShowAfterMidnightWaitsForIt() {
		saved("00000000000001", "Бургас");
		ActivityMain a = start();
		menuItem(a, "Sea TV").requestFocus(); // one show a day, from midnight
		key(a, KeyEvent.KEYCODE_W);
		assertEquals("At 00:00 will switch to Sea TV", ShadowToast.getTextOfLatestToast());
		later(Duration.ofSeconds(3));
		// The switch waits for midnight, so news plays on.
		assertTrue(isPlaying(a, NEWS));
	}

	@Test
	public void idleShutdownAndResume() {
		ActivityMain a = start();
		// The value is in milliseconds: one minute. It is set after start(), before the BACK
		// press.
		kSettings.doIdleShutdownTime = 60000;
		key(a, KeyEvent.KEYCODE_BACK);
		// One second short of the limit the channel still plays. Two seconds later it is past the
		// limit, and the player has switched to chanstop_url and shows both idle messages.
		later(Duration.ofSeconds(59));
		assertTrue(isPlaying(a, NEWS));
		later(Duration.ofSeconds(2));
		assertTrue(isPlaying(a, kSettings.chanstop_url));
		assertTrue(texts(a.findViewById(R.id.mainFrame)).contains(string(R.string.idle_chan_message_1)));
		assertTrue(texts(a.findViewById(R.id.mainFrame)).contains(string(R.string.idle_chan_message_2)));
		later(Duration.ofSeconds(10)); // the message stays
		assertTrue(texts(a.findViewById(R.id.mainFrame)).contains(string(R.string.idle_chan_message_1)));
		key(a, KeyEvent.KEYCODE_5);
		assertTrue(isPlaying(a, NEWS));
		assertNull(a.findViewById(R.id.numbers_text)); // the key only woke it up
	}

	@Test
	public void hdmiOutStopsTheChannelAndHdmiInResumesIt() {
		ActivityMain a = start();
		// The HDMI_PLUGGED broadcast carries its state as a boolean extra; false releases the
		// player, leaving a.player null.
		a.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", false));
		later(Duration.ofSeconds(2));
		assertNull(a.player);
		a.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
		later(Duration.ofSeconds(2));
		assertTrue(isPlaying(a, NEWS));
	}

	@Test
	public void thePlayerTellsTheServiceAndReportsErrors() {
		// This is written to storage before start(), so the new activity reads it when it is
		// created.
		kSettings.doDisplayDebug = true;
		kSettings.writeSettings(RuntimeEnvironment.getApplication());
		ActivityMain a = start();
		String toldStreamer = null;
		// Any broadcast whose command extra is MSG_TVAPP_GOT_STREAMER must carry the stream's host
		// as its streamer extra; the last such broadcast wins.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (i.getByteExtra("command", (byte) 0) == Serv1.MSG_TVAPP_GOT_STREAMER) toldStreamer = i.getStringExtra("streamer");
		assertEquals("iptv.example", toldStreamer);
		// Simulates MediaPlayer error what = 1 (MEDIA_ERROR_UNKNOWN) with extra = -1004
		// (MEDIA_ERROR_IO); both the toast and the debug line must report it.
		shadowOf(a.player).invokeErrorListener(1, -1004);
		assertEquals(string(R.string.err_streamer), ShadowToast.getTextOfLatestToast());
		TextView debug = (TextView) a.findViewById(R.id.textView1);
		assertEquals(View.VISIBLE, debug.getVisibility());
		assertTrue(debug.getText().toString().contains("player error 1/-1004"));
		controller.destroy();
		// Destroying the activity must leave MSG_TVAPP_STOPPED as the most recent broadcast.
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals(Serv1.MSG_TVAPP_STOPPED, last.getByteExtra("command", (byte) 0));
	}
}
