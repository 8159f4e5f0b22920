/*
 * A single-line, clickable and focusable text entry for a horizontal menu, with white 25 dip text
 * on a button background; channelId lets callers link an entry to a channel.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

class kHoriMenuItem extends TextView {

	public int channelId;
	
	public kHoriMenuItem (Context context) {
        super(context);
        setGravity(Gravity.LEFT);
        setClickable(true);
        setFocusable(true);
        
        // The text size and colour set below replace those of this appearance.
        setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
        setMaxLines(1);
        setPadding(6, 6, 6, 6);
        // Replaces the LEFT gravity set earlier, so the text is centred vertically only.
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(Color.WHITE); 
        setBackgroundDrawable(this.getResources().getDrawable(R.drawable.k_button3));
		setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
    }
}
