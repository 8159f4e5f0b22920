/*
 * Holds the channel list the user sees: a fetch of the channel URL is parsed into channels, a
 * second fetch adds now/next titles, and each load ends by telling the observers that it is ready
 * or failed. The shown list is the current favourite list's entries followed by all channels. It
 * is rebuilt after every parse and every favourite change, so size, getChannelInfo and current all
 * index into it. Favourite lists live in shared preferences keyed by list number, which needs
 * setContext before any instance is made.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The operator's channel list, loaded from the URL it is given with the client id and location,
 * and now/next from kSettings.epg_url. The favourites of the current favourite list come first,
 * as CH_TYPE_MEDIAPLAYER_FAV entries; the lists are kept in SharedPreferences "PREFERENCE".
 */
public class kChannelList {

	public interface channelListCallback {
		void onChannelListReady();
		void onChannelListError(String err);
	}

	/**
	 * Favourite lists are numbered 0 to 2.
	 */
	static final int FAVORITE_LISTS = 3;
	private static final String FAVORITES_KEY = "FAVORITES_";
	private static final String CURRENT_FAVORITES_KEY = "FAVORITES_CURRENT";
	private static SharedPreferences prefs;

	private Set<channelListCallback> callbacks = new HashSet<channelListCallback>();
	private List<channelInfo> channels = new ArrayList<channelInfo>();
	/**
	 * Favourites first, then every channel; every index-based method uses this list.
	 */
	private List<channelInfo> shown = new ArrayList<channelInfo>();
	/**
	 * Keyed by channel number; each value holds the show now and the show next.
	 */
	private HashMap<String, String[]> nowNext = new HashMap<String, String[]>();
	private int current = 0;
	private int favorites = 0;

	/**
	 * The context whose preferences keep the favourite lists; set before the first list is made.
	 */
	public static void setContext(Context c) {
		prefs = c.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
	}

	public kChannelList(String url) {
		favorites = prefs.getInt(CURRENT_FAVORITES_KEY, 0);
		httpRequestTask listPlease = new httpRequestTask();
		listPlease.addObserver(new httpRequestTask.Callback() {
			@Override
			public void onComplete(String r) {
				parseChannels(r);
				// With no channels, the now/next fetch is skipped and the observers are told the
				// list is ready.
				if (channels.isEmpty()) notifyReady();
				else loadNowNext();
			}
			@Override
			public void onError(String err) {
				notifyError(err == null ? "" : err);
			}
		});
		listPlease.execute(url + query());
	}

	private static String query() {
		try {
			// Both values are URL-encoded; if encoding throws, the request goes out without
			// parameters.
			return "?clientid=" + URLEncoder.encode(kSettings.clientId, "UTF-8") + "&loc=" + URLEncoder.encode(kSettings.location_name, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public void addObserver(channelListCallback cb) {
		callbacks.add(cb);
	}

	/**
	 * Stops telling the observers; a load still under way is then dropped.
	 */
	public void deinit() {
		callbacks.clear();
	}

	/**
	 * One channel a line, tab-separated: number, name, ip, port, url, rec, type1, type2, id, and for
	 * timeshift channels baseURL, ver, timeshift_id, rangeMinutes.
	 */
	void parseChannels(String in) {
		for (String line : in.split("\n")) {
			String[] f = line.trim().split("\t");
			// Lines with fewer than nine fields are skipped, and so are blank lines.
			if (f.length < 9) continue;
			// The constructor takes the fields out of line order: name f[1], url f[4], ip f[2],
			// port f[3], then number f[0].
			channelInfo ch = new channelInfo(f[1], f[4], f[2], f[3], f[0], f[5], f[6], f[7], f[8]);
			// Number 200 marks the Home TV entry.
			if (f[0].equals("200")) ch.setFlag(channelInfo.CH_FLAG_HOMETV);
			// Timeshift data needs all thirteen fields, and Integer.parseInt throws if
			// rangeMinutes is not an integer; chIndex counts channels only, not favourites.
			if (f.length > 12) {
				ch.tsInfo = new TSInfo();
				ch.tsInfo.baseURL = f[9];
				ch.tsInfo.ver = f[10];
				ch.tsInfo.timeshift_id = f[11];
				ch.tsInfo.rangeMinutes = Integer.parseInt(f[12]);
				ch.tsInfo.chIndex = channels.size();
			}
			channels.add(ch);
		}
		rebuild();
	}

	private void loadNowNext() {
		httpRequestTask epgPlease = new httpRequestTask();
		epgPlease.addObserver(new httpRequestTask.Callback() {
			@Override
			public void onComplete(String r) {
				parseNowNext(r);
				notifyReady();
			}
			@Override
			public void onError(String err) {
				Log.i("IPtv", "now/next error " + err);
				notifyReady();
			}
		});
		epgPlease.execute(kSettings.epg_url + query());
	}

	/**
	 * number, show now, show next: tab-separated, one channel a line.
	 */
	void parseNowNext(String in) {
		for (String line : in.split("\n")) {
			String[] f = line.trim().split("\t");
			if (f.length > 2) nowNext.put(f[0], new String[] { f[1], f[2] });
		}
		for (channelInfo ch : channels) {
			String[] nn = nowNext.get(ch.number);
			if (nn != null) { ch.showNow = nn[0]; ch.showNext = nn[1]; }
		}
		// Rebuilt so that favourite copies pick up the new titles.
		rebuild();
	}

	private void notifyReady() {
		// A copy is iterated so that observers may add or remove callbacks while being notified.
		for (channelListCallback cb : new ArrayList<channelListCallback>(callbacks)) cb.onChannelListReady();
	}

	private void notifyError(String err) {
		for (channelListCallback cb : new ArrayList<channelListCallback>(callbacks)) cb.onChannelListError(err);
	}

	/**
	 * Entries of a favourite list: "#number" for a channel, "name\turl" for a URL.
	 */
	private List<String> favoriteEntries(int list) {
		List<String> res = new ArrayList<String>();
		for (String e : prefs.getString(FAVORITES_KEY + list, "").split("\n"))
			if (!e.isEmpty()) res.add(e);
		return res;
	}

	private void saveFavoriteEntries(List<String> entries) {
		StringBuilder sb = new StringBuilder();
		for (String e : entries) sb.append(e).append('\n');
		prefs.edit().putString(FAVORITES_KEY + favorites, sb.toString()).putInt(CURRENT_FAVORITES_KEY, favorites).commit();
		rebuild();
	}

	private channelInfo findByNumber(String number) {
		for (channelInfo ch : channels) if (ch.number.equals(number)) return ch;
		return null;
	}

	/**
	 * Lays out the favourites and the channels again; the current channel stays current where it
	 * is still in the list.
	 */
	private void rebuild() {
		// The current entry is remembered by object, then found in the new list with indexOf or
		// else by URL; if it is not found, current falls back to 0.
		channelInfo was = current < shown.size() ? shown.get(current) : null;
		shown.clear();
		for (String e : favoriteEntries(favorites)) {
			channelInfo fav;
			if (e.startsWith("#")) {
				channelInfo ch = findByNumber(e.substring(1));
				if (ch == null) continue;
				// The copy takes over the channel's fields and titles but gets the favourite type.
				fav = new channelInfo(ch.name, ch.url, ch.ip, ch.port, ch.number, ch.rec, ch.type1, ch.type2, ch.id);
				fav.showNow = ch.showNow;
				fav.showNext = ch.showNext;
				fav.tsInfo = ch.tsInfo;
				fav.flags = ch.flags;
				fav.type = channelInfo.CH_TYPE_MEDIAPLAYER_FAV;
			} else {
				// Split into at most two parts so that a tab inside the URL stays in it.
				String[] f = e.split("\t", 2);
				fav = new channelInfo(f[0], f.length > 1 ? f[1] : "", channelInfo.CH_TYPE_MEDIAPLAYER_FAV, "");
			}
			shown.add(fav);
		}
		shown.addAll(channels);
		current = shown.indexOf(was);
		for (int i = 0; current < 0 && i < shown.size(); i++)
			if (was != null && shown.get(i).getUrl().equals(was.getUrl())) current = i;
		if (current < 0) current = 0;
	}

	private String entryOf(channelInfo ch) {
		// Channels with a number are stored by number; entries without one, such as URL
		// favourites, by name and full URL.
		return ch.number.isEmpty() ? ch.name + "\t" + ch.fullUrl : "#" + ch.number;
	}

	public void addfavorite(int index) {
		List<String> entries = favoriteEntries(favorites);
		String e = entryOf(getChannelInfo(index));
		// Adding an entry already in the list only saves the list again.
		if (!entries.contains(e)) entries.add(e);
		saveFavoriteEntries(entries);
	}

	public void removefavorite(int index) {
		List<String> entries = favoriteEntries(favorites);
		entries.remove(entryOf(getChannelInfo(index)));
		saveFavoriteEntries(entries);
	}

	public void addFavorite(String name, String url) {
		List<String> entries = favoriteEntries(favorites);
		entries.add(name + "\t" + url);
		saveFavoriteEntries(entries);
	}

	/**
	 * Moves to the next (dir > 0) or previous favourite list, wrapping around.
	 */
	public void switchFavorites(int dir) {
		// The double modulo keeps the value in the range 0 to 2 when going down: from 0 with dir
		// -1, (-1 % 3 + 3) % 3 = 2.
		favorites = ((favorites + (dir > 0 ? 1 : -1)) % FAVORITE_LISTS + FAVORITE_LISTS) % FAVORITE_LISTS;
		prefs.edit().putInt(CURRENT_FAVORITES_KEY, favorites).commit();
		rebuild();
	}

	public int currentFavorites() {
		return favorites;
	}

	public int size() {
		return shown.size();
	}

	public channelInfo getChannelInfo(int index) {
		return shown.get(index);
	}

	public String[] getNames() {
		String[] res = new String[shown.size()];
		for (int i = 0; i < res.length; i++) res[i] = shown.get(i).name;
		return res;
	}

	public String[] getShowsNow() {
		String[] res = new String[shown.size()];
		for (int i = 0; i < res.length; i++) res[i] = shown.get(i).showNow;
		return res;
	}

	public String[] getShowsLater() {
		String[] res = new String[shown.size()];
		for (int i = 0; i < res.length; i++) res[i] = shown.get(i).showNext;
		return res;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int index) {
		// An index out of range is ignored and current stays as it was.
		if (index >= 0 && index < shown.size()) current = index;
	}
}
