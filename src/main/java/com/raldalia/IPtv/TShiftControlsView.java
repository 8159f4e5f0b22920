/*
 * Builds an on-screen time-shift panel for a live channel: a pause/play button above a row holding
 * a rewind button, a programme-guide view and a fast-forward button, driven by clicks or remote
 * keys. Each rewind step adds to currentTimeShift (seconds behind live), clamps it to the
 * channel's archive range, moves the guide view and rebuilds an archive request URL for that
 * moment in the past. The URL goes to events after WAIT_MS and is offered again every WAIT_MS
 * until the listener accepts it. Pausing from live sends a HEAD request and keeps its
 * Content-Length as a byte offset, added as start_byte on resume. init must be called before any
 * shift or pause, since those read chInfo and events.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Calendar;

import org.apache.http.Header;

public class TShiftControlsView extends LinearLayout {
	
	/**
	 * Minutes moved per rewind or fast-forward step; rewind passes it as a positive value because
	 * the shift counts backwards from live.
	 */
	public static final int TSHIFT_STEP_MINUTES = 1;
	public static int[] HandledKeys = new int[] { 
		KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
		KeyEvent.KEYCODE_MEDIA_NEXT,
		KeyEvent.KEYCODE_DPAD_RIGHT,
		KeyEvent.KEYCODE_Z,
		KeyEvent.KEYCODE_X,
		KeyEvent.KEYCODE_MEDIA_REWIND,
		KeyEvent.KEYCODE_MEDIA_PREVIOUS,
		KeyEvent.KEYCODE_DPAD_LEFT,
		KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
		};
	private static final int IMG_WIDTH = 40;
	/**
	 * View ids given to the buttons and the guide view; ControlBtnClick switches on these ids to
	 * pick the action.
	 */
	private static final int ID_RWND = 1;
	private static final int ID_FFWD = 2;
	private static final int ID_PPAUSE = 3;
	private static final int ID_EPGV = 4;
	
	/**
	 * Idle time after which runHideMe makes the panel invisible; each shift, resume, init or
	 * re-show restarts this countdown.
	 */
	public static final int TSHIFT_HIDE_AFTER_MS = 15000;
	

	static {
	    // Must run before any isHandled call, because binarySearch on an unsorted array gives
	    // undefined results.
	    Arrays.sort(HandledKeys);
	}

	public static boolean isHandled(int keyCode) {
	    // Binary search
	    return Arrays.binarySearch(HandledKeys, keyCode) >= 0;
	}

	public int channelID;

	public interface TshiftControlsItf {
		boolean OnPlaybackRequested(String url);
		void OnTshiftError();
		boolean OnTshiftPlayPause();
		}
	public TshiftControlsItf events;
	private Handler mHandler = new Handler();
	
	/**
	 * TS_PAUSED is a pause taken while live, and TS_SHIFTED_AND_PAUSED is a pause during archive
	 * playback; shiftPause moves between the states.
	 */
	public enum TShiftStatus {
		TS_NOT_SHIFTED,
		TS_SHIFTED,
		TS_PAUSED,
		TS_SHIFTED_AND_PAUSED
	}

	/**
	 * Byte offset taken from the Content-Length of the HEAD response sent when pausing from live;
	 * it stays 0 until such a response arrives.
	 */
	private long resumeAtByte = 0;
	/**
	 * Seconds behind live, kept within 0..rangeMinutes*60 by ensureShiftRange; a larger value
	 * means further into the past.
	 */
	private int currentTimeShift = 0;
	private ImageView rewndBtn;
	private ImageView fastfwdBtn;
	private ImageView pauseBtn;
        private TEPGView epgView;
	private TShiftStatus status = TShiftStatus.TS_NOT_SHIFTED;
	private channelInfo chInfo;
	private final int WAIT_MS = 600;
	/**
	 * Offers requestUrl to the listener and reposts itself when the listener returns false, so the
	 * offer repeats every WAIT_MS until accepted or until the handler's callbacks are cleared.
	 */
	private Runnable runRequestplaybak = new Runnable() {
		
		@Override
		public void run() {
			if ( !events.OnPlaybackRequested(requestUrl) ) {
				mHandler.postDelayed(this, WAIT_MS);
			}
		}
	};
	String requestUrl;
	
	
	
	public TShiftControlsView(Context context) {
		super(context);
		status = TShiftStatus.TS_NOT_SHIFTED;
		
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		LinearLayout level2 = new LinearLayout(context);
		level2.setOrientation(HORIZONTAL);
		
		
		rewndBtn = makeImgBtn(android.R.drawable.ic_media_rew, ID_RWND);
		fastfwdBtn = makeImgBtn(android.R.drawable.ic_media_ff, ID_FFWD);
		pauseBtn = makeImgBtn(android.R.drawable.ic_media_pause, ID_PPAUSE);
		
		rewndBtn.setLongClickable(true);
		fastfwdBtn.setLongClickable(true);
		
		
                // Field initializers run before this constructor body, so epgresult is already set
                // when it is passed here.
                epgView = new TEPGView(context, epgresult);
                epgView.setId(ID_EPGV);
                
		level2.setGravity(Gravity.CENTER);
		level2.addView(rewndBtn);
		
                level2.addView(epgView);
		level2.addView(fastfwdBtn);
                
                
		addView(pauseBtn);
		addView(level2);
	}
	
        /**
         * Jumps to the start of the adjacent guide entry in the given direction, treating
         * item.time as minutes since midnight. For example, at 20:30 with an entry starting at
         * 19:45 (1185), it calls shiftBy(1230 - 1185), which is 45 minutes back.
         */
        public void shiftToNext(int direction)
        {
            EPGItem item = epgView.getShiftedEpg(direction);
            if ( item != null)
            {
                Calendar c = Calendar.getInstance();
                // Reset first so that the += in shiftBy yields an absolute shift instead of adding
                // to the current one.
                currentTimeShift = 0;
                shiftBy(c.get(Calendar.HOUR_OF_DAY)*60 + c.get(Calendar.MINUTE) - item.time);
            }
            else {
                Log.e("IPtv", "Couldn't find next epg item");
            }
        }
        
        /**
         * Acts only on a failed guide load, passing it to OnTshiftError when a listener is set;
         * other results are ignored.
         */
        TEPGView.TEPGViewResult epgresult = new TEPGView.TEPGViewResult() {
			
			@Override
			public void onEpgResult(int result) {
					switch(result)
					{
					case TEPGView.EPG_RESULT_FAIL:
						if ( events  != null )
							events.OnTshiftError();
					break;
					}
			}
		};
		
	/**
	 * Rewind passes a positive step (further back) and fast-forward a negative one; clicks do
	 * nothing until init has set events.
	 */
	private OnClickListener ControlBtnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (events != null)
				switch(v.getId())
				{
					case ID_RWND:
					     shiftBy(TSHIFT_STEP_MINUTES);
					    break;
					case ID_FFWD:
						 shiftBy(-TSHIFT_STEP_MINUTES);  		
					    break;
					case ID_PPAUSE:  
						shiftPause();
					    break;
			          
				}			
		}
	};	
	
	// Reads Content-Length from the HEAD response; used as the byte offset to resume from
	private httpHeadTask.httpHeadTaskItf headResult = new httpHeadTask.httpHeadTaskItf()
	{

		@Override
		public void onError(String err) {
    		// Only logged; resumeAtByte keeps its earlier value, and a later resume uses that
    		// value.
    		Log.e("IPtv", "Headers for pause failed!");			
		}

		@Override
		public void onComplete(Header[] headers) {
			try {
				
				// If no Content-Length header is present, resumeAtByte is left unchanged; a
				// non-numeric value throws out of the loop and is only logged.
				for(int i=0; i<headers.length; i++)
				{
					if ( headers[i].getName().equalsIgnoreCase("Content-Length"))
					{
						resumeAtByte = Long.parseLong(headers[i].getValue());
						Log.i("IPtv", "Content lenth Value GOT! : " + resumeAtByte);
					}
				}
			} catch (NumberFormatException e) {
				Log.e("IPtv", "Couldn't get length!");
				e.printStackTrace();
			}
			
		}

		
	};
	
	
	
	/**
	 * Returns the name of the guide entry at the shifted time, or an empty string when the guide
	 * has none.
	 */
	public String getShiftedEpg()
        {
            EPGItem showNow = epgView.getShiftedEpg();
            String r = "";
            if ( showNow != null )
            {
                r = epgView.getShiftedEpg().name;
            }
            return r;
        }
        
	public int getCurrentShift() {
		return currentTimeShift;
		}


	/**
	 * Toggles pause as a state machine on status. From live it builds an archive URL for the
	 * current second, starts a HEAD request for it and freezes the guide (TS_PAUSED). Resuming
	 * from that state requests playback with the fetched start_byte. During archive playback it
	 * only toggles the player through OnTshiftPlayPause. The button icon is refreshed from the new
	 * status at the end.
	 */
	public void shiftPause()
	{
		switch(status)
		{
			case TS_SHIFTED:
				epgView.freezeTime();
				events.OnTshiftPlayPause();
				status = TShiftStatus.TS_SHIFTED_AND_PAUSED;
				// The hide timer is cancelled so the panel stays visible while paused.
				mHandler.removeCallbacks(runHideMe);
				break;
			case TS_PAUSED:
				// Adds the byte offset captured by headResult to the URL built when the pause
				// began.
				requestUrl += "&start_byte=" + resumeAtByte;
				currentTimeShift = epgView.unfreezeTime();
				mHandler.postDelayed(runRequestplaybak, WAIT_MS);
				status = TShiftStatus.TS_SHIFTED;
				mHandler.removeCallbacks(runHideMe);
				mHandler.postDelayed(runHideMe, TSHIFT_HIDE_AFTER_MS);
				break;
			case TS_SHIFTED_AND_PAUSED:
				currentTimeShift = epgView.unfreezeTime();
				events.OnTshiftPlayPause();
				status = TShiftStatus.TS_SHIFTED;
				mHandler.removeCallbacks(runHideMe);
				mHandler.postDelayed(runHideMe, TSHIFT_HIDE_AFTER_MS);
				break;
			case TS_NOT_SHIFTED:
			default:
					Calendar ca = Calendar.getInstance();
		            requestUrl = chInfo.tsInfo.baseURL + "?chan=" + chInfo.tsInfo.timeshift_id +"&date=" + DateFormat.format("yyyyMMdd", ca.getTime()) + 
	        				"&hr=" + ca.get(Calendar.HOUR_OF_DAY) + 
	        				"&min=" + ca.get(Calendar.MINUTE) + 
	        				"&sec=" + ca.get(Calendar.SECOND) +
	        				"&clientid=" + kSettings.clientId +
	        				"&clientpass=" + kSettings.clientPass;
	        		httpHeadTask head = new httpHeadTask();
	        		head.events = headResult;
	        		head.execute(requestUrl);
					
					epgView.freezeTime();
					// Clears any pending playback retry and hide timer on the handler before
					// entering the paused state.
					mHandler.removeCallbacksAndMessages(null);
					status = TShiftStatus.TS_PAUSED;
					events.OnTshiftPlayPause();
					mHandler.removeCallbacks(runHideMe);
				break;
		}
		
		pauseBtn.setImageResource(ppbtnResource());
		}
	
	/**
	 * A positive value moves further into the past. The total in seconds is clamped, passed to the
	 * guide in whole minutes and turned into an archive URL for now minus the shift; for example,
	 * currentTimeShift 300 gives a URL for five minutes ago. A zero shift clears the URL and marks
	 * the state as live. Without tsInfo nothing shifts, but the hide timer still restarts.
	 */
	public void shiftBy(int minutes)
		{
   		 	if (chInfo.tsInfo != null)
        	{
        		Log.i("IPtv", "Shifting by " + minutes + " minutes");
	        	currentTimeShift += minutes*60;
	        	ensureShiftRange();
	        	epgView.shiftTime(currentTimeShift/60);
	    		// Drops the previous retry loop so only the newest URL is requested; the hide
	    		// timer cleared here is restarted at the end.
	    		mHandler.removeCallbacksAndMessages(null);
	        	
	    		Calendar c = Calendar.getInstance();
	    		// Moves the clock back by the shift so the date, hour, minute and second name the
	    		// archive moment.
	    		c.add(Calendar.SECOND, currentTimeShift*-1);
	        	if (currentTimeShift != 0)
	        	{
		        	requestUrl = chInfo.tsInfo.baseURL + "?chan=" + chInfo.tsInfo.timeshift_id +"&date=" + DateFormat.format("yyyyMMdd", c.getTime()) + 
		        				"&hr=" + c.get(Calendar.HOUR_OF_DAY) + 
		        				"&min=" + c.get(Calendar.MINUTE) + 
		        				"&sec=" + c.get(Calendar.SECOND) +
		        				"&clientid=" + kSettings.clientId +
		        				"&clientpass=" + kSettings.clientPass;
		        	status = TShiftStatus.TS_SHIFTED;
	        	}
	        	else {
	        		requestUrl = "";
	        		status = TShiftStatus.TS_NOT_SHIFTED;
	        	}
	        	mHandler.postDelayed(runRequestplaybak, WAIT_MS);
	    	}
   		 mHandler.removeCallbacks(runHideMe);
   		 mHandler.postDelayed(runHideMe, TSHIFT_HIDE_AFTER_MS);
   	}
	
	/**
	 * Binds the channel and listener, loads the guide for the channel and starts the hide
	 * countdown; shifts and pauses depend on this call.
	 */
	public void init(channelInfo chInfo, TshiftControlsItf ev) {
		events = ev;
		this.chInfo = chInfo;
		channelID = chInfo.getId();
                epgView.refreshEPG(chInfo);
                mHandler.removeCallbacks(runHideMe);
                mHandler.postDelayed(runHideMe, TSHIFT_HIDE_AFTER_MS);
		}

	/**
	 * The first argument is the drawable and the second the view id; the button is a square of
	 * IMG_WIDTH wired to ControlBtnClick.
	 */
	private ImageView makeImgBtn(int id, int idx) {
		ImageView img = new ImageView(getContext());
		img.setId(idx);
		img.setImageResource(id);
		img.setClickable(true);
		LayoutParams lparams = new LayoutParams(IMG_WIDTH, IMG_WIDTH);
		img.setLayoutParams(lparams);
		img.setOnClickListener(ControlBtnClick );
		return img;
		}
	
	/**
	 * Shows the play icon while either paused state holds, and the pause icon otherwise.
	 */
	private int ppbtnResource() {
		int id;
		switch(status)
		{
			case TS_PAUSED:
			case TS_SHIFTED_AND_PAUSED:
				id = android.R.drawable.ic_media_play;
				break;
			default:
				id = android.R.drawable.ic_media_pause;
				break;
		}
		return id;
	}
	
	@Override
	protected void onDetachedFromWindow()
		{
		if ( mHandler != null )
			{
				// Drops pending retries and the hide timer so none of them run against a detached
				// view.
				mHandler.removeCallbacksAndMessages(null);
			}
		super.onDetachedFromWindow();
		}
	/**
	 * Clamps currentTimeShift to 0..rangeMinutes*60 seconds; for example, rangeMinutes 120 caps it
	 * at 7200. Without channel or time-shift info the value is left unchanged.
	 */
	private void ensureShiftRange() {
		if ( chInfo != null  ) // sanity check
		{
			if ( chInfo.tsInfo != null )
		        {
		        	if ( currentTimeShift < 0 )
		        	{
		        		currentTimeShift = 0;
		        	} else
		        		if ( currentTimeShift > chInfo.tsInfo.rangeMinutes*60 )
						{
		        			currentTimeShift =  chInfo.tsInfo.rangeMinutes*60;
						}
				}
		}
	}
	
	private Runnable runHideMe = new Runnable() {

		@Override
		public void run() {
			setVisibility(INVISIBLE);
		}
		};
	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
	    super.onVisibilityChanged(changedView, visibility);
	    // Restarts the hide countdown only when this panel itself becomes visible, not when a
	    // child view changes.
	    if ( changedView == this && visibility == View.VISIBLE) {
	    	mHandler.removeCallbacks(runHideMe);
  		 	mHandler.postDelayed(runHideMe, TSHIFT_HIDE_AFTER_MS);
	    }
	}

	/**
	 * Maps remote keys to the same actions as the buttons and returns true when the key is
	 * consumed. Step keys act on every auto-repeat, so holding them keeps shifting; programme
	 * jumps and play/pause act only on the first press.
	 */
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		
    	switch(keyCode)
    	{
    		case KeyEvent.KEYCODE_DPAD_LEFT:
        	case KeyEvent.KEYCODE_MEDIA_REWIND:
        		shiftBy(TSHIFT_STEP_MINUTES);
        		break;
        	case KeyEvent.KEYCODE_DPAD_RIGHT:
        	case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        		shiftBy(-TSHIFT_STEP_MINUTES);
        		break;
        	case KeyEvent.KEYCODE_X:
        	case KeyEvent.KEYCODE_MEDIA_NEXT:
        		if ( event.getRepeatCount() == 0 )
        		{
        			shiftToNext(1);
        		}
        		break;
        	case KeyEvent.KEYCODE_Z:
        	case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
       		if ( event.getRepeatCount() == 0 )
        		{
        			shiftToNext(-1);
        		}
        		break;        		
        	case KeyEvent.KEYCODE_SPACE:
        	case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        	case KeyEvent.KEYCODE_F5:
           		if ( event.getRepeatCount() == 0 )
        		{
           			shiftPause();
        		}
        		break;
			default:
				res = false;
        	}
		return res;
	}
}
