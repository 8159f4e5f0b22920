/*
 * An ArrayAdapter that also remembers one selected position, -1 until set; setting it notifies
 * observers so attached lists redraw.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.widget.ArrayAdapter;

public class selectedAdapter<T> extends ArrayAdapter<T> {
	private int selectedPos = -1;
	public selectedAdapter(Context context, int textViewResourceId, T[] objects) {
		super(context, textViewResourceId, objects);
	}

	public int getSeletedPos() {
	    return selectedPos;
	}

	public void setSelectedPos(int newPos) {
		selectedPos = newPos;
		notifyDataSetChanged();
	}
}
