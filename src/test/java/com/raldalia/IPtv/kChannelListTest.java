/*
 * Loads the channel list through TheChannelList.init and checks what it parsed: names, timeshift
 * details, now and next shows, how favourites are added, kept, removed and switched, and the error
 * when the server cannot be reached. The observer records each callback into told, so a test can
 * assert that exactly one of ready or error arrived.
 */
package com.raldalia.IPtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class kChannelListTest extends AppTestBase {

	/**
	 * The callbacks received, in order, as "ready" or "error".
	 */
	private final List<String> told = new ArrayList<String>();
	private final kChannelList.channelListCallback observer = new kChannelList.channelListCallback() {
		public void onChannelListReady() {
			told.add("ready");
		}
		public void onChannelListError(String err) {
			told.add("error");
		}
	};

	@Before
	public void london() {
		// The context must be set before loading. The location picks the server's channel rows,
		// which is why "London Local" appears.
		kChannelList.setContext(RuntimeEnvironment.getApplication());
		kSettings.location_name = "London";
	}

	/**
	 * Clears told and starts loading, then blocks until a callback arrives. It returns the shared
	 * static list that the app itself uses.
	 */
	private kChannelList load(String url) {
		told.clear();
		TheChannelList.init(url, observer);
		waitFor(() -> !told.isEmpty());
		return TheChannelList.channels;
	}

	@Test
	public void loadsTheListOfTheLocationWithNowAndNext() {
		kChannelList l = load(kSettings.channellist_url);
		assertEquals("[ready]", told.toString());
		// Seven channels, in the order the server sends them.
		assertArrayEquals(new String[] { "News 24", "Sport 1", "Movies HD", "Kids", "Music", "London Local", "Home TV" }, l.getNames());
		channelInfo sport = l.getChannelInfo(1);
		assertEquals("http://iptv.example:40666/live/sport1.ts", sport.getUrl());
		assertEquals("http://iptv.example:40666/timeshift", sport.tsInfo.baseURL);
		assertEquals("sport1", sport.tsInfo.timeshift_id);
		assertEquals(120, sport.tsInfo.rangeMinutes);
		// A channel without archive data has a null tsInfo rather than an empty one.
		assertNull(l.getChannelInfo(0).tsInfo);
		assertTrue(l.getChannelInfo(6).hasFlag(channelInfo.CH_FLAG_HOMETV));
		assertTrue(l.getShowsNow()[0].matches("\\d\\d:\\d\\d .+"));
		assertTrue(l.getShowsLater()[0].matches("\\d\\d:\\d\\d .+"));
		// Home TV has no schedule, so its entry is empty, not null.
		assertEquals("", l.getShowsNow()[6]);
	}

	@Test
	public void favouritesComeFirstAndAreKept() {
		kChannelList l = load(kSettings.channellist_url);
		l.setCurrent(3);
		// Both favourites go in front, so Kids moves from current index 3 to 3 + 2 = 5.
		l.addfavorite(3);
		l.addFavorite("My stream", "http://example.invalid/my.ts");
		assertEquals("Kids", l.getChannelInfo(0).name);
		assertEquals(channelInfo.CH_TYPE_MEDIAPLAYER_FAV, l.getChannelInfo(0).type);
		assertEquals("http://example.invalid/my.ts", l.getChannelInfo(1).getUrl());
		assertEquals(channelInfo.CH_TYPE_MEDIAPLAYER_FAV, l.getChannelInfo(1).type);
		assertEquals(5, l.getCurrent()); // Kids, where it now stands

		// The favourites survive a reload: 7 channels plus 2 favourites gives 9.
		l = load(kSettings.channellist_url);
		assertEquals(9, l.size());
		assertEquals("Kids", l.getChannelInfo(0).name);
		l.removefavorite(2); // News 24 is no favourite: nothing changes
		// Removing the favourite at index 0 drops Kids and leaves 8 entries.
		l.removefavorite(0);
		assertEquals("My stream", l.getChannelInfo(0).name);
		assertEquals(8, l.size());
	}

	@Test
	public void switchingFavouritesWrapsAround() {
		kChannelList l = load(kSettings.channellist_url);
		l.addfavorite(0);
		// Stepping down from list 0 wraps to the last list, which has no favourites here, so News
		// 24 leads again as a plain channel; stepping up wraps back to 0.
		l.switchFavorites(-1);
		assertEquals(kChannelList.FAVORITE_LISTS - 1, l.currentFavorites());
		assertEquals("News 24", l.getChannelInfo(0).name);
		assertEquals(channelInfo.CH_TYPE_MEDIAPLAYER, l.getChannelInfo(0).type);
		l.switchFavorites(1);
		assertEquals(0, l.currentFavorites());
		assertEquals(channelInfo.CH_TYPE_MEDIAPLAYER_FAV, l.getChannelInfo(0).type);
	}

	@Test
	public void aServerThatDoesNotAnswerIsAnError() {
		// Nothing listens on port 1 of localhost, so the connection fails and only the error
		// callback runs.
		load("http://localhost:1/");
		assertEquals("[error]", told.toString());
	}
}
