package com.raldalia.IPtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ProgramGuideTest extends AppTestBase {

	/**
	 * Set by guide and read by nextDay. It stays null until guide has run in the current test.
	 */
	private DialogFragment info;

	/** The guide of the channel named, opened from the menu with the info key. */
	private ListView guide(ActivityMain a, String channel, int lines) {
		// Focus goes to the named entry before the key is sent, so the dialog opens for this
		// channel.
		menuItem(a, channel).requestFocus();
		WatchingTest.key(a, KeyEvent.KEYCODE_I);
		info = (DialogFragment) a.getFragmentManager().findFragmentByTag("info");
		ListView list = (ListView) info.getView().findViewById(R.id.list_channel_epg);
		// The wait ends only once the adapter exists and holds exactly lines rows, so the count
		// passed in must match that day's guide.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == lines);
		assertEquals(View.VISIBLE, list.getVisibility());
		return list;
	}

	/**
	 * Gives today moved by offset days, as yyyy-MM-dd. Calendar.add rolls over the ends of months
	 * and years, so day(1) is always the real next day.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return DateFormat.format("yyyy-MM-dd", c.getTime()).toString();
	}

	private void nextDay(ListView list) {
		// Clearing the adapter first lets the wait below tell the new day's list from the old one.
		// Without it the wait would end at once.
		list.setAdapter(null);
		// The right key goes to the dialog itself, not to the activity.
		info.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		waitFor(() -> list.getAdapter() != null);
	}

	@Test
	public void theGuideOfTheChannelAndDayPicked() throws Exception {
		ActivityMain a = start();
		// The count is taken before the guide opens. After the day change the last assert expects
		// one more request for that date, and that request carries the empty clientid parameter.
		long asked = served("GET /13/?chan=4&date=" + day(1));
		ListView list = guide(a, "Kids", 6);
		// Each row is the start time and the title joined by a space.
		assertEquals("00:00 Lullabies", list.getAdapter().getItem(0));
		assertEquals("14:00 Adventure Hour", list.getAdapter().getItem(3));
		nextDay(list);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(asked + 1, served("GET /13/?chan=4&date=" + day(1) + "&clientid="));
	}

	@Test
	public void aRecordRequestIsListedByTheServer() throws Exception {
		saved("00000000000001", "London"); // London Local is channel 7, the sixth of the list
		ActivityMain a = start();
		ListView list = guide(a, "London Local", 5);
		nextDay(list);
		list.performItemClick(null, 3, 3); // 18:00 London Tonight, tomorrow
		// Confirming the dialog that the row click opens sends the recording request.
		FavouritesTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.recording_request_done).equals(ShadowToast.getTextOfLatestToast()));
		// The guide is still shown after the request is done.
		assertEquals(View.VISIBLE, list.getVisibility());
		// Reads the records list for channel 7 on tomorrow's date from the URL in kSettings. It
		// must hold one tab-separated line, whose path is built from the channel, the date and the
		// start time.
		try (InputStream in = new URL(kSettings.get_records_url + "?tv=7&date=" + day(1)).openStream()) {
			assertEquals("18:00\tiptv.example:40666\t/rec/7/" + day(1) + "/1800.ts\t180\tLondon Tonight\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void watchLaterFromTheGuideSwitchesWhenTheShowStarts() {
		ActivityMain a = start();
		ListView list = guide(a, "News 24", 8);
		Calendar c = Calendar.getInstance();
		// Minutes since midnight. For example, 21:37 gives 21*60+37 = 1297.
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		for (int i = 0; i < 8; i++) {
			String line = (String) list.getAdapter().getItem(i);
			// Each row begins with HH:MM, so 14:00 gives 840.
			int start = Integer.parseInt(line.substring(0, 2)) * 60 + Integer.parseInt(line.substring(3, 5));
			// Only a show that starts at least two minutes from now is picked. This lets the clock
			// step to one minute before its start and then to the start itself.
			if (start > now + 1) {
				list.performItemClick(null, i, i);
				// The neutral answer schedules the switch, as the toast below confirms.
				FavouritesTest.answer(DialogInterface.BUTTON_NEUTRAL);
				assertEquals("At " + line.substring(0, 5) + " will switch to News 24", ShadowToast.getTextOfLatestToast());
				// The clock moves to one minute before the show, and the channel playing at start
				// must still play.
				WatchingTest.later(Duration.ofMinutes(start - now - 1));
				assertTrue(isPlaying(a, "http://iptv.example:40666/live/sport1.ts"));
				// One more minute reaches the start time, and the player must then switch to the
				// News 24 stream.
				WatchingTest.later(Duration.ofMinutes(1));
				assertTrue(isPlaying(a, "http://iptv.example:40666/live/news24.ts"));
				return;
			}
		}
		// late in the evening no show of today is still to come
		list.performItemClick(null, 7, 7);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_recording_too_late), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aChannelWithNoGuideSaysSo() {
		ActivityMain a = start();
		menuItem(a, "Home TV").requestFocus();
		WatchingTest.key(a, KeyEvent.KEYCODE_INFO);
		DialogFragment info = (DialogFragment) a.getFragmentManager().findFragmentByTag("info");
		String message = RuntimeEnvironment.getApplication().getString(R.string.err_no_info_for_this_channel);
		// No guide list is awaited here. The wait ends once the dialog's text holds the no-info
		// message.
		waitFor(() -> texts(info.getView()).contains(message));
	}
}
