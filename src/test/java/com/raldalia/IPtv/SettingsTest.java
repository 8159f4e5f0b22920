/*
 * Drives the settings dialog that the S key opens and checks that each change takes effect and
 * lasts. The tests cover the checkboxes for the clock and the favourite buttons, the client id
 * rules and the list reload, a location change, font steps, an idle timeout row, the update check,
 * the help page and a shortcut to an external app. click presses a view in the newest dialog and
 * runs the looper before and after. A restart destroys the controller's activity and starts a new
 * one, so any value seen afterwards must come from stored settings.
 */
package com.raldalia.IPtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	/** Clicks the view id of the newest dialog. */
	static void click(int id) {
		// Pending work runs first so the newest dialog is the one just opened. It runs again
		// afterwards so the click's effects are done before the caller checks them.
		idle();
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	private static void settings(ActivityMain a) {
		// Enter is sent only when the menu shows nothing, before the S key.
		if (menu(a).isEmpty()) WatchingTest.key(a, KeyEvent.KEYCODE_ENTER);
		WatchingTest.key(a, KeyEvent.KEYCODE_S);
	}

	@Test
	public void checkboxesAreSavedAndHonoured() {
		ActivityMain a = start();
		settings(a);
		click(R.id.setting_analog_clock);
		click(R.id.setting_show_fav_btns);
		// The positive answer of the confirm dialog applies both checkbox changes.
		FavouritesTest.answer(DialogInterface.BUTTON_POSITIVE);
		// The clock is hidden after the change.
		assertEquals(View.GONE, a.findViewById(R.id.analogClock1).getVisibility());
		waitFor(() -> texts(a.findViewById(R.id.mainFrame)).contains(a.getString(R.string.add_to_favorites)));

		// The new activity b shows the same clock and buttons only if the choices were stored.
		controller.pause().stop().destroy();
		ActivityMain b = start();
		assertEquals(View.GONE, b.findViewById(R.id.analogClock1).getVisibility());
		assertTrue(texts(b.findViewById(R.id.mainFrame)).contains(b.getString(R.string.add_to_favorites)));
	}

	@Test
	public void aClientIdOfTheWrongLengthIsRefusedAndAGoodOneReloadsTheList() throws Exception {
		ActivityMain a = start();
		settings(a);
		click(R.id.button_set_cliend_id);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.edit_client_id)).setText("12345");
		// A five-digit id is refused with a toast, and the stored id stays empty.
		FavouritesTest.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.err_clientid_length), ShadowToast.getTextOfLatestToast());
		assertEquals("", kSettings.clientId);

		settings(a);
		click(R.id.button_set_cliend_id);
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.edit_client_id)).setText("04400000000042");
		((EditText) prompt.findViewById(R.id.edit_client_pass)).setText("pass");
		// A fourteen-digit id with a password is accepted, and the channel list is then requested
		// with that id.
		FavouritesTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> served("GET /2/?clientid=04400000000042") > 0);
		// readSettings returns true and loads the id back into kSettings.
		assertTrue(kSettings.readSettings(a));
		assertEquals("04400000000042", kSettings.clientId);
		// The config file must not hold the clientPass key.
		assertFalse(new String(java.nio.file.Files.readAllBytes(configFile().toPath())).contains("clientPass")); // other apps read that file

		controller.pause().stop().destroy();
		device(); // the config file lost; the preferences keep the id
		ActivityMain b = start();
		assertEquals("04400000000042", kSettings.clientId);
		assertEquals("pass", kSettings.clientPass);
		// The list loaded for the stored id holds London Local.
		assertTrue(menu(b).contains("London Local"));
	}

	@Test
	public void aNewLocationReloadsTheListOfThatLocation() {
		// The saved location gives a first list that contains Sofia City TV.
		saved("00000000000001", "София");
		ActivityMain a = start();
		assertTrue(menu(a).contains("Sofia City TV"));
		settings(a);
		click(R.id.button_show_additional_settings);
		click(R.id.button_set_location);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // London
		waitFor(() -> menu(a).contains("London Local"));
		// The old location's channel is gone once the new list loads.
		assertFalse(menu(a).contains("Sofia City TV"));
	}

	@Test
	public void fontSizesShowInTheMenuOnceTheMoreSettingsClose() {
		ActivityMain a = start();
		settings(a);
		click(R.id.button_show_additional_settings);
		// The size before the steps. Each press of the up button adds one.
		int size = kSettings.nowShowingFontSize;
		click(R.id.epg_font_size1_up);
		click(R.id.epg_font_size1_up);
		assertEquals(size + 2, kSettings.nowShowingFontSize);
		click(R.id.button_about_box);
		// The about box opens over the more-settings dialog, and its change log text starts with
		// "Changes:".
		assertTrue(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.changelogTextView)).getText().toString().startsWith("Changes:"));
		ShadowDialog.getLatestDialog().dismiss();
		// Two dismissals close the about box and then the more-settings dialog. Back and Enter
		// then show the menu again.
		ShadowDialog.getLatestDialog().dismiss();
		WatchingTest.key(a, KeyEvent.KEYCODE_BACK);
		WatchingTest.key(a, KeyEvent.KEYCODE_ENTER);
		// The Now text is sized as the screen height over fifty minus the font setting. For
		// example, 1080 over 50 - 20 gives 36.
		float expected = kSettings.measured_screen_y / (50 - kSettings.nowShowingFontSize);
		boolean found = false;
		// Any "Now: " view of exactly that size passes, compared with float equality.
		for (android.widget.TextView t : textViews(a.findViewById(R.id.mainFrame)))
			found |= t.getText().toString().startsWith("Now: ") && t.getTextSize() == expected;
		assertTrue(found);
	}

	/**
	 * Collects TextViews depth first. Children of a group that is not visible are skipped, so
	 * hidden menu parts do not count.
	 */
	private static java.util.List<android.widget.TextView> textViews(View v) {
		java.util.List<android.widget.TextView> res = new java.util.ArrayList<android.widget.TextView>();
		if (v instanceof android.widget.TextView) res.add((android.widget.TextView) v);
		if (v instanceof android.view.ViewGroup && v.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) res.addAll(textViews(((android.view.ViewGroup) v).getChildAt(i)));
		return res;
	}

	@Test
	public void theLastIdleRowSavesNineHours() {
		ActivityMain a = start();
		settings(a);
		click(R.id.button_show_additional_settings);
		Dialog more = ShadowDialog.getLatestDialog();
		click(R.id.button_idle_shutdown);
		// Index 7 is the eighth row. Its time is 9*60*60*1000 = 32400000 ms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
		idle();
		assertEquals(9 * 60 * 60 * 1000, kSettings.doIdleShutdownTime);
		String nine = a.getResources().getStringArray(R.array.idle_timeouts)[7];
		// The button label must end with the text of the same row in the string array.
		assertTrue(((Button) more.findViewById(R.id.button_idle_shutdown)).getText().toString().endsWith(nine));
	}

	@Test
	public void updateFromTheSettings() throws Exception {
		ActivityMain a = start();
		PackageInfo info = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
		info.versionCode = 12;
		// With versionCode set to 12, the check must not start any activity.
		shadowOf(a.getPackageManager()).installPackage(info);
		// The request count before the check, so the wait can see a new request.
		long checks = served("GET /3/");
		settings(a);
		click(R.id.button_set_update);
		waitFor(() -> served("GET /3/") > checks);
		settle();
		// No installer may start for version 12 once pending work is done.
		assertNull(shadowOf(a).getNextStartedActivity());

		info.versionCode = 11;
		// With versionCode 11, the same button must start an install.
		shadowOf(a.getPackageManager()).installPackage(info);
		settings(a);
		click(R.id.button_set_update);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The started intent carries the APK MIME type.
		assertEquals("application/vnd.android.package-archive", shadowOf(a).getNextStartedActivity().getType());
	}

	@Test
	public void helpShowsTheHelpPage() {
		ActivityMain a = start();
		WatchingTest.key(a, KeyEvent.KEYCODE_H);
		Dialog help = ShadowDialog.getLatestDialog();
		// The web view in the help dialog loads kSettings.webhelp_url.
		assertEquals(kSettings.webhelp_url, shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
		help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both the down and the up event of Back are sent, and the dialog must be closed after
		// them.
		help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(help.isShowing());
	}

	@Test
	public void shortcutsStartTheAppOrSayItIsMissing() {
		ActivityMain a = start();
		settings(a);
		click(R.id.setting_show_fav_btns);
		FavouritesTest.answer(DialogInterface.BUTTON_POSITIVE);
		// The favourite buttons are turned on before the shortcut option is set.
		waitFor(() -> texts(a.findViewById(R.id.mainFrame)).contains(a.getString(R.string.add_to_favorites)));
		settings(a);
		click(R.id.button_show_additional_settings);
		click(R.id.setting_do_show_xbmc_shorcuts);
		ShadowDialog.getLatestDialog().dismiss();
		WatchingTest.key(a, KeyEvent.KEYCODE_BACK);
		// The shortcut button is found by its label anywhere under the main frame.
		WatchingTest.key(a, KeyEvent.KEYCODE_ENTER); // the menu again, with the shortcuts

		View xbmc = findButton(a.findViewById(R.id.mainFrame), a.getString(R.string.btn_name_xbmc_1));
		xbmc.performClick();
		FavouritesTest.answer(DialogInterface.BUTTON_POSITIVE);
		// With no such app installed, the click and the confirm give the cannot-start toast.
		assertEquals(a.getString(R.string.err_couldnt_start_activity), ShadowToast.getTextOfLatestToast());

		ComponentName kodi = new ComponentName("org.xbmc.xbmc", "org.xbmc.xbmc.Main");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(kodi);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers a launcher activity for the org.xbmc.xbmc package, so the same click can now
		// resolve it and start it.
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(kodi, launcher);
		xbmc.performClick();
		FavouritesTest.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("org.xbmc.xbmc", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
	}

	private static View findButton(View v, String text) {
		// Depth-first search for the first Button whose text equals text exactly, or null.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View f = findButton(((android.view.ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}
}
