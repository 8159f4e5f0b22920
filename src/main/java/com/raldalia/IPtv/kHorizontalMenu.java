/*
 * Builds a horizontally scrolling channel menu made of pages, each a column of up to LIST_ROWS
 * buttons, and reports item events to registered kMenuResult observers. setListItems has to run
 * first. It fills mItems, pageWidth and numPages, and gives each button a view id equal to its
 * item index, so setCurrent, setAvtiveEl and the paging methods can find buttons with findViewById
 * and scroll in steps of pageWidth. A click reports onSelected. A long click or a button gaining
 * focus reports onInfo. Each report carries the button's channelId, which equals its index.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;

public class kHorizontalMenu extends HorizontalScrollView
	implements View.OnFocusChangeListener, View.OnClickListener {
	
	
	/**
	 * Observers receive item indices, which are also the buttons' view ids and channel list
	 * positions.
	 */
	public interface kMenuResult
	{
		void onSelected(int itemid);
		void onInfo(int itemid);
	}
	
	/**
	 * Being a HashSet, an observer added twice is notified once, and observers are not notified in
	 * any fixed order.
	 */
	private Set<kMenuResult> callbacks = new HashSet<kMenuResult>();
	static final int LIST_COLS = 2;
	/**
	 * Not final because setListItems sets it, 3 for small screens and 5 otherwise; being static,
	 * the newest menu's value applies to every instance.
	 */
	static int LIST_ROWS = 5;
	/**
	 * Null until setListItems runs; pageWidth keeps 200 when setListItems gets an itemWidth of
	 * zero or less.
	 */
	String[] mItems = null;
	int pageWidth = 200;
	int numPages = 0;
	
	public kHorizontalMenu(Context context) {
		super(context);
	}
	
	
	public kHorizontalMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public kHorizontalMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void addObserver(kMenuResult cb)
	{
		callbacks.add(cb);
	}
	
	/**
	 * Requires setListItems to have created a button with this id; if the button refuses focus,
	 * the menu scrolls to its page instead.
	 */
	public void setCurrent(int index)
	{
		View aChild = findViewById(index);
		aChild.setSelected(true);
		if (!aChild.requestFocus())
		{
			scrolltoindex(index);
		}
	}
	
	/**
	 * Wraps out-of-range indices: any negative index goes to the last item and any index past the
	 * end goes to the first, e.g. with 12 items, -1 becomes 11 and 12 becomes 0.
	 */
	public void setAvtiveEl(int index)
	{
		if (index < 0)
		{	// go to list end
			index = mItems.length - 1;
		}
		else
			if (index > mItems.length - 1)
			{	// start over
				index = 0;				
			}
		View aChild = findViewById(index);
		aChild.setSelected(true);
		aChild.requestFocus();
	}	
	
	public void setListItems(String[] items,int activeIndex,int itemWidth)
	{
		
		// A measured screen height under 492, or the forced small-menu setting, gives 3 rows per
		// page; otherwise 5.
		if (kSettings.measured_screen_y < 492 || kSettings.doForceSmallMenu)		
			LIST_ROWS = 3;
		else
			LIST_ROWS = 5;
		
		// All pages go into this one horizontal wrapper because HorizontalScrollView accepts a
		// single direct child, so a second call to setListItems on the same menu would add a
		// second child and be rejected.
		LinearLayout internalWraper = new LinearLayout(getContext());
		internalWraper.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		internalWraper.setOrientation(LinearLayout.HORIZONTAL);
		addView(internalWraper);
		
	    mItems = items;
	    if (itemWidth > 0)
	    	pageWidth = itemWidth;
	    
		// Ceiling division, e.g. 12 items with 5 rows gives 2 full pages plus 1 for the remainder,
		// so 3 pages.
		numPages = mItems.length / LIST_ROWS ;
		if (mItems.length % LIST_ROWS > 0 )
			numPages++;

		// One icon, drawn at alpha 110 of 255, is shared by every button whose channel has
		// timeshift info.
		Drawable ts_icon = getResources().getDrawable(R.drawable.timeshift_0);
		ts_icon.setAlpha(110);	    
	    
	    for (int i=0;i<numPages;i++)
	    {
			LinearLayout pageLayout = new LinearLayout(getContext());
			pageLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			pageLayout.setOrientation(LinearLayout.VERTICAL);	    	

		    for (int j=0;j<LIST_ROWS;j++)
		    {
			    // Items fill each page top to bottom before moving to the next page, e.g. page 1,
			    // row 2 with 5 rows is index 7.
			    int index = i * LIST_ROWS + j;		    	
		    	if (index < mItems.length)
		    	{
				    kHoriMenuItem aBtn = new kHoriMenuItem(getContext());
				    
				    aBtn.channelId = index;

					aBtn.setWidth(pageWidth);
				    aBtn.setId(index);
				    
				    // The channel info is looked up by the same index, so the channel list must be
				    // in the same order as items.
				    channelInfo chInfo = TheChannelList.channels.getChannelInfo(index);
				    if (chInfo.type == channelInfo.CH_TYPE_MEDIAPLAYER_FAV)
				    {
			    		aBtn.setBackgroundDrawable(
			    			getResources().getDrawable(R.drawable.k_button2));
				    }
				    if (chInfo.tsInfo != null)
				    {
				    	aBtn.setCompoundDrawablesWithIntrinsicBounds(ts_icon,null,null,null);			    	
				    	aBtn.setCompoundDrawablePadding(10);
				    }
				    
				    pageLayout.addView(aBtn);
				    aBtn.setText(mItems[index]);
				    aBtn.setOnClickListener(this);
				    // Returning false leaves the long click unconsumed after the observers have
				    // been told.
				    aBtn.setOnLongClickListener(new View.OnLongClickListener() {						
						@Override
						public boolean onLongClick(View v) {
							kHoriMenuItem mI = (kHoriMenuItem)v;
							for (kMenuResult cb : callbacks) {
								cb.onInfo(mI.channelId);
							}
																		
							return false;
						}
					});
				    
				    aBtn.setOnFocusChangeListener(this);
				    
				    // This only marks the active item; focus comes from a later setCurrent or
				    // setAvtiveEl.
				    if (index == activeIndex)
				    {
				    	aBtn.setSelected(true);
				    	aBtn.setEnabled(true);
				    }

				    // Down from a page's bottom row goes to the next index, which is the top of
				    // the next page, and up from a top row goes to the previous index. With 5
				    // rows, down from 4 reaches 5 and up from 5 reaches 4; the first and last
				    // items wrap to each other.
				    if (j == LIST_ROWS - 1 && j < items.length -1 )
				    	aBtn.setNextFocusDownId(index + 1);

				    if (j == 0 && (index != 0))
				    	aBtn.setNextFocusUpId(index - 1);
							    
				    if (index == 0)
				    	aBtn.setNextFocusUpId(items.length - 1);
				    
				    if (index == items.length - 1)
				    	aBtn.setNextFocusDownId(0);

				    // Left from the first page wraps to the last item; otherwise it goes to the
				    // same row on the previous page, e.g. 7 goes to 2 with 5 rows.
				    if (index < LIST_ROWS)
				    {
				    	aBtn.setNextFocusLeftId(items.length - 1);					    	
				    }
				    else
				    {
				    	aBtn.setNextFocusLeftId(index - LIST_ROWS);
				    }
				    
				    // Right from the last page wraps to the first item.
				    if (i == numPages - 1)
				    {
				    	aBtn.setNextFocusRightId(0);
				    }
				    else
				    {
				    	// Right from a row that the next page does not fill falls back to the last
				    	// item, e.g. 12 items, 5 rows: right from 7 goes to 11.
				    	if (index + LIST_ROWS < items.length - 1)
				    		aBtn.setNextFocusRightId(index + LIST_ROWS);
				    	else
				    		aBtn.setNextFocusRightId(items.length -1);
				    }
		    	}			    	
		    }

		    internalWraper.addView(pageLayout);
		    
	    }
	    

	    
	    // Starts scrolled to the page holding activeIndex, e.g. index 7 with 5 rows and width 200
	    // scrolls to x=200; once laid out, as the scroll is bounded by the width of the pages.
	    final int startX = (activeIndex / LIST_ROWS) * pageWidth;
	    post(new Runnable() {
	    	public void run() {
	    		scrollTo(startX, 0);
	    	}
	    });
	}
	
	/**
	 * Scrolls by n page widths; a negative n scrolls left.
	 */
	public void page(int n)
	{
		smoothScrollBy(pageWidth * n, 0);
	}
	
	public void pageRight()
	{	
		smoothScrollBy(pageWidth, 0);
	}
	
	public void pageLeft()
	{		smoothScrollBy(-pageWidth, 0);
	}
	
	public void pageFirst()
	{		
		smoothScrollTo(0, 0);
	}
	
	public void pageLast()
	{
		// The target is one page width past the last page's start, so the scroll view clamps it to
		// the rightmost position it can reach.
		smoothScrollTo(pageWidth * numPages, 0);
	}
	
	public void scrolltoindex(int index) {
		// For example, index 7 with 5 rows is on page 1, so the menu scrolls to x=200 with the
		// default width.
		int targetPage = (index / LIST_ROWS);
		smoothScrollTo(pageWidth * targetPage, 0);
	}

	@Override
	public void onClick(View v) {
		if ( v instanceof kHoriMenuItem )
		{
			kHoriMenuItem item = (kHoriMenuItem)v;	
			Log.d("IPtv", "focusLeft = " + item.getNextFocusLeftId());			
			Log.i("kHorizontalMenu","Button " + item.getText());
			int itemid = item.channelId;
			for (kMenuResult cb : callbacks) {
				cb.onSelected(itemid);
			}
		}
	}

	/**
	 * Only focus gains are reported, so each item the user moves onto with the keys sends one
	 * onInfo.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus)
		{
		if ( v instanceof kHoriMenuItem )
		{
			kHoriMenuItem mI = (kHoriMenuItem)v;
			Log.d("IPtv", "focusLeft = " + mI.getNextFocusLeftId());			
			for (kMenuResult cb : callbacks) {
				cb.onInfo(mI.channelId);
			}
		}
		}
		
	}
}
