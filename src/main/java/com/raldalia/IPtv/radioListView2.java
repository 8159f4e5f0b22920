/*
 * Shows every radio of a radioList beside a list of recently chosen radios and a status line, all
 * from one inflated layout. init must run before any click or key reaches the view: it stores the
 * list and listener, fills the main list, reads saved recent URLs and shows them newest first. A
 * click in either list goes through selectItem. selectItem moves that radio to the newest end of
 * recent, trims the list to ten, tells the listener and shows the loading text. The recent URLs
 * are written back to preferences when the view is detached.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class radioListView2 extends RelativeLayout {
	
	private LinearLayout mainContainer;
	private ListView radiosLv;
	private ListView recentradiosLv;
	private TextView statusTextView;
	
	private String[] radioNames;
	private String[] recentNames;
	
	private ArrayAdapter<String> recentAdapter;
	
	public static enum ST_TEXT {
		ST_NONE,
		ST_LOADING,
		ST_ERROR,
		ST_PLAYING
	}
	
	/**
	 * Null until the first updateStatusText call; while it is ST_LOADING, selectItem ignores every
	 * click.
	 */
	public ST_TEXT current_status;
	
	/**
	 * Set by init; both click handlers and loadRecent read it, so none of them may run before
	 * init.
	 */
	private radioList l;
	private Context context;
	

	public interface radioSelectEvents {
		void onRadioSelected(String url, String name);
		void onCancelRadioView();
	}
	
	/**
	 * Set at the end of init and called by selectItem and handleKeyEvent without a null check.
	 */
	radioSelectEvents events;
	
	private AdapterView.OnItemClickListener onRadioClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			radioItem selected = l.theList.get(position);
			selectItem(selected);
		}
	};

	// the recent list is shown newest first
	private AdapterView.OnItemClickListener onRecentClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// With three recent radios, row 0 maps to index 2, the newest, and row 2 to index 0.
			radioItem selected = recent.get(recent.size() - position - 1);
			selectItem(selected);
		}
	};
	
	static final int MAX_RECENT_COUNT = 10;
	static final String RADIO_URL_TAG = "RECENT_RADIO_URL";
	
	/**
	 * Oldest at index 0, newest at the end; selectItem trims it to MAX_RECENT_COUNT.
	 */
	private List<radioItem> recent;

	public radioListView2(Context cont) {
		super(cont);
		
		this.context = cont;
		LayoutInflater linf = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then added as the single child inside 50-pixel padding.
		mainContainer = (LinearLayout) linf.inflate(R.layout.radio_view_layout, null);
		
		  radiosLv = (ListView) mainContainer.findViewById(R.id.rv_allRadiosLv);
		recentradiosLv = (ListView) mainContainer.findViewById(R.id.rv_recentRadiosLv);
		
		statusTextView = (TextView) mainContainer.findViewById(R.id.rv_footerText);
		
		setPadding(50, 50, 50, 50);
		addView(mainContainer);
		
		recent = new ArrayList<radioItem>();
		
		radiosLv.setOnItemClickListener(onRadioClick);
		recentradiosLv.setOnItemClickListener(onRecentClick);
	}

	private void prepareRecentNames() {
		// Starts past the last element so previous() walks from newest to oldest.
		ListIterator<radioItem> it = recent.listIterator(recent.size());
		// An ArrayAdapter over an array cannot change length, so a new array and adapter are made
		// only when the count changes. Otherwise names are overwritten in place and the caller's
		// notifyDataSetChanged redraws them.
		if (recentNames == null || recentNames.length != recent.size()) {
			recentNames = new String[recent.size()];
			recentAdapter = new ArrayAdapter<String>(context, R.layout.list_1, recentNames);
			recentradiosLv.setAdapter(recentAdapter);
		}
		int i = 0;
		while(it.hasPrevious()) {
			recentNames[i++] = it.previous().name;
		}
	}

	/**
	 * Writes the URLs oldest first under RECENT_RADIO_URL0, RECENT_RADIO_URL1 and so on, and
	 * removes the key after the last; nothing is written when the list is empty.
	 */
	private void saveRecent() {
		if (recent != null && recent.size() > 0) {
	    	SharedPreferences prefs = context.getSharedPreferences("PREFERENCE", android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ListIterator<radioItem> it = recent.listIterator();
			int i = 0;
			while (it.hasNext()) {
				radioItem ri = it.next();
				ed.putString(RADIO_URL_TAG+i, ri.url);
				i++;
			}
			ed.remove(RADIO_URL_TAG+i); // reading stops here, before keys of a longer list
			ed.apply();
		}
	}

	/**
	 * Reads keys 0 up to 9 and stops at the first missing one. A saved URL that findItemByUrl
	 * cannot match is skipped, so recent may end up shorter than the number of saved keys. Items
	 * are appended to whatever recent already holds.
	 */
	private void loadRecent() {
		SharedPreferences prefs = context.getSharedPreferences("PREFERENCE", android.content.Context.MODE_PRIVATE);
		for (int i=0; i<MAX_RECENT_COUNT; i++) {
			String url = prefs.getString(RADIO_URL_TAG+i, null);
			if (url == null) {
				Log.i("IPtv","recent radios null at " + i);
				break;
			}
			radioItem ri = l.findItemByUrl(url);
			if (ri != null) {
				recent.add(ri);
			}
		}
		Log.i("IPtv","recent radios " + recent.size());
	}
	
	/**
	 * The order matters: l must be set before loadRecent looks URLs up in it, and recentNames must
	 * be filled before the adapter below wraps it.
	 */
	public void init(radioList l, radioSelectEvents ev) {
		this.l = l;
		radioNames = l.getNamesArray();
		
		Log.i("IPtv","Initializing radioList with " + l.theList.size() + 
				" items, names=" + radioNames.length);
		
		ArrayAdapter<String> aa = new ArrayAdapter<String>(context, R.layout.list_1, radioNames);
		radiosLv.setAdapter(aa);
		radiosLv.requestFocus();
		
		loadRecent();
		prepareRecentNames();
		
		// Wraps the array just filled; with no saved radios it is an empty array, not null.
		recentAdapter = new ArrayAdapter<String>(context, R.layout.list_1, recentNames);
		recentradiosLv.setAdapter(recentAdapter);
		
		events = ev;
	}

	/**
	 * Example: recent [A, B, C] and a click on A gives [B, C, A]; an eleventh distinct radio
	 * pushes out the one at index 0. Membership uses radioItem equality.
	 */
	private void selectItem(radioItem selected) {
		if (current_status != ST_TEXT.ST_LOADING) {
			if (recent.contains(selected)) {
				recent.remove(selected);
			}
			recent.add(selected);
			if (recent.size() > MAX_RECENT_COUNT) {
				recent.remove(0);
			}
			// The listener hears of the choice before the recent list is redrawn and before the
			// status switches to loading.
			events.onRadioSelected(selected.url, selected.name);
			prepareRecentNames();
			recentAdapter.notifyDataSetChanged();
			updateStatusText(ST_TEXT.ST_LOADING, selected.name);
		}
	}

	/**
	 * ST_LOADING shows only the wait text and drops s, ST_PLAYING ignores s and names the newest
	 * recent radio, and ST_NONE shows s unchanged.
	 */
	public void updateStatusText(ST_TEXT status, String s) {
		String st = s;
		switch(status) {
		case ST_ERROR:
			st = context.getResources().getText(R.string._error) + " " + s;
			break;
		case ST_LOADING:
			st = context.getResources().getText(R.string.please_wait) + " ";
			break;
		case ST_PLAYING:
			st = context.getResources().getText(R.string.rv_now_listening) + " " + recentNames[0];
			break;
		}
		current_status = status;
		statusTextView.setText(st);
	}

	/**
	 * Returns true only for back or escape, after asking the listener to close the view, so the
	 * caller can pass every other key on.
	 */
	public boolean handleKeyEvent(KeyEvent e) {
		boolean r = true;
        switch (e.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_ESCAPE:
            events.onCancelRadioView();
        	break;
        default:
        	r = false;
        }
        return r;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Saves before the parent detach runs, with the recent list as the last clicks left it.
		saveRecent();
		super.onDetachedFromWindow();
	}

}
