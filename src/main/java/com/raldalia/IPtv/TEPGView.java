/*
 * Shows a channel's programme guide as a horizontally scrolling strip of text boxes, five pixels
 * per minute, with a red pointer at the current time and a blue pointer at a shifted or paused
 * moment. refreshEPG starts an asynchronous HTTP fetch, and onComplete parses that day's lines
 * into the shared epg list and draws the new boxes. It then either fetches the next day or
 * finishes by adding the container and starting a once-a-minute refresh. Times are minutes of the
 * day, and init must run before refreshEPG because it creates the handler and the container.
 */
package com.raldalia.IPtv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;

@SuppressLint("ViewConstructor")
public class TEPGView extends HorizontalScrollView implements httpRequestTask.Callback
{
	private final static String TAG = "IPtv";

	private final int	PAD_LEFT	= 40;
	/**
	 * Pixels per minute of programme time, so a 30-minute show is 150 pixels wide.
	 */
	private final	float	time_pixel_q	= 5; 
	/**
	 * Minutes given to an item whose duration is still 0 when drawn, such as the last show of a
	 * fetched day, which has no follower.
	 */
	private final	int		ITEM_UNDEFINED_DURATION = 90;
	/**
	 * Height of both time pointers; replaced by the measured height of a programme box once
	 * drawing ends.
	 */
	private			int 	THIS_HEIGHT = 25; /* To be measured. This is just for start */
	/**
	 * How many minutes past now are drawn; set again by refreshEPG.
	 */
	private			int		MINUTES_RANGE = 300;
	private			final int		REFRESH_INTERVAL_MS = 60000;

	private RelativeLayout mainContainer;	
	private Handler 	mHandler;
		
	private View timePointer, 
						timePointerNow; // the current time 
	
	/**
	 * Minute of the day drawn at x = 0 of the container; every box and pointer is placed relative
	 * to it.
	 */
	private int		timeOffset = 0;
	
	private LinkedList<EPGItem> epg	= null;

	channelInfo chInfo;

	/**
	 * Seconds the playback lags behind now; 0 means live.
	 */
	private int					timeShift							= 0;
	/**
	 * Shifted moment at which playback was paused, or null when not paused.
	 */
	private Calendar				pausedAt							= null;
	/**
	 * Earlier days still to fetch before the strip is complete; 1 or 0 at each refresh, counted
	 * down in onComplete.
	 */
	private int					dailyEpgLeft						= 0;

	public final static int	EPG_RESULT_SUCCESS			= 1;
	public final static int	EPG_RESULT_FAIL				= 2;
	
	/**
	 * Told once per refresh whether the guide was fetched and drawn.
	 */
	public interface TEPGViewResult
	{  
		public void onEpgResult(int resultCode);
	}

	private TEPGViewResult 							events;

	
	/**
	 * Constructor
	 */
	public TEPGView(Context context)	{
		// Leaves events, handler and container unset, so init must be called before refreshEPG.
		super(context);
	}
	
	/** 
	 * Constructor
	 */
	public TEPGView(Context context, TEPGViewResult _events)
	{
		super(context);
		init(_events);
	}

	public void init(TEPGViewResult _events)
	{
		setFocusable(false);
		events = _events;
	    FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(kSettings.measured_screen_x - 80, LayoutParams.WRAP_CONTENT);
	    setLayoutParams(frameLayoutParams);
	    mainContainer = new RelativeLayout(getContext());
	    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mainContainer.setLayoutParams(lp);
		setBackgroundDrawable(getResources().getDrawable(R.drawable.main_background));

		mHandler = new Handler();
	}

	public void refreshEPG(channelInfo chInfo)
	{
		// Draws one and a half times the channel's range, e.g. a 120-minute range gives 180
		// minutes.
		MINUTES_RANGE = (int) Math.round(chInfo.tsInfo.rangeMinutes * 1.5);
		this.chInfo = chInfo;
		
		Calendar c = Calendar.getInstance(); 
		int dayHours = c.get(Calendar.HOUR_OF_DAY);
		// Up to 04:59 the previous day is fetched first, so shows that began before midnight are
		// in the list.
		if (dayHours <= 4) {
			dailyEpgLeft = 1;
		} else 
			dailyEpgLeft = 0;  
		
		// A new empty list makes readTheEpg reset timeOffset and onComplete draw from index 0.
		epg = new LinkedList<EPGItem>();
		getEpgDay();
	}
	
	private Runnable runGetEpgDay = new Runnable() {
		@Override
		public void run() {
			getEpgDay();
		}
	};
	
	private void getEpgDay()
	{
	    Calendar c = Calendar.getInstance(); 
	    // With dailyEpgLeft 1 this asks for yesterday, with 0 for today.
	    c.add(Calendar.DATE, dailyEpgLeft * -1);

		/* Make a HTTP request to get the EPG */
		String dateReq = (String) DateFormat.format("yyyy-MM-dd", c.getTime()); 
		String requestStr = kSettings.epg_full_url + "?chan=" + chInfo.number + "&date=" + dateReq + "&clientid=" + kSettings.clientId;
		httpRequestTask epgPlease = new httpRequestTask();
		epgPlease.setTimeout();
		// The result arrives in onComplete or onError.
		epgPlease.addObserver(this);
		epgPlease.execute(requestStr);
	}
	
	private boolean readTheEpg(String in)
	{
		// The offset is found once a refresh, so the boxes of both days share it.
		if (epg.isEmpty()) timeOffset = 0;
		/* 
		 * Each line of the EPG page is an item in the following format: "19:00 Name of the program" 
		 */
		String[] lines = in.split(System.getProperty("line.separator")); 
		EPGItem lastItem, thisItem;
		
	    Calendar c = Calendar.getInstance(); 
		int timeNow = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);

	    try {
			if (lines.length > 0)
			{
				lastItem = null;
				for (int i = 0; i < lines.length; i++)
				{
					// "19:00 Name" gives the parts 19 and 00; a part that does not parse as a
					// number ends the read with false.
					String[] itemTime =  lines[i].split(" ")[0].split(":");
					// A line with no ':' in its first word is no show and is skipped.
					if (itemTime.length > 1) 
					{
						int thisHour = Integer.parseInt(itemTime[0]);
						int thisMin = Integer.parseInt(itemTime[1]);

						thisItem = new EPGItem();
						// The whole line, time included, becomes the box text.
						thisItem.name = lines[i];
						thisItem.time = thisHour * 60 + thisMin;
						// Shows of the previous day get negative minutes, e.g. 23:30 becomes 1410
						// - 1440 = -30, so both days lie on one axis.
						thisItem.time -= dailyEpgLeft * (60 * 24); 
						epg.add(thisItem);
						if (lastItem != null)
						{
							// Each duration is the gap to the next show, so the last line of a day
							// keeps 0.
							lastItem.duration = thisItem.time - lastItem.time;
							// The first show whose follower starts after now minus the range sets
							// the offset: with now 600, range 180 and shows at 360 and 450, 450 >
							// 420 gives timeOffset 360.
							if ((timeOffset == 0) && (thisItem.time > timeNow - MINUTES_RANGE))
							{
								timeOffset = lastItem.time;
							}
						}
						lastItem = thisItem;
					}
				}
				return true;
			}
			else
			{
				Log.e(TAG, "Error parsing the epg");
				return false;
			}
		} catch (NumberFormatException e) { 
			e.printStackTrace();
			return false;
		}
	}
	
	public Calendar pausedCalendar()
	{
		return pausedAt;
	}
	
	public void scrollToTime()
	{
		scrollToTime(true);
	}
	
	public void scrollToTime(boolean smooth)
	{
		Calendar c = Calendar.getInstance();
		int timeNow = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		scrollToTime(timeNow, smooth);
	}
	
	/**
	 * This function scrolls the view to a certain time on the EPG.
	 * The time should be given in TS time mainly to be used multiple times
	 * during a set shifted time.
	 *  
	 * @param time - given time in total minutes 
	 */
	 public void scrollToTime(int time, boolean smooth)
	 {
		 time -= timeOffset; // remove the offset
		 int w = getWidth()-getPaddingLeft()-getPaddingRight();
		 // Centres the time in the visible width: offset 900, time 1140 and width 1000 give 240 *
		 // 5 - 500 = 700.
		 int screenX			= Math.round(time * time_pixel_q - (w / 2));
		 if (smooth)
			 smoothScrollTo(screenX, 0);
		 else
			 scrollTo(screenX, 0);
	 }
	 
	 /**
	  * Converts a minute of the day to an x position in the container by subtracting timeOffset
	  * first.
	  */
	 private int timeToPosition(int time)
	 {
		 return timeToPixels(time - timeOffset);
	 }

	 private int timeToPixels(int time)
	 {
		 return Math.round(time * time_pixel_q);
	 }

	 private void addToTime(RelativeLayout container, View what, int time, int width, int height)
	 {
		 // Width is given in minutes and turned into pixels; the left margin places the view at
		 // its time.
		 RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(Math.round(width * time_pixel_q), height);
		 rp.leftMargin	= timeToPosition(time);
		 rp.topMargin	= 0;
		 container.addView(what, rp);
	 }

	 /**
	  * onComplete refresh the epg from received result from a HTTP request
	  * Used asynchronously through httpRequestTask class  
	 */
	 public void onComplete(String result) {
		int drawn = epg.size(); // boxes of an earlier day are drawn already
		if ( !readTheEpg(result) || epg.isEmpty()) {
			events.onEpgResult(TEPGView.EPG_RESULT_FAIL);
			return;
		}
		
        // Only items added by this read are drawn, so boxes already drawn are not duplicated.
        Iterator<EPGItem> iter = epg.listIterator(drawn);

        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);

        float ts = getResources().getDimension(R.dimen.iptv_medium_text_size);

        TextView text = null;

        while (iter.hasNext())
		{
			EPGItem item = iter.next();
			if (item.duration == 0) { // duration unknown
				item.duration = ITEM_UNDEFINED_DURATION;    			
			}

			// Skips shows before the offset and those starting a full range or more after now.
			if ((item.time < timeOffset) || item.time >= MINUTES_RANGE + now) { // outside the displayed range
				continue;
			}
			
			/* Add a boxed textview to the container */
			text = new TextView(getContext());
			text.setText(item.name);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
			text.setWidth(timeToPixels(item.duration));
			text.setMaxLines(1);
			text.setTextAppearance(getContext(), android.R.attr.textAppearanceLarge);
			text.setBackgroundResource(R.drawable.gradient_1);
			addToTime(mainContainer, text, item.time, item.duration, LayoutParams.WRAP_CONTENT);
		}

		// Counts the fetched day off; after an earlier day, today is fetched next through the
		// handler.
		dailyEpgLeft--;
		if (dailyEpgLeft >= 0) {
			mHandler.post(runGetEpgDay);
		} else {

            // Measures the last drawn box to size both pointers.
            THIS_HEIGHT = kSettings.measureHeight(text);
            timePointerNow = new View(getContext());
            timePointerNow.setBackgroundColor(Color.RED);
            timePointerNow.setAlpha(0.5f);

            addToTime(mainContainer, timePointerNow, now, 1, THIS_HEIGHT);

            addView(mainContainer);
            // Clears pending posts so only one refresh loop runs.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.post(runRefresh);

            events.onEpgResult(TEPGView.EPG_RESULT_SUCCESS);
        }
	}

	/**
	 * Moves an already placed pointer to an x position; a pointer not yet created is ignored.
	 */
	private void setPointerTo(View pointer, int position)
	 {
		 if (pointer != null) {
			 RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) pointer.getLayoutParams();
			 rp.leftMargin = position;
			 pointer.setLayoutParams(rp);
		 }
	 }

	 /**
	  * Live mode: moves the red pointer to now and centres the view on it.
	  */
	 public void updateTime()
	 {
	        Calendar c = Calendar.getInstance();
	        int newX = timeToPosition(c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));

	        setPointerTo(timePointerNow, newX);
	 		scrollToTime(); // keep the EPG scrolled to the current time
	 }
	 
	 public void freezeTime()
	 {
		 // The pause point is the shifted moment, now minus timeShift seconds.
		 pausedAt = Calendar.getInstance();		 
		 if (timeShift > 0) 
			 pausedAt.add(Calendar.SECOND, timeShift*-1); // it will revert to the last point and adjust from there on 
		 updateShiftedTime();
	 }
	 
	 /**
	  * Turns the pause into a lag: timeShift becomes the seconds since pausedAt, and is returned.
	  */
	 public int unfreezeTime()
	 {
		 if (pausedAt != null) {
	        Calendar c = Calendar.getInstance();
			// Seconds since the pause, also over midnight.
			timeShift = (int) ((c.getTimeInMillis() - pausedAt.getTimeInMillis()) / 1000);
			pausedAt = null;		 
		 } 
		 updateShiftedTime();
		 return timeShift;
	 }
	
	 public EPGItem getShiftedEpg()
	 {
		 return getShiftedEpg(0);
	 }
	 
	 /**
	  * Finds the show covering the shifted minute and returns it, the next one for a positive
	  * direction or the previous one for a negative direction, or null at either end or when no
	  * show covers it.
	  */
	 public EPGItem getShiftedEpg(int direction)
	 {
		// find the epg from the last shifted moment
		Iterator<EPGItem> i = epg.iterator();
		EPGItem item;

	    Calendar c = Calendar.getInstance();
	    c.add(Calendar.SECOND, timeShift*-1);		
		int min = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);	

	    int index = 0;
		while (i.hasNext()) {
			item = i.next();
			if ((item.time <= min) && ((item.time + item.duration) > min))
			{
				if (direction == 0) {
					return item;
				} else if (direction > 0) { // get the next one
					return index + 1 < epg.size() ? epg.get(index + 1) : null; 
				} else { // the previous one
					return index > 0 ? epg.get(index - 1) : null; 						
				}
			}
			index++;
		} 
		return null;
	 }
	 
	 /**
	  * Sets a lag in whole minutes and ends any pause; a lag of 0 returns to live.
	  */
	 public void shiftTime(int byMinutes)
	 {
		timeShift = (byMinutes * 60);
		pausedAt = null; 
		if (timeShift == 0) { /* remove the shifted time pointer and return */
			if (timePointer != null) {
				mainContainer.removeView(timePointer);
				timePointer = null;
			}
			updateTime(); /* returning to current time */
			return;
		}
		updateShiftedTime();		
	 }
	 
	 public void updateShiftedTime()
	 {
	    Calendar c = Calendar.getInstance();

		// The red pointer follows real time even in shifted mode.
		setPointerTo(timePointerNow, timeToPosition(c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)));

		int min;
		if (pausedAt != null) {
			// While paused the lag grows with the seconds since the pause, and the shown moment
			// stays at pausedAt.
			this.timeShift = (int) ((c.getTimeInMillis() - pausedAt.getTimeInMillis()) / 1000);
			c = pausedAt;
		} else			
			c.add(Calendar.SECOND, timeShift*-1);
		
		min = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);

		int newX = timeToPosition(min);
		// Positions before the offset are held at the left edge.
		if (newX < 0) 
			newX = 0;

		if (timePointer == null) {
			/* Start point */
			timePointer = new View(getContext());
			timePointer.setBackgroundColor(Color.BLUE);
			timePointer.setAlpha(0.5f);
			// The blue pointer is created once, at the shifted minute.
			addToTime(mainContainer, timePointer, min, 1, THIS_HEIGHT);
		} else {
			/* still running but jumping within the video */
			setPointerTo(timePointer, newX);
		}

		/* Finally scroll to the shifted time */
		scrollToTime(min, true);
	 }
	 
	 /**
	  * A failed fetch is reported like a failed parse.
	  */
	 public void onError(String error_msg) {
		 Log.e(TAG, "Error : " + error_msg);
		 events.onEpgResult(TEPGView.EPG_RESULT_FAIL);
	 }
	 
	 /**
	  * Chooses shifted mode while lagging or paused, otherwise live mode.
	  */
	 private void refreshMe()
	 {
		if ((timeShift > 0) || (pausedAt != null))
			updateShiftedTime();
		else
		 	updateTime();
	 }

	/**
	 * Repeats every minute while a guide exists; onDetachedFromWindow stops it.
	 */
	private Runnable runRefresh = new Runnable() {
        @Override
        public void run() {      
        	if (epg != null) {
        		refreshMe();
        		mHandler.postDelayed(this, REFRESH_INTERVAL_MS);
        	}
        }
    };
    
	@Override
	protected void onDetachedFromWindow() {
		if (mHandler != null) {
			// Removes the refresh loop and any pending fetch so nothing runs on a detached view.
			mHandler.removeCallbacksAndMessages(null);
		}
		super.onDetachedFromWindow();
	}
    
}
