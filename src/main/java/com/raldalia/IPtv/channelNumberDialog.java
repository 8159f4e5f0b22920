package com.raldalia.IPtv;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class channelNumberDialog extends DialogFragment {
    /* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	public interface channelSelectedListener {
		public void onChannelSelected(DialogFragment dialog,int resPos);
	}
	
	// finishes the input some time after the last key press
	Handler timerHandler =  new Handler();
	
	channelSelectedListener mListener;
	String[] channels;
	
	/**
	 * Dismisses the dialog whether or not the input was valid. Only numbers from 1 to
	 * channels.length are reported, as a 0-based position.
	 */
	private Runnable runDoneProc = new Runnable() {
	    public void run() {
	    	String StrChanNum = editField.getText().toString();
	    	Log.i("channelNumberDialog","res = "+StrChanNum);
	    	if( StrChanNum != null )
	    	{
		    	int res = 0;
		    	try{
		    		res = Integer.parseInt(StrChanNum);
		    	}catch (NumberFormatException nfe)
		    	{
		    		// empty or non-numeric input selects nothing
		    	}
		    	if( res>0 && res<=channels.length )
		    	{
		    		mListener.onChannelSelected(channelNumberDialog.this,res-1);
		    	}
	    	}
	    	getDialog().dismiss();
	    }
	};
	
	   // Override the Fragment.onAttach() method to instantiate the channelSelectedListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the channelSelectedListener so we can send events to the host
            mListener = (channelSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + "must implement listener for channel selection");
        }
    }
	
	static channelNumberDialog newInstance(String[] items)
	{
		Bundle args = new Bundle();
		args.putStringArray("channels", items);
		channelNumberDialog res = new channelNumberDialog();
		res.setArguments(args);
		return res;
	}
	
	EditText editField;

	private void delayedDoneProc()
	{
		// Each key press restarts the 3 second wait, so the number is committed 3 s after the last
		// key.
		timerHandler.removeCallbacks(runDoneProc);
		timerHandler.postDelayed(runDoneProc, 3000);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		channels = getArguments().getStringArray("channels");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View main = inflater.inflate(R.layout.channel_number_layout, null);
		editField = (EditText)main.findViewById(R.id.editText1);
		getDialog().setTitle(R.string.channel_switch);
		editField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	        {
	        	// A soft-keyboard action arrives with no event and waits out the delay; a hardware
	        	// key event commits at once.
	        	if( event==null )
	        		delayedDoneProc();
	        	else
	        		runDoneProc.run(); 
	            return false;
	        }
		});
		// The edit field has the focus and gets the keys; returns false so that it still takes them.
		editField.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				delayedDoneProc();
				return false;
			}
		});
		return main;
	}

	// A dialog that is gone takes no timed commit, whether dismissed by a key or by a commit.
	@Override
	public void onDismiss(DialogInterface dialog) {
		timerHandler.removeCallbacks(runDoneProc);
		super.onDismiss(dialog);
	}
}
