/*
 * Exercises favourites through the same flow a remote would use: focus a menu item, press a key,
 * then confirm in the dialog. Favourites added this way move to the head of the menu and survive
 * destroying and restarting the activity. The same flow removes them. Separate favourite lists are
 * switched with plus and minus, wrapping from the first to the last. A URL entered in the settings
 * becomes a playable favourite.
 */
package com.raldalia.IPtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FavouritesTest extends AppTestBase {

	/**
	 * The full list in the order the server gives it. After one favourite is added, the menu holds
	 * that favourite followed by all seven.
	 */
	private static final java.util.List<String> CHANNELS = Arrays.asList("News 24", "Sport 1", "Movies HD", "Kids", "Music", "Sofia City TV", "Home TV");
	private static final String SPORT = "http://iptv.example:40666/live/sport1.ts"; // channel 1 of the list, playing at the start

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Running the main looper lets the effects of the click land before the next assertion.
		idle();
	}

	@Test
	public void addedFavouritesStayAfterARestartUntilRemoved() {
		ActivityMain a = start();
		menuItem(a, "Kids").requestFocus();
		WatchingTest.key(a, KeyEvent.KEYCODE_0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Kids", menu(a).get(0));
		assertEquals(CHANNELS, menu(a).subList(1, 8));
		// A favourite at the head of the menu is expected to use the k_button2 background.
		assertTrue(shadowOf(menuItems(a.findViewById(R.id.mainFrame)).get(0).getBackground()).getCreatedFromResId() == R.drawable.k_button2);

		controller.pause().stop().destroy();
		a = start();
		assertEquals("Kids", menu(a).get(0));
		// Sport 1 still plays after the restart, although the favourite moved it one place further
		// down the menu.
		assertTrue(isPlaying(a, SPORT)); // the channel that played, now further on
		menuItems(a.findViewById(R.id.mainFrame)).get(0).requestFocus();
		WatchingTest.key(a, KeyEvent.KEYCODE_STAR); // on a favourite the same key removes it
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(CHANNELS, menu(a));
	}

	@Test
	public void switchingListsShowsTheFavouritesOfEach() {
		ActivityMain a = start();
		menuItem(a, "Music").requestFocus();
		WatchingTest.key(a, KeyEvent.KEYCODE_F);
		answer(DialogInterface.BUTTON_POSITIVE);
		WatchingTest.key(a, KeyEvent.KEYCODE_PLUS);
		// Plus moves to favourite list 2, and its toast is the favorites string with the number
		// appended. Nothing was added to that list, so the menu shows only the channels.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.favorites) + 2, ShadowToast.getTextOfLatestToast());
		assertEquals(CHANNELS, menu(a));
		WatchingTest.key(a, KeyEvent.KEYCODE_MINUS);
		assertEquals("Music", menu(a).get(0));
		WatchingTest.key(a, KeyEvent.KEYCODE_MINUS); // from the first list to the last
		// Minus twice from list 2 goes to list 1, then wraps to the last list, numbered
		// kChannelList.FAVORITE_LISTS.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.favorites) + kChannelList.FAVORITE_LISTS, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aUrlFavouriteFromTheSettingsPlays() {
		ActivityMain a = start();
		WatchingTest.key(a, KeyEvent.KEYCODE_S);
		SettingsTest.click(R.id.button_show_additional_settings);
		SettingsTest.click(R.id.button_add_fav_url);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.edit_channel_name)).setText("My stream");
		((EditText) add.findViewById(R.id.edit_stream_url)).setText("http://iptv.example:40666/mine.ts");
		answer(DialogInterface.BUTTON_POSITIVE);
		// The added stream reaches the menu asynchronously, so the test waits for eight items: the
		// seven channels plus the new one.
		waitFor(() -> menu(a).size() == 8);
		assertEquals("My stream", menu(a).get(0));
		assertTrue(isPlaying(a, SPORT));
		menuItem(a, "My stream").performClick();
		assertTrue(isPlaying(a, "http://iptv.example:40666/mine.ts"));
	}
}
