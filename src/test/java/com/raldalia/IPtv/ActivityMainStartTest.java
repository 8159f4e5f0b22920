/*
 * Drives ActivityMain through its start against the local test server set up by AppTestBase. It
 * checks what the user sees: the channel menu, the playing channel, its programme lines and the
 * weather, along with the start of Serv1. Further tests cover picking a channel from the menu and
 * the two error toasts. Each toast case saves a particular client id before the activity is built.
 */
package com.raldalia.IPtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ActivityMainStartTest extends AppTestBase {

	@Test
	public void startShowsTheMenuAndPlaysTheCurrentChannel() {
		ActivityMain a = start();
		List<String> shown = texts(a.findViewById(R.id.mainFrame));
		assertTrue(shown.contains("News 24"));
		assertTrue(shown.contains("Home TV"));
		// lastCmd 1 is the second channel of the list: it plays, and the menu tells its shows
		assertTrue(isPlaying(a, "http://iptv.example:40666/live/sport1.ts"));
		// The Now and Next lines are matched by pattern because their times depend on the clock,
		// for example "Now: 14:05 Match of the day".
		assertTrue(shown.stream().anyMatch(t -> t.matches("Now: \\d\\d:\\d\\d .+")));
		assertTrue(shown.stream().anyMatch(t -> t.matches("Next: \\d\\d:\\d\\d .+")));
		// the weather of София, with its picture
		ImageView picture = (ImageView) a.findViewById(R.id.w_image);
		// The weather loads asynchronously, so this polls until three things have arrived: the
		// temperature text, a decoded bitmap 32 pixels wide, and a request for its picture.
		waitFor(() -> texts(a.findViewById(R.id.mainFrame)).contains("21\u00B0C") && picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 32 && served("GET /14/sun.png") > 0);

		Application app = RuntimeEnvironment.getApplication();
		// Start-up must start Serv1 and send MSG_TVAPP_STARTED to its receiver. The loop ORs over
		// every broadcast, so any one of them may carry it.
		assertEquals(Serv1.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		boolean toldStarted = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			toldStarted |= i.getAction().equals(Serv1.serviceBroadcastReceiver.class.getName()) && i.getByteExtra("command", (byte) 0) == Serv1.MSG_TVAPP_STARTED;
		assertTrue(toldStarted);
	}

	@Test
	public void aPickInTheMenuPlaysThatChannel() {
		ActivityMain a = start();
		menuItem(a, "Kids").performClick();
		assertTrue(isPlaying(a, "http://iptv.example:40666/live/kids.ts"));
		// lastCmd holds the index in the list, and Kids is fourth, so the index is 3.
		assertEquals(3, kSettings.lastCmd);
	}

	@Test
	public void aRefusedListShowsNoConnectivity() {
		kSettings.clientId = "12345";
		// writeSettings stores this id in the settings file that device() deleted before the test,
		// so the activity built next starts with it saved.
		kSettings.writeSettings(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(ActivityMain.class).setup();
		String expected = RuntimeEnvironment.getApplication().getString(R.string.err_no_connectivity);
		// The toast comes only after the list request returns, so the test polls instead of
		// checking once.
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anEmptyListShowsEmptyChannelList() {
		saved("00000000000001", "Nowhere");
		Robolectric.buildActivity(ActivityMain.class).setup();
		String expected = RuntimeEnvironment.getApplication().getString(R.string.err_emty_channel_list);
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}
}
