/*
 * Shows the newest log lines in a TextView and drops the oldest line after each 4 s without a
 * push. A Handler re-posts stepTime every 200 ms to count down, so the object must be created on a
 * thread with a Looper. stop() ends the ticking.
 */
package com.raldalia.IPtv;

import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class kDebugLog {
	private Queue<String> tehList = new LinkedList<String>();
	/**
	 * Starts at 0, so each push is dropped at once and nothing is shown until the first expiry
	 * sets the cap to 7.
	 */
	public int maxLines = 0;
	TextView tv;
	private static final int TIMEOUT_MS = 4000;
	private static final int STEP_MS = 200;
	private int timeOut = TIMEOUT_MS;
    private Handler mHandler = new Handler();	
    
    private Runnable stepTime = new Runnable() {
        public void run() {
        	// Reaches 0 after 20 ticks of 200 ms without a push.
        	if (timeOut<=0) {
        		remove();
        		printSome();
        		timeOut = TIMEOUT_MS;
        		if (kSettings.doDisplayDebug ) maxLines = 7; else maxLines = 0;
        	}
        	// Re-posting itself keeps the ticks going until stop() is called.
        	mHandler.postDelayed(stepTime, STEP_MS);
        	timeOut -= STEP_MS;
        }
    };

	public kDebugLog(TextView tvout)  {
		tv = tvout;
        mHandler.postDelayed(stepTime, TIMEOUT_MS);	
	};
	
	/** Stops the ticks, when the activity that shows the log goes. */
	public void stop() {
		mHandler.removeCallbacks(stepTime);
	}

	public boolean isEmpty()	{
		return tehList.isEmpty();
	}
	public void push(String message) {// FIFO
		Log.d("IPtv", "myLog: " + message);
		tehList.add(message);
		// With a cap of 7, the eighth push drops the oldest line.
		if (tehList.size() > maxLines)
			tehList.remove();
		printSome();
		// Restarting the countdown keeps recent lines on screen for another 4 s.
		timeOut = TIMEOUT_MS;
	}
	private void remove() {
		if (!tehList.isEmpty())
			tehList.remove();
	}
	
	public String getSome(int count) {
		String res = "";
		
		Iterator<String> I = tehList.iterator();
		for(int i=0;I.hasNext() && (i<count);i++) {
			res = res + I.next() + "\n";
		}
		return res;
	}


	public void printSome() {
		tv.setText(getSome(this.maxLines));
	}
	 
	
}
