/*
 * A horizontally scrolling row of NUM_DAYS date labels that starts at today and steps one day per
 * label, into the past when the direction is 0 and into the future otherwise. Taps, goLeft and
 * goRight, flings and the end of a drag all go through setCurrentSelection. That method scrolls
 * the chosen label to the left edge, moves the activated state onto it and reports its index to
 * the listener. The reported index is the number of days from today, and setOnDatePicked must be
 * called before any selection changes.
 */
package com.raldalia.IPtv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

@SuppressLint("ViewConstructor")
public class HorizontalDatePicker extends HorizontalScrollView {

	/**
	 * Label width in pixels (200), shared by all pickers; label n starts at n*200 in the scroll
	 * range.
	 */
	private static int itemWidth = 8*25 ;
	private int currentSelection = 0 ;
	/**
	 * Each picker keeps its own day count and direction.
	 */
	private int NUM_DAYS = 7 ;
	// 0 = days go into the past, anything else = into the future
	private int TimeDirection = 0 ;
	private DateText [] dates ;
	DatePickItf events ;
	
	public interface DatePickItf {
		public void onDatePicked(int n) ;
	}
	public void setOnDatePicked( DatePickItf e){
		events = e ;
	}
	
	private class DateText extends TextView {

		public DateText(Context context ) {
			super(context);
			setGravity( Gravity.LEFT );
			
			setClickable(true);

			setTextAppearance(getContext(), android.R.style.TextAppearance_Large );
			
			setMaxLines(1);
			setPadding(6, 6, 6, 6);
			setGravity(Gravity.CENTER_VERTICAL);
			
		    setTextColor( Color.WHITE );
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25.0f ) ;
		    
			setBackgroundDrawable( getResources().getDrawable( R.drawable.date_picker_selector )) ;
			
			setMinHeight(30) ;
			setWidth(itemWidth);
			setFocusable(false) ;
		}
	}
	
	public HorizontalDatePicker(Context context, int numdays, int timeDir ) {
		super(context);
		
		NUM_DAYS = numdays ;
		TimeDirection = timeDir ;
		// numdays must be at least 1, because dates[0] is activated at the end of construction.
		dates = new DateText[ NUM_DAYS ] ;
			currentSelection = 0 ;
			setFocusable(false) ;
			
			String [] dateArray = new String[ NUM_DAYS ] ;
			
			Calendar calendar = Calendar.getInstance();
			for( int i = 0 ; i < dateArray.length ; i++  ){

				// The first two labels use words; later labels show weekday, day, month name and
				// year from the calendar.
				switch (i) {
				case 0 :
					dateArray[i] = context.getString(R.string.today) ;
					break ;
				case 1 :
					if ( TimeDirection == 0 )
						dateArray[i] = context.getString(R.string.yesterday) ;
					else
						dateArray[i] = context.getString(R.string.tomorrow) ;
					break ;
				default : 
					dateArray[i] = (String) DateFormat.format("E dd-MMM-yyyy",  calendar.getTime() );
					break ;
				}

				// The calendar moves after each label, so at index i it is i days from today;
				// index 2 is the first label formatted from a date.
				if ( TimeDirection == 0 )
					calendar.add(Calendar.DATE, -1);
				else
					calendar.add(Calendar.DATE, 1);
			}
			
        LinearLayout internalWraper = new LinearLayout(getContext()) ;
        internalWraper.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT)) ;
        internalWraper.setOrientation(LinearLayout.HORIZONTAL) ;
        addView(internalWraper) ;
        
		for( int i = 0 ; i < NUM_DAYS ; i++  ){
			
			dates[i] = new DateText( context);
			dates[i].setText(dateArray[i]);
			// Using the index as the view id lets the click handler read the position back from
			// the clicked view.
			dates[i].setId(i);
			dates[i].setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					setCurrentSelection( v.getId() )  ;
				}} ) ;

			internalWraper.addView( dates[i] ) ;
		}
		
		// Alpha 0 makes the background fully transparent whatever the colour values.
		setBackgroundColor( Color.argb(0x0,44,44,44) );
		// By default the picker is three labels wide (600 px); carefullySetWidth replaces this.
		setLayoutParams(  new FrameLayout.LayoutParams(itemWidth*3, LayoutParams.WRAP_CONTENT )  ) ;
		
		setOnDragListener(new OnDragListener(){

			@Override
			public boolean onDrag(View arg0, DragEvent arg1) {
			
				// Selecting the current label again snaps the scroll back onto it after a drag.
				if (arg1.getAction() == DragEvent.ACTION_DRAG_ENDED) {
					setCurrentSelection( currentSelection ) ;
				}
				
				return false;
			}} );
		dates[currentSelection].setActivated(true);
	}

	public static int getItemWidth(){
		return itemWidth ;
	}
	
	public void carefullySetWidth(int w){
		setLayoutParams(  new FrameLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT )  ) ;
	}
	
	public int getCurrentSeection(){
		return currentSelection ;
	}
	
	
	/**
	 * At the first label it only scrolls towards negative x, which the scroll view clamps to its
	 * start; no selection change is reported.
	 */
	public void goLeft() {
		if ( currentSelection > 0 )
			setCurrentSelection( currentSelection - 1 ) ;
		else
			smoothScrollTo(-1*itemWidth, 0  );
	}
	/**
	 * At the last label it only scrolls past the end, which is clamped to the maximum scroll.
	 */
	public void goRight() {
		
		if ( currentSelection < NUM_DAYS-1 )
			setCurrentSelection( currentSelection + 1 ) ;
		else
			smoothScrollTo( NUM_DAYS*itemWidth, 0  );
	}

	@Override
	public void fling(int velocityX) {
		if ( velocityX > 0 )
			goRight() ;
		else
			goLeft() ;
	}

	
	/**
	 * An out-of-range position leaves the selection as it is but still reactivates it and reports
	 * it, e.g. 7 with seven days reports the current index.
	 */
	public void setCurrentSelection(int position) {
		if ( position >= 0 &&  position <= NUM_DAYS-1 ){
			// Scrolls the chosen label to the left edge, e.g. position 3 scrolls to 600 px.
			smoothScrollTo( itemWidth*position , 0 );
			dates[currentSelection].setActivated(false);
			currentSelection = position ;
		}
		dates[currentSelection].setActivated(true);
		events.onDatePicked(currentSelection);
		
	}
	
}
