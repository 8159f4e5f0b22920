/*
 * Tests the recordings screen that the O key opens. It shows a channel list, then the shows of the
 * picked channel, then playback with controls that pause, jump thirty seconds either way and
 * resume. A prompt offers to go on from where a recording was left. listWith and pick find list
 * rows by their exact text anywhere under a view, and the radio tests use them too. Back from
 * playback returns to the live channel and hides the controls.
 */
package com.raldalia.IPtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class RecordingsTest extends AppTestBase {

	private static final String MORNING = "http://iptv.example:40666/rec/news24/morning.ts";

	/** The list view under v that shows item. */
	static ListView listWith(View v, String item) {
		// A ListView matches only if its adapter is set and some row equals item exactly.
		// Otherwise the search goes depth first through the children and returns the first match,
		// or null.
		if (v instanceof ListView && ((ListView) v).getAdapter() != null)
			for (int i = 0; i < ((ListView) v).getAdapter().getCount(); i++)
				if (item.equals(((ListView) v).getAdapter().getItem(i))) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = listWith(((ViewGroup) v).getChildAt(i), item);
				if (l != null) return l;
			}
		return null;
	}

	static void pick(ActivityMain a, String item) {
		// The list is looked up again after the wait, because the wait does not keep what it
		// found.
		waitFor(() -> listWith(a.findViewById(R.id.mainFrame), item) != null);
		ListView l = listWith(a.findViewById(R.id.mainFrame), item);
		// Every row equal to item is clicked, so duplicate rows each get a click.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (item.equals(l.getAdapter().getItem(i))) l.performItemClick(null, i, i);
		idle();
	}

	/** Opens the recordings from the menu and plays the morning news of today. */
	private static void playMorningNews(ActivityMain a) {
		// Enter is sent only when the menu shows nothing, before the O key.
		if (menu(a).isEmpty()) WatchingTest.key(a, KeyEvent.KEYCODE_ENTER);
		WatchingTest.key(a, KeyEvent.KEYCODE_O);
		pick(a, "News 24");
		pick(a, "06:00 Morning News");
	}

	@Test
	public void listPickAndPlay() {
		ActivityMain a = start();
		WatchingTest.key(a, KeyEvent.KEYCODE_O);
		waitFor(() -> listWith(a.findViewById(R.id.mainFrame), "Movies HD") != null);
		assertNotNull(listWith(a.findViewById(R.id.mainFrame), "")); // a channel no longer broadcast has no name
		pick(a, "News 24");
		pick(a, "06:00 Morning News");
		// The morning show of News 24 must be the URL now playing.
		assertTrue(isPlaying(a, MORNING));
		assertEquals(View.VISIBLE, a.findViewById(R.id.playback_controls_layout).getVisibility());
		assertTrue(texts(a.findViewById(R.id.mainFrame)).contains("Morning News"));
		// The info text gives the start time and the length in minutes.
		assertTrue(texts(a.findViewById(R.id.mainFrame)).contains("Recording from 06:00, length 180 min"));
		WatchingTest.key(a, KeyEvent.KEYCODE_BACK);
		// Back returns to the live Sport 1 stream.
		assertTrue(isPlaying(a, "http://iptv.example:40666/live/sport1.ts"));
		assertEquals(View.GONE, a.findViewById(R.id.playback_controls_layout).getVisibility());
	}

	@Test
	public void aShowListThatFailsSaysSoAndBackGoesToTheChannels() {
		ActivityMain a = start();
		WatchingTest.key(a, KeyEvent.KEYCODE_O);
		pick(a, ""); // the server knows no channel without a number
		// The failed show list appears as a single row holding the error text. Picking it leaves
		// the live channel playing.
		pick(a, a.getString(R.string.err_records_http));
		assertTrue(isPlaying(a, "http://iptv.example:40666/live/sport1.ts"));
		WatchingTest.key(a, KeyEvent.KEYCODE_BACK);
		assertNotNull(listWith(a.findViewById(R.id.mainFrame), "Movies HD"));
	}

	@Test
	public void pauseAndSeek() {
		ActivityMain a = start();
		playMorningNews(a);
		waitFor(() -> shadowOf(a.player).getState() == ShadowMediaPlayer.State.STARTED);
		a.findViewById(R.id.pause_img_btn).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(a.player).getState());
		// The position at the pause. Fast forward and rewind each move it by 30000 ms.
		int paused = a.player.getCurrentPosition();
		a.findViewById(R.id.ffwd_img_btn).performClick();
		idle();
		assertEquals(paused + 30000, a.player.getCurrentPosition());
		assertEquals(paused + 30000, ((SeekBar) a.findViewById(R.id.seekBar1)).getProgress());
		// The text is position over length as H:MM:SS. 0:00:30 here means the pause came at
		// position zero in a one-minute recording.
		assertEquals("0:00:30 / 0:01:00", ((TextView) a.findViewById(R.id.timeTextView)).getText().toString());
		a.findViewById(R.id.rwnd_img_btn).performClick();
		idle();
		// Rewind takes back the same 30000 ms.
		assertEquals(paused, a.player.getCurrentPosition());
		// The same button starts playback again.
		a.findViewById(R.id.pause_img_btn).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.player).getState());
	}

	@Test
	public void aRecordingResumesFromWhereItWasLeft() {
		ActivityMain a = start();
		playMorningNews(a);
		waitFor(() -> shadowOf(a.player).getState() == ShadowMediaPlayer.State.STARTED);
		// Twenty seconds of play before leaving, so a resume must come back near 20000 ms.
		WatchingTest.later(Duration.ofSeconds(20));
		WatchingTest.key(a, KeyEvent.KEYCODE_BACK);
		playMorningNews(a);
		FavouritesTest.answer(DialogInterface.BUTTON_POSITIVE); // from last time
		waitFor(() -> shadowOf(a.player).getState() == ShadowMediaPlayer.State.STARTED);
		// The lower bound leaves one second of slack below the twenty seconds played.
		assertTrue(a.player.getCurrentPosition() >= 19000);

		WatchingTest.key(a, KeyEvent.KEYCODE_BACK);
		playMorningNews(a);
		// The resume prompt shows again on the third play.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		FavouritesTest.answer(DialogInterface.BUTTON_NEGATIVE); // from the beginning
		waitFor(() -> shadowOf(a.player).getState() == ShadowMediaPlayer.State.STARTED);
		// Starting from the beginning puts the position under one second.
		assertTrue(a.player.getCurrentPosition() < 1000);
	}
}
