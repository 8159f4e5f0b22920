/*
 * Renders channel rows showing name and current show, reusing inflated rows through an objHolder
 * kept in each row's tag. The row whose position equals selectedPos is highlighted and every other
 * row is cleared.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class channelInfoAdapter extends ArrayAdapter<channelInfo>{
	static class objHolder
	{
		TextView nameText;
		TextView descText;
	}
	
	private channelInfo[] items = null;
	private Context context;
	private int selectedPos, layoutResId;
	
	
	public channelInfoAdapter(Context context, int textViewResourceId, 
			channelInfo[] objects) {
		super(context, textViewResourceId, objects);
		// Starts at 1, so the second row is highlighted until setSelectedPos is called.
		selectedPos = 1;
		items = objects;
		layoutResId = textViewResourceId;
		this.context = context;
	}

	public int getSelectedPos() {
		return selectedPos;
	}

	/**
	 * Only stores the position; the highlight moves when getView runs again for the affected rows.
	 */
	public void setSelectedPos(int pos) {
		this.selectedPos = pos;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		objHolder theObjHolder;
		
		if(row == null)
		{
			LayoutInflater inflater = 
					(LayoutInflater)context.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResId, parent, false);
			theObjHolder = new objHolder();
			theObjHolder.nameText = (TextView)row.findViewById(R.id.info_channel_name);
			theObjHolder.descText = (TextView)row.findViewById(R.id.info_channel_show_now);
			row.setTag(theObjHolder);
		}
		else theObjHolder = (objHolder) row.getTag();
		theObjHolder.nameText.setText(items[position].name);
		theObjHolder.descText.setText(items[position].showNow);
		if( position == selectedPos ) row.setBackgroundColor(Color.argb(128, 178, 178, 255));
		else  row.setBackgroundColor(0);	
		return row;
	}	
}
