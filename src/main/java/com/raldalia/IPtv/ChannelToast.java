/*
 * A bottom-centred overlay that shows a channel name above a programme line, split by a one-pixel
 * white rule, and hides itself after a delay. Each show or hide call first cancels any running
 * sway animation. The show calls then set the text and visibility and reschedule the one shared
 * runHide on the view's Handler, so only the timer from the latest call counts. aniMove starts a
 * left-right sway that restarts itself from its end listener until a show or hide call clears
 * aniSet1.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChannelToast extends RelativeLayout {

	private LinearLayout container;
	private TextView chName,chShow ;
	private Handler mHandler =  new Handler();
	/**
	 * Delay in milliseconds before runHide fires (six seconds), used by showMeGood, reShow and
	 * non-persistent showMe.
	 */
	private final int SHOW_TOAST_DURATION = 6000 ;
	Context cont ;
	private LayoutInflater inflater ;
	/**
	 * Length in milliseconds of each leg of the sway in aniMove, so one full back-and-forth cycle
	 * takes 10000 ms.
	 */
	private static final int ANI_DIRATION = 5000 ;

	boolean measured = false ;
	
	public ChannelToast(Context context) {
		super(context);
		
		setGravity( Gravity.BOTTOM |Gravity.CENTER_HORIZONTAL );
		
		// The small-menu setting gets a thin even padding. Otherwise each side gets 20% of the
		// measured screen width, e.g. 1280 gives 256 px, plus 50 px below so the box sits above
		// the bottom edge.
		if ( kSettings.doForceSmallMenu ){
			setPadding(5,5,5,5);
		}
		else{
			int sidepadd = Math.round(kSettings.measured_screen_x*0.2f) ;
        	setPadding(sidepadd,0,sidepadd,50);	
		}
		
		setMinimumHeight(100) ;
		
		// Starts hidden and becomes visible only through showMeGood, reShow or showMe.
		setVisibility(View.INVISIBLE);

		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		
		// Fixed width from a dimension resource, with a height that follows the two text lines.
		LayoutParams lp = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.iptv_chantoast_width),LayoutParams.WRAP_CONTENT );
		
		container.setLayoutParams(lp);
		
		container.setBackgroundDrawable( getResources().getDrawable(R.drawable.toast_background) );

		chName = new TextView(context);
		chName.setTextSize(30);
		
        View sep = new View(context);
        sep.setBackgroundColor(Color.WHITE);
        sep.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,1));

        chShow = new TextView(context);
        chShow.setTextSize(25);
        
        container.addView(chName);
        container.addView(sep);
        container.addView(chShow);
    	addView(container);

	}

	
	/**
	 * Shows the name in cyan, where showMe uses white. Unlike showMe it checks neither null nor
	 * empty text, and it always schedules the hide.
	 */
	public void showMeGood( String name, String show ){
		
		if ( aniSet1 != null ) {
			aniSet1.cancel();
			aniSet1 = null ;
			Log.i("IPtv", "chantoast showmegood - stopping anim");
		}
		
		chName.setTextColor(Color.CYAN );
		
		chName.setText(name);
		chShow.setText(show);
		
		this.setVisibility(View.VISIBLE);
	
			// Removing the pending hide first keeps one timer at most, so repeated calls keep the
			// toast up for six seconds from the latest call.
			mHandler.removeCallbacks(runHide);
			mHandler.postDelayed( runHide, SHOW_TOAST_DURATION);
		
	}
	
	
	/**
	 * Shows the toast again with whatever text it already holds and restarts the six-second hide
	 * timer.
	 */
	public void reShow(){
		
		if ( aniSet1 != null ) {
			Log.i("IPtv", "chantoast showme - stopping anim");
			aniSet1.cancel();
			aniSet1 = null ;
		}
		
		setVisibility(View.VISIBLE);
		mHandler.removeCallbacks(runHide);
		mHandler.postDelayed( runHide, SHOW_TOAST_DURATION);
		
	}
	
	public void showMe( String name , String show, boolean persistent){
		
		if ( aniSet1 != null ) {
			Log.i("IPtv", "chantoast showme - stopping anim");
			aniSet1.cancel();
			aniSet1 = null ;
		}
		// Null text, or a name and show that are both empty, returns before anything is shown,
		// though a running animation has already been cancelled.
		if ( show == null ) return ;
		if ( name == null ) return ;
		if ( name.isEmpty() && show.isEmpty()) return ;
		
		chName.setTextColor(Color.WHITE );
		
		chName.setText(name);
		chShow.setText(show);
		
		this.setVisibility(View.VISIBLE);
		
		mHandler.removeCallbacks(runHide);
		
		// A persistent toast stays up until hideNow runs or a later non-persistent call schedules
		// runHide.
		if ( ! persistent )
			mHandler.postDelayed( runHide, SHOW_TOAST_DURATION);
			
		
	}
	public void showMe( String name , String show){
		showMe(name,show,false) ;
	}
	
	
	/**
	 * Hides at once and drops any pending hide, so a timer from an earlier show cannot fire later.
	 */
	public void hideNow(){
		if ( aniSet1 != null ) {
			Log.i("IPtv", "chantoast hidenow -  stopping anim");
			aniSet1.cancel();
			aniSet1 = null ;
		}
		
		mHandler.removeCallbacks(runHide);
		setVisibility(View.INVISIBLE);
	}

	/**
	 * A single Runnable instance, because removeCallbacks only matches the same object that was
	 * posted.
	 */
	private Runnable runHide = new Runnable() { public void run() {
			ChannelToast.this.setVisibility(View.INVISIBLE) ;
		}}	;
	
		
		/**
		 * Absolute pixel offsets for the sway: from 40 px left to 40 px right, with no vertical
		 * movement.
		 */
		int p1x = -40 ;
		int p1y = 0 ;
		int p2x = 40 ;
		int p2y = 0 ;
		Animation anim1;
		Animation anim2;
		AnimationSet aniSet1 ;

		
	public void aniMove(){
		
		Log.i("IPtv", "Cantoast width is : "+this.getWidth() + " h= "+ this.getHeight() ) ;
		
		aniSet1 = new AnimationSet(true);

		anim1 = new TranslateAnimation(
						Animation.ABSOLUTE,   p1x ,
			            Animation.ABSOLUTE ,  p2x,
			            Animation.ABSOLUTE ,  p1y  ,
			            Animation.ABSOLUTE ,  p2y 
			    		);
		anim1.setDuration(ANI_DIRATION);
		aniSet1.addAnimation(anim1);
		
		
		// The reverse leg, from +40 back to -40, is delayed by one leg length so it runs after
		// anim1 and ends where the cycle starts.
		anim2 = new TranslateAnimation(
				Animation.ABSOLUTE,  p2x  ,
	            Animation.ABSOLUTE ,  p1x ,
	            Animation.ABSOLUTE ,  p2y  ,
	            Animation.ABSOLUTE ,  p1y 
	    		);
		anim2.setDuration(ANI_DIRATION);
		anim2.setStartOffset(ANI_DIRATION);
		aniSet1.addAnimation(anim2);
		
		aniSet1.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation arg0) {
				// loop the back-and-forth movement until it is cancelled
				if ( aniSet1 != null )  {
					Log.i("IPtv", "trying to trestart aniSet"  );
					startAnimation(aniSet1);
				}
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});
		
		startAnimation(aniSet1);

	}
	
	

}
