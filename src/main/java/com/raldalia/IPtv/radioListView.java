/*
 * Shows the station list in a padded panel under a header that holds a recent button and a status
 * text, and switches between the full list and a recent list. init must run before use: it sets
 * the radioList and callbacks, fills the full list and loads recent stations from
 * SharedPreferences. A selection from either list goes through selectItem, which updates recent,
 * notifies events and shows the name. recent is saved when the view is detached, and
 * handleKeyEvent handles back, escape and menu.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class radioListView extends RelativeLayout implements AdapterView.OnItemClickListener{

	/**
	 * Recent URLs are stored under this prefix plus 0 to 9.
	 */
	static final String RADIO_URL_TAG = "RECENT_RADIO_URL";
	static final int MAX_RECENT_COUNT = 10;
	private ListView rList;
	private radioList l;
	
	private Context context;
	private LinearLayout container;	

	private TextView statustv;	
	private String[] radioNames;

	radioSelectEvents events;
	private ListView recList;
	private List<radioItem> recent;
	private Button recentBtn;
	

	public interface radioSelectEvents
	{
		void onRadioSelected(String url,String name);
		void onCancelRadioView();
	}

	/**
	 * Saving on detach keeps the session's selections for the next loadRecent.
	 */
	@Override
	protected void onDetachedFromWindow() {
		saveRecent();
		super.onDetachedFromWindow();
	}

	/**
	 * Writes the URLs oldest first under keys 0 to n-1; an empty list writes nothing.
	 */
	private void saveRecent()
	{
		int i = 0;
		SharedPreferences prefs = context.getSharedPreferences("PREFERENCE",0);
		SharedPreferences.Editor ed = prefs.edit();
		if (recent != null && recent.size() > 0)
		{
			for (ListIterator<radioItem> it = recent.listIterator();
					it.hasNext();)
			{
				radioItem item = it.next();
				ed.putString(RADIO_URL_TAG + Integer.toString(i), item.url);
				i++;				
			}
			ed.apply();
		}
	}

	/**
	 * Reads keys in order up to MAX_RECENT_COUNT and stops at the first missing one. URLs not
	 * found in the radioList are dropped, so stations not yet parsed are lost from recent.
	 */
	private void loadRecent()
	{
		SharedPreferences prefs = context.getSharedPreferences("PREFERENCE",0);
		for (int i = 0; i < MAX_RECENT_COUNT; i++)
		{
			String url = prefs.getString(RADIO_URL_TAG + Integer.toString(i),null);
			if (url == null)
			{
				Log.i("IPtv","recent radios null at " + Integer.toString(i));
				break;
			}
			else
			{
				radioItem item = l.findItemByUrl(url);
				if (item != null)
				{
					recent.add(item);
				}
			}
		}
		Log.i("IPtv","recent radios " + recent.size());
	}

	public void setStatusText(String s)
	{
		statustv.setText(s);
	}

	public radioListView(Context context) {
		super(context);
		
		this.context = context;

		rList = new ListView(context);
		rList.setOnItemClickListener(this);
		setPadding(50,50,50,50);

		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_background));
		container.addView(makeHeaderLayout());
		container.addView(rList);
		container.setPadding(5, 5, 5, 5);

		addView(container);
		recent = new ArrayList<radioItem>(); 
	}

	private LinearLayout makeHeaderLayout()
	{
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);

		LinearLayout head = new LinearLayout(context);
		head.setLayoutParams(lp);
		head.setOrientation(LinearLayout.HORIZONTAL);
		
		recentBtn = new Button(context);
		recentBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.k_bottom_menu_btn));
		recentBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_menu_moreoverflow),null, null, null);
		recentBtn.setOnClickListener(recentBtcClick);		
		
		statustv = new TextView(context);

		recentBtn.setText(R.string.rv_radio_recent);
		statustv.setText("");
		statustv.setGravity(Gravity.RIGHT);
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); 
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		statustv.setLayoutParams(rlp);
		
		head.addView(recentBtn);
		head.addView(statustv);

		return head;
	}
	
	/**
	 * The adapter is built from a snapshot of the names; its positions match theList positions,
	 * which onItemClick relies on.
	 */
	public void init( radioList list, radioSelectEvents ev)
	{
		events = ev;
		l = list;
		radioNames = l.getNamesArray();
		ArrayAdapter<String> aa = new ArrayAdapter<String>(context,R.layout.list_1,radioNames);
		rList.setAdapter(aa);
		rList.requestFocus();
		loadRecent();
	}

	/**
	 * Moves the station to the newest end, e.g. [A,B,C] with A selected becomes [B,C,A]. An
	 * eleventh distinct station drops the oldest at index 0. contains and remove use radioItem's
	 * equals, which is not overridden here, so they match the same object from theList.
	 */
	private void selectItem(radioItem selected)
	{
		if (recent.contains(selected))
		{
			recent.remove(selected);
		}
		recent.add(selected);
		if (recent.size() > MAX_RECENT_COUNT)
			recent.remove(0);
		events.onRadioSelected(selected.url, selected.name);
		statustv.setText(selected.name);				
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) 
	{
		radioItem selected = l.theList.get(pos);
		selectItem(selected);
	}

	/**
	 * Lists newest first, e.g. recent [A,B,C] gives [C,B,A]. The array is reused when its size is
	 * unchanged, so an adapter already built on it shows the new order after notifyDataSetChanged.
	 */
	private void prepareRecentNames()
	{
		ListIterator<radioItem> it = recent.listIterator(recent.size());
		if (recentNames == null || recentNames.length != recent.size())
			recentNames = new String[recent.size()];
		int i = 0;
		while (it.hasPrevious())
		{
			recentNames[i] = it.previous().name;
			i++;
		}
	}

	private ArrayAdapter<String> recentAdapter;
	private String[] recentNames;

	private void prepareRecentListView(ListView lv)
	{
		prepareRecentNames();		
		recentAdapter = new ArrayAdapter<String>(context,R.layout.list_1,recentNames);
		lv.setAdapter(recentAdapter);
		lv.setOnItemClickListener(recentClick);
	}

	private OnClickListener recentBtcClick = new OnClickListener() {			
		@Override
		public void onClick(View v) 
		{
			showRecent();
		}
	};	
	
	/**
	 * The recent list shows newest first, so position 0 is the last element of recent, e.g. with 3
	 * items position 0 is index 2. Selecting an existing recent item never changes the size, so
	 * the reused names array stays attached to the adapter.
	 */
	public AdapterView.OnItemClickListener recentClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> par, View v, int pos, long id) 
		{
			// get the 'correct' pos in the 'recent' list
			radioItem selected = recent.get(recent.size() - pos - 1);

			selectItem ( selected );
			prepareRecentNames();
			recentAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * A null recList means the full list is showing. The recent list is rebuilt each time it
	 * opens, so it reflects the current recent entries, and the button text names the other view.
	 */
	public void showRecent()
	{			
		if (recList == null)
		{
			container.removeView(rList);
			recList = new ListView(context);
			prepareRecentListView(recList);
			container.addView(recList);						
			recList.requestFocus();
			recentBtn.setText(R.string.rv_radio_all);
		}
		else
		{
			container.removeView(recList);
			container.addView(rList);															
			recList = null;
			rList.requestFocus();
			recentBtn.setText(R.string.rv_radio_recent);
		}
	}

	/**
	 * Back or escape first leaves the recent list, and a second press cancels the whole view. Menu
	 * toggles the recent list only when recent has entries. Other keys return false so the caller
	 * handles them.
	 */
	public boolean handleKeyEvent(KeyEvent e)
	{
		boolean r = true;					
		switch (e.getKeyCode())
		{
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
		{
			if (recList != null)
			{
				showRecent();
			}
			else 
			{
				events.onCancelRadioView();
			}
			break;
		}
		case KeyEvent.KEYCODE_MENU:
		{
			if (recent.size() > 0)
				showRecent();
			break;
		}
		default:
			r = false;
		}
		return r;
	}
}
