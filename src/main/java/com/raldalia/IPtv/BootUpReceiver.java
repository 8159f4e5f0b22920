package com.raldalia.IPtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;

/**
 * On boot, either starts the main activity right away or, after a delay, only when autostart is
 * enabled.
 */
public class BootUpReceiver extends BroadcastReceiver {
	private Context c;
	private PendingResult pending;
	
	 private Handler mHandler = new Handler();
	
	 private Runnable runLaunchTheApp = new Runnable() {
		@Override
		public void run() {
			
			// Settings are read at run time, so autostart reflects whatever is saved when the
			// delay ends.
			kSettings.readSettings(c);
            
            if (kSettings.doAutoStart) {
            	Intent i = new Intent(c, ActivityMain.class);
            	// Required because the start comes from a non-activity context.
            	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			c.startActivity(i);
            }
            pending.finish();
            
		}
	 };
	 
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// builds with versionCode below 11 start the main activity right away
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
			if (pInfo.versionCode < 11) {
				Intent i = new Intent(context, ActivityMain.class);
		    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				return ;
			}
		} catch (Exception ex) {}
		
		// Kept for the delayed runnable, which runs after onReceive has returned; goAsync keeps
		// the broadcast, and so the process, alive until it has run.
		c = context;
		pending = goAsync();

		// otherwise the autostart setting is checked after a 4 second delay
		mHandler.postDelayed(runLaunchTheApp, 4000);
	}
	
}
