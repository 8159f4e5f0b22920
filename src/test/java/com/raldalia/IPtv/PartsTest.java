/*
 * Tests single classes apart from the full activity start, each against the local test server or
 * Robolectric shadows. The classes are BsnetCommunicator stream preparation, HLS playlist
 * counting, HttpGetText requests, cmdRunner shell commands, a GIF view, the KItemPicker selector
 * and the two timeshift players. Callback results are appended to the told list. Each wait polls
 * the size of that list, so the order of the appends is the order that is asserted.
 */
package com.raldalia.IPtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PartsTest extends AppTestBase {

	/**
	 * JUnit makes a fresh instance for each test, so told starts empty in every test.
	 */
	private final List<String> told = new ArrayList<String>();

	@Test
	public void prepareStreamAsksTheServerThroughTheNativeLibrary() {
		BsnetCommunicator.BsnetStreamingEvent events = new BsnetCommunicator.BsnetStreamingEvent() {
			public void onStreamInitFail(String err) {
				told.add("fail " + err);
			}
			public void onStreamInitSuccess(String content) {
				told.add("ok " + content);
			}
		};
		// The three requests run one at a time, and each is waited for before the next, so told
		// holds their results in call order. They cover a known channel, an unknown channel number
		// and a port with no server expected on it.
		new BsnetCommunicator(events).prepareStream("localhost", 40666, 3);
		waitFor(() -> told.size() == 1);
		new BsnetCommunicator(events).prepareStream("localhost", 40666, 99);
		waitFor(() -> told.size() == 2);
		new BsnetCommunicator(events).prepareStream("localhost", 1, 3);
		waitFor(() -> told.size() == 3);
		assertEquals("[ok http://iptv.example:40666/live/movies.ts, fail Not Found, fail Could not connect]", told.toString());
	}

	@Test
	public void anHlsPlaylistIsCountedAndHandedOn() throws Exception {
		// The last argument collects the playlist text handed on. The counts are read back
		// afterwards from private fields by reflection.
		HlsPlaylistManager hls = new HlsPlaylistManager(RuntimeEnvironment.getApplication(), "http://iptv.example:40666/hls/sport1.m3u8", told::add);
		waitFor(() -> !told.isEmpty());
		assertTrue(told.get(0).startsWith("#EXTM3U"));
		java.lang.reflect.Field chunks = HlsPlaylistManager.class.getDeclaredField("numChunks"), total = HlsPlaylistManager.class.getDeclaredField("totalms");
		chunks.setAccessible(true);
		total.setAccessible(true);
		assertEquals(3, chunks.get(hls));
		// 3000 hundredths of a second makes 30 seconds over the three chunks.
		assertEquals(3000, total.get(hls)); // hundredths of a second
	}

	private HttpGetText get(String url) {
		HttpGetText get = new HttpGetText();
		// Both callbacks append to told, and errors appear as the fixed word "error", so the
		// assertions compare by position.
		get.init(url, new HttpGetText.HttpGetText_cb() {
			public void onComplete(String result) {
				told.add(result);
			}
			public void onError(String error) {
				told.add("error");
			}
		});
		get.execute();
		return get;
	}

	@Test
	public void httpGetTextSendsTheQueryFollowsARedirectAndReportsErrors() {
		get("http://iptv.example:40666/moved/9/");
		waitFor(() -> told.size() == 1);
		assertTrue(told.get(0), told.get(0).contains("<h1>IPtv help</h1>"));
		get("http://localhost:1/");
		waitFor(() -> told.size() == 2);
		assertEquals("error", told.get(1));
		get("http://iptv.example:40666/2/?loc=London"); // the query goes with the path
		waitFor(() -> told.size() == 3);
		assertTrue(told.get(2), told.get(2).contains("London Local"));
		get("http://iptv.example:40666/hls/sport1.m3u8"); // made as it is sent
		waitFor(() -> told.size() == 4);
		assertTrue(told.get(3), told.get(3).startsWith("#EXTM3U\n"));
		get("http://iptv.example:40666/no/such/page");
		waitFor(() -> told.size() == 5);
		assertEquals("error", told.get(4));
	}

	private void run(int mode, String... lines) {
		cmdRunner cmd = new cmdRunner();
		cmd.setCmdmode(mode);
		cmd.setCommands(lines);
		cmd.demandResult(true);
		cmd.events = new cmdRunner.CmdEvents() {
			public void onCommandSuccess(String res) {
				// An empty or null success result is recorded as "success", so commands that print
				// nothing still leave an entry.
				told.add(res == null || res.isEmpty() ? "success" : res);
			}
			public void onCommandFail(String res) {
				told.add("fail");
			}
		};
		cmd.execute("");
		int before = told.size();
		waitFor(() -> told.size() > before);
	}

	@Test
	public void commandsInShAndSuMode() {
		run(0, "echo one", "true");
		run(0, "echo one", "ls /no/such/folder");
		run(1, "true", "echo one");
		run(1, "true", "exit 3", "echo never");
		// In mode 0 the passing pair is expected to report no output, so it records success. In
		// mode 1 the output "one" is reported. A failing command gives "fail" in either mode.
		assertEquals("[success, fail, one, fail]", told.toString());
	}

	@Test
	public void aGifIsFetchedAndDrawn() {
		// Counts the earlier requests for this picture, so the wait below needs a new request made
		// by this view.
		long before = served("GET /14/spinner.gif");
		AniGifView gif = new AniGifView(RuntimeEnvironment.getApplication());
		gif.init(kSettings.hdPicsLocation + "spinner.gif");
		waitFor(() -> served("GET /14/spinner.gif") > before);
		idle();
		// Drawing onto a small bitmap after the looper has run checks only that draw copes with
		// the fetched GIF without throwing.
		gif.draw(new Canvas(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void theItemPickerReportsItsSelection() {
		List<Integer> picked = new ArrayList<Integer>();
		// Three items, with index 1 selected from the start. Each change of selection passes the
		// new index to picked.
		KItemPicker picker = new KItemPicker(RuntimeEnvironment.getApplication(), new String[] { "SD", "HD", "Auto" }, 1, picked::add);
		assertTrue(picker.findViewById(1).isActivated());
		assertFalse(picker.findViewById(0).isActivated());
		picker.findViewById(2).performClick();
		picker.goLeft();
		picker.goLeft();
		// goLeft at index 0 reports nothing, which is why picked holds four entries after five
		// moves.
		picker.goLeft(); // already the first: nothing more
		picker.goRight();
		assertEquals("[2, 1, 0, 1]", picked.toString());
		assertEquals(1, picker.getCurrentSeection());
		assertTrue(picker.findViewById(1).isActivated());
		assertFalse(picker.findViewById(2).isActivated());

		KItemPicker far = new KItemPicker(RuntimeEnvironment.getApplication(), new String[] { "1", "2", "3", "4", "5" }, 3, picked::add);
		Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(far, new android.view.ViewGroup.LayoutParams(600, 100));
		idle();
		// Laid out 600 pixels wide, the picker is expected to have scrolled 400 pixels towards the
		// preselected item at index 3.
		assertEquals(400, far.getScrollX()); // as far as the strip goes towards the fourth item
	}

	@Test
	public void theTimeshiftPlayerPlaysTheFileOfThisHour() {
		Application app = RuntimeEnvironment.getApplication();
		List<String> errors = new ArrayList<String>();
		KMediaPlayerTimeshift ts = new KMediaPlayerTimeshift(app, null, new KMediaPlayerBase.KMediaPlayerEvents() {
			public void onKMediaPlayerComplete() {
			}
			public void onKMediaPlayerProgressControl(int t) {
			}
			public void onKMediaPlayerEnableSeekControls(int duration) {
			}
			public void onKMediaPlayerError(String err) {
				errors.add(err);
			}
		});
		ts.doPlay();
		idle();
		// The expected file is named by the current hour in GMT: at 14:20 GMT it is 14.mpg.
		int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).get(Calendar.HOUR_OF_DAY);
		assertEquals(DataSource.toDataSource(app, Uri.parse("http://203.0.113.10:8808/storage/2122/" + hour + ".mpg")), shadowOf(ts.mp).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ts.mp).getState());
		assertEquals(KMediaPlayerBase.KMP_STATUS_PLAYING, ts.status);
		assertTrue(errors.isEmpty());
		// Under the media info set in device(), each file lasts 60 seconds. So 61 seconds later
		// the player should be on the next hour's file, with the modulo wrapping hour 23 to 0.
		WatchingTest.later(java.time.Duration.ofSeconds(61)); // the file of the hour ends
		assertEquals(DataSource.toDataSource(app, Uri.parse("http://203.0.113.10:8808/storage/2122/" + (hour + 1) % 24 + ".mpg")), shadowOf(ts.mp).getDataSource());
	}

	@Test
	public void theTimeShifterSeeksIntoTheArchiveFile() throws Exception {
		// Archive files here last an hour, so a seek into one stays within its length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		TTimeShifter shifter = new TTimeShifter();
		// Shifting 90 minutes back picks the archive file of the hour that was current then, named
		// by its date and hour.
		shifter.shiftWith(90 * 60 * 1000);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -90);
		assertEquals(String.format("http://203.0.113.10:8808/storage/2123/%04d%02d%02d-%02d.mpg", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY)), shifter.currentUrl);
		MediaPlayer mp = new MediaPlayer();
		// With ASSERT, any call that a real player would refuse in its current state fails the
		// test.
		shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // as a device's player refuses
		shifter.setListeneters(mp);
		mp.setDataSource(shifter.currentUrl);
		mp.prepareAsync();
		idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
		int offset = (c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)) * 1000;
		// The player should be seeked to the minutes and seconds past the hour of the shifted
		// time, within three seconds. For example, 10:25:30 gives (25×60+30)×1000 = 1530000 ms.
		assertTrue(Math.abs(mp.getCurrentPosition() - offset) < 3000);
		// Advances the clock one second past the end of the hour-long file.
		WatchingTest.later(java.time.Duration.ofMillis(3600000 - mp.getCurrentPosition() + 1000)); // the file ends
		// After the file ends, the shifter is expected to load its currentUrl into the same player
		// and start it again.
		assertEquals(DataSource.toDataSource(shifter.currentUrl), shadowOf(mp).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
	}
}
