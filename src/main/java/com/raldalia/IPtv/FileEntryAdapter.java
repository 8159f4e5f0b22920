/*
 * Renders each bsnetTvDialog.FileEntry as a bare TextView that shows its fileName, with a 24x24
 * icon on the left. The icon depends on whether the entry is a directory and on its type text.
 * Rows are half the theme's preferred list item height.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class FileEntryAdapter extends ArrayAdapter<bsnetTvDialog.FileEntry>{

	public FileEntryAdapter(Context context, int textViewResourceId, List<bsnetTvDialog.FileEntry> objects) {
		super(context, textViewResourceId, objects);
		
	}
	
	
	/**
	 * Resolves the theme's listPreferredItemHeight and converts that complex dimension to pixels
	 * with the display metrics, e.g. 64dp at density 1.5 gives 96 px.
	 */
	public float getItemHeight(){
		TypedValue typedValue = new TypedValue();
		DisplayMetrics metrics = new DisplayMetrics();
		getContext().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
		( (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay().getMetrics(metrics);
		return TypedValue.complexToDimension(typedValue.data, metrics);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		// Recycled views can be reused as they are, since every row is a TextView and each
		// property is set again below.
		if (v == null) {
			v = new TextView( getContext() );
		}
		final bsnetTvDialog.FileEntry fe = getItem(position);
		        TextView fe_link = (TextView) v ;
		        fe_link.setText(fe.fileName);
		        // Half the preferred height, rounded, e.g. 96 px becomes 48 px.
		        fe_link.setHeight( Math.round(this.getItemHeight()/2) );
		        fe_link.setTextSize(20);
		        
		        fe_link.setGravity(Gravity.CENTER_VERTICAL );
		        Rect bounds = new Rect(0,0,24,24);
				Drawable dr ;
		        // A directory whose name equals the back-entry string gets the back icon; any
		        // other directory gets the folder icon.
		        if (fe.isDir)
		        	if ( fe.fileName.equals( getContext().getResources().getString(R.string.file_entry_back) ) ) 
			        	dr = getContext().getResources().getDrawable(R.drawable.icon_back) ;
		        	else
		        		dr = getContext().getResources().getDrawable(R.drawable.icon_folder) ;
		        
		        else {
		        	// Files are matched by substring, so a type such as "audio/mpeg" picks the
		        	// music icon; type must be non-null for files.
		        	if (fe.type.contains("audio")   ){
		        		dr = getContext().getResources().getDrawable( R.drawable.icon_play_music) ;
		        	}
		        	else if (fe.type.contains("video") ){
		        		dr = getContext().getResources().getDrawable(R.drawable.icon_movie);
		        	}
		        	else
		        		dr = getContext().getResources().getDrawable(R.drawable.icon_new_document);
		        	
		        }
		        // setCompoundDrawables draws nothing unless the drawable has bounds, so the 24x24
		        // rectangle is set first.
		        dr.setBounds(bounds);
				fe_link.setCompoundDrawables(dr,null,null,null);
		        return v ;
	}

}
