/*
 * Tests the Home TV browser that opens from the channel menu: a dialog whose list view, backed by
 * a FileEntryAdapter, shows the entries of a served folder. The helpers find that list by walking
 * the view tree and read its file names. An empty name list therefore means the dialog is closed
 * or hidden. The tests browse into a folder and back, play a file and let the next one follow on
 * completion, and check that an error text clears on the next key while the channel keeps playing.
 */
package com.raldalia.IPtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HomeTvTest extends AppTestBase {

	/** The file list of the Home TV dialog, once it shows entries. */
	private static ListView files(View v) {
		// isShown also needs every ancestor to be visible, so a list inside a hidden dialog is
		// skipped and the caller gets null.
		if (v instanceof ListView && ((ListView) v).getAdapter() instanceof FileEntryAdapter && v.isShown()) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = files(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	private static List<String> names(ActivityMain a) {
		List<String> res = new ArrayList<String>();
		ListView l = files(a.findViewById(R.id.mainFrame));
		// A missing list gives an empty result instead of failing, which lets the waits poll until
		// entries appear.
		for (int i = 0; l != null && i < l.getAdapter().getCount(); i++) res.add(((bsnetTvDialog.FileEntry) l.getAdapter().getItem(i)).fileName);
		return res;
	}

	private static void open(ActivityMain a, String name, String expectedFirst) {
		ListView l = files(a.findViewById(R.id.mainFrame));
		// The click goes to the position of the name in the current listing. Opening a folder
		// replaces the entries, and the wait ends when the first entry is expectedFirst, such as
		// ".." inside a subfolder.
		l.performItemClick(null, names(a).indexOf(name), 0);
		waitFor(() -> !names(a).isEmpty() && names(a).get(0).equals(expectedFirst));
	}

	private ActivityMain homeTv() {
		ActivityMain a = start();
		menuItem(a, "Home TV").performClick();
		waitFor(() -> !names(a).isEmpty());
		return a;
	}

	@Test
	public void browseIntoAFolderAndBack() throws Exception {
		ActivityMain a = homeTv();
		assertEquals("[Movies, Music, notes.txt]", names(a).toString());
		android.view.ViewParent home = files(a.findViewById(R.id.mainFrame)).getParent();
		while (!(home instanceof bsnetTvDialog)) home = home.getParent();
		bsnetTvDialog dialog = (bsnetTvDialog) home;
		// getNextPlayable runs on a daemon thread with a five-second join. A walk that never ends
		// then fails the assertion below instead of hanging the test run.
		Thread next = new Thread(dialog::getNextPlayable); // nothing here plays
		next.setDaemon(true);
		next.start();
		next.join(5000);
		assertFalse("the walk for the next playable ends", next.isAlive());
		open(a, "Movies", "..");
		assertEquals("[.., film1.ts, film2.mkv]", names(a).toString());
		WatchingTest.key(a, KeyEvent.KEYCODE_BACK);
		waitFor(() -> names(a).equals(List.of("Movies", "Music", "notes.txt")));
		WatchingTest.key(a, KeyEvent.KEYCODE_BACK); // at the top it closes
		assertTrue(names(a).isEmpty());
		assertTrue(isPlaying(a, "http://iptv.example:40666/live/sport1.ts"));
	}

	@Test
	public void aFilePlaysAndTheNextFollows() {
		ActivityMain a = homeTv();
		open(a, "Movies", "..");
		// Position 1 is film1.ts, after the ".." entry at position 0.
		files(a.findViewById(R.id.mainFrame)).performItemClick(null, 1, 0);
		assertTrue(names(a).isEmpty()); // the dialog steps aside
		assertTrue(isPlaying(a, "http://localhost:8181/Movies/film1.ts"));
		// Finishing the first file should move playback to the next file of the same folder.
		shadowOf(a.player).invokeCompletionListener();
		assertTrue(isPlaying(a, "http://localhost:8181/Movies/film2.mkv"));
		WatchingTest.key(a, KeyEvent.KEYCODE_BACK); // back to the list
		// Back drops the file player and brings the list back at the folder that was playing.
		assertNull(a.player);
		assertEquals("[.., film1.ts, film2.mkv]", names(a).toString());
	}

	@Test
	public void aServerThatDoesNotAnswer() {
		// Saves the client id and location under which this test expects the Home TV server to
		// give no answer.
		saved("00000000000001", "Бургас");
		ActivityMain a = start();
		menuItem(a, "Home TV").performClick();
		String error = a.getString(R.string.bsnettv_error);
		waitFor(() -> texts(a.findViewById(R.id.mainFrame)).contains(error));
		// Any key, here 5, is expected to dismiss the error text.
		WatchingTest.key(a, KeyEvent.KEYCODE_5);
		assertTrue(!texts(a.findViewById(R.id.mainFrame)).contains(error));
		assertTrue(isPlaying(a, "http://iptv.example:40666/live/sport1.ts"));
	}
}
