/*
 * Listens for HDMI plug broadcasts and stores the latest plug state in
 * kSettings.lastRecievedHDMIStatus, as 1 when a cable is plugged and -1 when it is unplugged.
 */
package com.raldalia.IPtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class hdmiEventReceiver extends BroadcastReceiver {

	public static final int IPTV_MESS_HDMI_IN = 1;
	public static final int IPTV_MESS_HDMI_OUT = 2;
	private static final String HDMI_ACTION = "android.intent.action.HDMI_PLUGGED";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    // A hdmi cable plug status is received.
	    if (intent.getAction().equals(HDMI_ACTION)) {
	        // An intent without the "state" extra is counted as plugged in.
	        boolean state = intent.getBooleanExtra("state", true);
	        Log.i("IPtv","hdmi ----- state = " + state);
	        
	        if (state) {
	        	kSettings.lastRecievedHDMIStatus = IPTV_MESS_HDMI_IN;
	        } else {
	        	kSettings.lastRecievedHDMIStatus = -IPTV_MESS_HDMI_IN;
	        }
	    } else {
	        // Wrong message
	    	Log.i("IPtv","hdmi ---- Something else received: " + intent.getAction());
	    }

	}

}
