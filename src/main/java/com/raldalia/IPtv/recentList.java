/*
 * Shows channelInfo entries in a list with one highlighted entry and reports the user's pick to
 * registered listeners. setData fills the list, highlights the entry at index 1 (or the only one)
 * and starts a 2.5-second timer. selectPrev and selectNext move the highlight cyclically and
 * restart the timer. When the timer fires, runSelectionDone reports the highlighted position, or a
 * cancel if none is highlighted. A click reports at once and stops the pending timer, and
 * selectCurrentNow reports on the next pass of the handler.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

public class recentList extends LinearLayout {

	public interface RecentChannelsListener {
		void onRecentSelected(int pos);
		void onRecentCanceled();
	}
	
	/**
	 * A set, so adding the same listener twice registers it once; the order listeners are called
	 * in is not fixed.
	 */
	private Set<RecentChannelsListener> Callbacks = new HashSet<RecentChannelsListener>();
	
	private ListView theList;
	private channelInfo[] infos;
	private channelInfoAdapter infoAdapter;
	private Context cont;
   	private final int SELECTION_TIMEOUT = 2500; 
	/**
	 * Bound to the looper of the thread that builds the view, so the timed report runs on that
	 * thread.
	 */
	private Handler mHandler = new Handler();
	
	public recentList(Context cont) {
		super(cont);
		
		this.cont = cont;
		LayoutInflater linf = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout main = (LinearLayout) linf.inflate(R.layout.recent_view_layout, null);
		addView(main);
		
		theList = (ListView) main.findViewById(R.id.recentList);
		
 	}

	public recentList(Context cont, AttributeSet attrs) {
		super(cont, attrs);
	}

	// reports the current selection, or a cancel when nothing is selected
	private Runnable runSelectionDone = new Runnable() { 

		@Override
		public void run() {
			int r = infoAdapter.getSelectedPos();
        	if (r >= 0) {
            	for (RecentChannelsListener cb : Callbacks) {
            		cb.onRecentSelected(r);
            	}
        	} else {
            	for (RecentChannelsListener cb : Callbacks) {
            		cb.onRecentCanceled();
            	}
        	}
		} 
	};

	public void addCallbacks(RecentChannelsListener cb) {
		Callbacks.add(cb);
	}
	
	/**
	 * Scales height from 0 to full over 300 ms with width unchanged, about a pivot one pixel in
	 * from the top left corner, so the list unrolls downward.
	 */
	public void doMagic() {
		Animation aniShow = new ScaleAnimation(1, 1, 0, 1, 1, 1);
        aniShow.setDuration(300);
		startAnimation(aniShow);
	}
	
	public void setData(channelInfo[] in) {
		// Null or empty input leaves the old data in place and only tells each listener the view
		// was canceled.
		if (in == null || in.length == 0) {
			for (RecentChannelsListener cb : Callbacks) {
    			cb.onRecentCanceled();
        		Log.i("recentView", "null input");
    		}
			return;
		}
		infos = in;
		infoAdapter = new channelInfoAdapter(cont, R.layout.channel_info_item_layout, infos);
		// Starts on index 1, the entry after the first, matching setSelection below; a single
		// entry starts on itself.
		int first = Math.min(1, infos.length - 1);
		infoAdapter.setSelectedPos(first);
		theList.setAdapter(infoAdapter);
		theList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				infoAdapter.setSelectedPos(position);
				infoAdapter.notifyDataSetChanged();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		theList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stops the timer so the click is not followed by a second, timed report.
				mHandler.removeCallbacks(runSelectionDone);
				for (RecentChannelsListener cb : Callbacks) {
					cb.onRecentSelected(position);
				}
			}
		});
		theList.setSelection(first);
		theList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Example: with three entries and nothing else happening, onRecentSelected(1) fires 2.5
		// seconds later.
		delayedSelecionDone();
	}
	
	/**
	 * Needs a successful setData first. From position 0 it wraps to the last entry.
	 */
	public void selectPrev() {
		int p = infoAdapter.getSelectedPos() -1;
		if (p < 0) p = infos.length -1;
        infoAdapter.setSelectedPos(p);
        infoAdapter.notifyDataSetChanged();
        delayedSelecionDone();
	}

	public void selectNext() {
		// From the last entry it wraps to 0; every move pushes the timed report back to a full 2.5
		// seconds.
		int p = infoAdapter.getSelectedPos() + 1;
		if (p >= infos.length) p = 0;
        infoAdapter.setSelectedPos(p);
        infoAdapter.notifyDataSetChanged();
        delayedSelecionDone();
	}

	public void selectCurrentNow() {
		// Dropping the pending run first means the report is made once, on the next handler pass
		// rather than inside this call.
		mHandler.removeCallbacks(runSelectionDone);
		mHandler.post(runSelectionDone);
	}

	/**
	 * Restarts the full 2.5-second wait without moving the highlight.
	 */
	public void postpone() {
		delayedSelecionDone();
		
	}
	
	/**
	 * A list taken off the screen makes no timed pick.
	 */
	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeCallbacks(runSelectionDone);
		super.onDetachedFromWindow();
	}

	private void delayedSelecionDone() {
		// Removing before posting keeps at most one timed report pending.
		mHandler.removeCallbacks(runSelectionDone);
		mHandler.postDelayed(runSelectionDone, SELECTION_TIMEOUT);		
	}

}
