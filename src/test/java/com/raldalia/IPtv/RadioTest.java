/*
 * Tests the radio screen that the A key opens. A picked station plays and names itself in the
 * footer, Back returns to the live channel, a new activity still lists the station among the
 * recent ones, and a player error shows in the footer.
 */
package com.raldalia.IPtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class RadioTest extends AppTestBase {

	private static final String CLASSIC = "http://radio.example:40666/radio/classic.mp3";

	private static TextView status(ActivityMain a) {
		return (TextView) a.findViewById(R.id.rv_footerText);
	}

	/** Opens the radio from the menu and picks a station. */
	private static void listen(ActivityMain a, String station) {
		// The A key opens the station list, and pick clicks the row whose text matches.
		WatchingTest.key(a, KeyEvent.KEYCODE_A);
		RecordingsTest.pick(a, station);
	}

	@Test
	public void aPickedStationPlaysAndBackResumesTheChannel() {
		ActivityMain a = start();
		listen(a, "Radio Classic");
		assertTrue(isPlaying(a, CLASSIC));
		// isPlaying checks only the URL, so this wait also makes sure the player has started
		// before the footer is read.
		waitFor(() -> shadowOf(a.player).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals("Now listening: Radio Classic", status(a).getText().toString());

		WatchingTest.key(a, KeyEvent.KEYCODE_BACK);
		// Back removes the radio view, so its footer view is no longer found.
		assertNull(a.findViewById(R.id.rv_footerText));
		assertTrue(isPlaying(a, "http://iptv.example:40666/live/sport1.ts"));

		// The activity is destroyed and a new one started, so the recent list seen by b must come
		// from stored data.
		controller.pause().stop().destroy();
		ActivityMain b = start();
		WatchingTest.key(b, KeyEvent.KEYCODE_A);
		waitFor(() -> b.findViewById(R.id.rv_recentRadiosLv) != null);
		ListView recent = (ListView) b.findViewById(R.id.rv_recentRadiosLv);
		assertEquals(1, recent.getAdapter().getCount());
		assertEquals("Radio Classic", recent.getAdapter().getItem(0));
	}

	@Test
	public void aStationThatFailsShowsTheError() {
		ActivityMain a = start();
		listen(a, "Jazz Wave");
		// Only the first error code, 1, appears after the error prefix in the footer.
		shadowOf(a.player).invokeErrorListener(1, -1004);
		assertEquals(a.getString(R.string._error) + " 1", status(a).getText().toString());
	}
}
