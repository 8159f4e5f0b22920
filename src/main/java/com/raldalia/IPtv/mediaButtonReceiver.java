/*
 * Handles media button broadcasts: on key-down of play/pause, play or the TV key, it starts
 * ActivityMain in a new task; key-up events and other keys are ignored.
 */
package com.raldalia.IPtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class mediaButtonReceiver extends BroadcastReceiver
{
	public mediaButtonReceiver() 
	{
		super();
	}
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// The intent must carry EXTRA_KEY_EVENT, since the key is dereferenced right away for
		// logging.
		KeyEvent key = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		Log.i("IPtvbroadCastReceiver"," (k. receiver) keyEvent: " + key.toString());						
		if (key.getAction() == KeyEvent.ACTION_DOWN) 
		{
			switch (key.getKeyCode()) 
			{
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case KeyEvent.KEYCODE_TV:
				{
					// bring the main activity to the front
					Intent i1 = new Intent(context,ActivityMain.class);
					// A receiver's context is not an activity, so starting an activity from it
					// needs FLAG_ACTIVITY_NEW_TASK.
					i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i1);
					break;					
				}
			}
		}									
	}
}
