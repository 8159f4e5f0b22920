/*
 * Runs as a sticky background service that watches a TV app through broadcast heartbeats,
 * relaunches the main activity when those heartbeats stop and no process labelled IPtv is found,
 * and periodically pings the streaming host to warn about a slow connection. onStartCommand starts
 * runStepTime, which reposts itself on servHandler every STEP_MILIS. serviceBroadcastReceiver
 * updates the shared static flags (isTvAppWorking, gotStreamer, streamer) and the last_alive time
 * that the loop reads. About once a minute the loop starts speedTestTask, whose ping and
 * getPingStats calls write the static pingError. onPostExecute then shows that message as a toast
 * and clears it.
 */
package com.raldalia.IPtv;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public class Serv1 extends Service {
	static final String TAG = "serv1";
	/**
	 * Binder handed to bound clients; IncomingHandler is static, so messages sent this way can
	 * change only the static flags, never last_alive or streamer.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	private Handler servHandler;
	private Time last_alive;
	/**
	 * Milliseconds a heartbeat may be overdue before runStepTime checks whether the app process is
	 * still present.
	 */
	static final int MAX_TIME_BEFORE_KILL = 15000;
	static boolean isTvAppWorking;
	private static boolean gotStreamer = false;
	/**
	 * Host the speed test pings; a MSG_TVAPP_GOT_STREAMER broadcast replaces it.
	 */
	private static String streamer = "streamer.example";
	static boolean isHdmiMessagingWorking = false;
	static final byte MSG_TVAPP_STARTED = 3;
	static final byte MSG_TVAPP_STOPPED = 4;
	static final byte MSG_TVAPP_IS_ALIVE = 5;
	static final byte MSG_TVAPP_GOT_STREAMER = 6;
	static final byte MSG_HDMI_PLUGGED_IN = 7;
	static final byte MSG_HDMI_PLUGGED_OUT = 8;
	// SpeedTest settings
	private static final int STEP_MILIS = 3000; // delay between service steps
	private static final int STEP_LARGE__MILIS = 60000; // schedule delay for
														// network speed test
	private int large_step_counter = STEP_LARGE__MILIS;
	public static DhcpInfo dhcpInfo;
	static final float GOOD_PING_LATENCY = 300.0f;
	private static final String GENERAL_PING_ERR_STR = "Бавна или недостатъчна интернет скорост : ";
	public static boolean doPings = true;
	/**
	 * Message shared between the ping parser and onPostExecute; null or empty means there is
	 * nothing to show.
	 */
	public static String pingError = null; 
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cleared on every start command, including repeated ones, so the app must send STARTED or
		// IS_ALIVE again before restarts or speed tests resume.
		isTvAppWorking = false;
		// the app starts the service on each create: one step loop and one receiver are enough
		if (servHandler != null) return START_STICKY;
		servHandler = new Handler();
		Log.i(TAG, "service started");
		// set up listener for remote-click-up event
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ComponentName mRemoteControlResponder = new ComponentName(getPackageName(), mediaButtonReceiver.class.getName());
		mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
		last_alive = new Time();
		last_alive.setToNow();
		enumBroadcastReceivers();
		// Runs the first step at once; from then on the step reschedules itself.
		runStepTime.run();
		// The action string is the receiver's class name, so senders must broadcast with exactly
		// that action.
		IntentFilter intFilter = new IntentFilter(serviceBroadcastReceiver.class.getName());
		registerReceiver(recv, intFilter);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Service onDestroy()");
		// Drops pending steps and any queued restart so nothing runs on the handler after
		// destruction.
		servHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(recv);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	public String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >>>= 8) & 0xFF) + "." + ((i >>>= 8) & 0xFF) + "." + ((i >>>= 8) & 0xFF);
	}

	/**
	 * Returns true only when the active network is connected, and then stores the Wi-Fi DHCP info
	 * whatever the network type. A null active network returns false without setting pingError.
	 */
	private boolean getNetworkProps() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
				WifiManager wifii = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
				dhcpInfo = wifii.getDhcpInfo();
				return true;
			} else {
				pingError = "Няма активна интернет връзка";
			}
		}
		return false;
	}

	/**
	 * Blocks until three echo requests finish and returns only ping's exit status.
	 */
	public static int pingHost(String host) throws IOException, InterruptedException {
		Runtime runtime = Runtime.getRuntime();
		Process proc = runtime.exec(new String[] { "ping", "-c", "3", host });
		proc.waitFor();
		int exit = proc.exitValue();
		return exit;
	}

	/**
	 * Skips the header line of ps output and takes characters 10 to 15 of the next line as the
	 * PID. Any exception, such as a missing second line, returns null.
	 */
	private static String getMediaServerPID() {
		String s = null;
		try {
			Process p = Runtime.getRuntime().exec("ps -n mediaserver");
			p.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = reader.readLine();
			line = reader.readLine();
			s = line.substring(10, 16).trim();
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Sends kill through an su shell with a fixed PATH; does nothing when no PID was found, and
	 * failures are only printed.
	 */
	public static void killTheStupidMediaServer() {
		String msPID = getMediaServerPID();
		Log.i(TAG, "PID to Kill: " + msPID);
		if (msPID != null) {
			try {
				String[] envp = { "PATH=/sbin:/vendor/bin:/system/sbin:/system/bin:/system/xbin" };
				Process su = Runtime.getRuntime().exec("su", envp);
				DataOutputStream os = new DataOutputStream(su.getOutputStream());
				os.writeBytes("kill " + msPID + "\n");
				os.writeBytes("exit\n");
				os.flush();
				su.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Blocks for ten echo requests. Output is read only on exit 0 and then parsed; exit 1 and
	 * other codes set pingError and return null.
	 */
	public static String ping(String host) throws IOException, InterruptedException {
		String s = null;
		StringBuffer echo = new StringBuffer();
		Runtime runtime = Runtime.getRuntime();
		Log.v(TAG, "About to ping using runtime.exec");
		Process proc = runtime.exec(new String[] { "ping", "-c", "10", host });
		proc.waitFor();
		int exit = proc.exitValue();
		if (exit == 0) {
			InputStreamReader reader = new InputStreamReader(proc.getInputStream());
			BufferedReader buffer = new BufferedReader(reader);
			String line = "";
			while ((line = buffer.readLine()) != null) {
				echo.append(line + "\n");
			}
			s = getPingStats(echo.toString());
		} else if (exit == 1) {
			pingError = "Проблем с интернет връзката";
		} else {
			pingError = "error, exit = " + exit;
		}
		return s;
	}

	/**
	 * Example: the summary "10 packets transmitted, 10 received, 0% packet loss, time 9012ms"
	 * gives loss 0. Then "rtt min/avg/max/mdev = 10.1/20.2/30.3/4.0 ms" yields stats[2] = "30.3",
	 * the max value, which is returned. Loss above 20 returns null with an error message. Latency
	 * above 300 sets an error but still returns the value.
	 */
	public static String getPingStats(String s) {
		String latency = null;
		try {
			String[] lines = s.split(System.getProperty("line.separator"));
			if (lines.length > 3) {
				String[] rep = lines[lines.length - 2].split(",");
				if (rep != null && rep.length > 2 && rep[2].trim().endsWith("% packet loss")) {
					int p = Integer.parseInt(rep[2].trim().split("%")[0]);
					if (p > 20) {
						Log.i("IPtv", "serv1 loss percentage is " + p);
						pingError = GENERAL_PING_ERR_STR + " " + p + "%" + " загуби";
						return latency;
					} else {
						Log.i("IPtv", "serv1 loss percentage is fine  = " + p);
					}
				} else {
					Log.i("IPtv", "serv1 loss percentage not found");
				}
			} else {
				Log.i("IPtv", "serv1 couldnt parse ping data");
			}
			if (s.contains("0% packet loss") && !s.contains("100% packet loss")) {
				int start = s.indexOf("/mdev = ");
				int end = s.indexOf(" ms", start);
				s = s.substring(start + 8, end);
				String stats[] = s.split("/");
				float lastPingLatency = Float.parseFloat(stats[2]);

				if (lastPingLatency > GOOD_PING_LATENCY) {
					pingError = GENERAL_PING_ERR_STR + " : " + lastPingLatency;

				}

				latency = stats[2];

			} else if (s.contains("100% packet loss")) {
				pingError = GENERAL_PING_ERR_STR;
			} else if (s.contains("% packet loss")) {
				pingError = GENERAL_PING_ERR_STR;
			} else if (s.contains("unknown host")) {
				pingError = GENERAL_PING_ERR_STR;
			} else {
				pingError = "unknown error in getPingStats";
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, s);
			// Any parse failure returns "0" instead of null, so the caller does not add its
			// connection-lost message.
			return "0";
		}
		return latency;
	}

	/**
	 * Keeps pinging off the main thread; the result is always null, so the outcome travels only
	 * through pingError.
	 */
	class speedTestTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String res = null;
				if (getNetworkProps()) {
					try {
						res = ping(streamer);
						// Supplies a generic message when ping gave no result and left no specific
						// reason.
						if ((res == null) && ((pingError == null) || (pingError.isEmpty())) )
						{pingError = "Връзката със сървъра прекъсна";}
						
						Log.i(TAG, "ping : " + res);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Shown only while the app is working; clearing afterwards makes each message appear
			// once, otherwise it waits until overwritten.
			if (isTvAppWorking && (pingError != null) && (!pingError.isEmpty()) )
			{
				Toast.makeText(getApplicationContext(),""+pingError,Toast.LENGTH_LONG).show();
				pingError = null;
			}
			
			super.onPostExecute(result);
		}

	}

	/**
	 * Only logs which receivers answer three HDMI action strings; no state changes.
	 */
	private void enumBroadcastReceivers() {
		final PackageManager pm = getPackageManager();
		Intent intent = new Intent("android.intent.action.HDMI_PLUG");
		List<ResolveInfo> l = pm.queryBroadcastReceivers(intent, 0);
		if (l != null) {
			for (ResolveInfo info : l) {
				Log.i(TAG, "resolveInfo: " + info.resolvePackageName + " / " + info.filter);
			}
		}
		
		intent = new Intent("android.intent.action.HDMI_PLUGGED");
		l = pm.queryBroadcastReceivers(intent, 0);
		if (l != null) {
			for (ResolveInfo info : l) {
				Log.i(TAG, "resolveInfo: " + info.resolvePackageName + " / " + info.filter);
			}
		}
		
		intent = new Intent("android.intent.action.HDMI_EVENT");
		l = pm.queryBroadcastReceivers(intent, 0);
		if (l != null) {
			for (ResolveInfo info : l) {
				Log.i(TAG, "resolveInfo: " + info.resolvePackageName + " / " + info.filter);
			}
		}
	}

	class serviceBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing command key reads as 0 and falls to the default branch.
			byte command = intent.getExtras().getByte("command");
			switch (command) {
			case MSG_TVAPP_STARTED:
				// STARTED and IS_ALIVE refresh the heartbeat that runStepTime compares against
				// MAX_TIME_BEFORE_KILL.
				last_alive.setToNow();
				Log.i(TAG, "service knows app has started");
				isTvAppWorking = true;
				break;
			case MSG_TVAPP_STOPPED:
				Log.i(TAG, "service knows app has stopped");
				isTvAppWorking = false;
				break;
			case MSG_TVAPP_IS_ALIVE:
				last_alive.setToNow();
				isTvAppWorking = true;
				break;
			case MSG_TVAPP_GOT_STREAMER:
				// The host is replaced even when empty, but gotStreamer is set only for a
				// non-empty name.
				streamer = intent.getStringExtra("streamer");
				if (!streamer.isEmpty()) {
					gotStreamer = true;
				}
				break;
			case MSG_HDMI_PLUGGED_IN:
				break;
			case MSG_HDMI_PLUGGED_OUT:
				break;
			default:
				Log.i(TAG, "unknown command " + command);
				break;
			}
		}

	}

	private Runnable rebootIPtv = new Runnable() {
		public void run() {
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
			// context.
			Intent i = new Intent(getApplicationContext(), ActivityMain.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(i);
		}
	};

	/**
	 * Looks up each running process name as a package and matches its label against "IPtv". Names
	 * that are not packages throw and are skipped.
	 */
	private boolean doesIPtvRun() {
		
		Log.w(TAG, "checking if IPtv is running .... ");
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
		PackageManager pm = getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = i.next();
			try {
				if (pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA)).equals("IPtv")) {
					Log.w(TAG, "IPtv is running");
					return true;
				}
			} catch (Exception e) {
			}
		}
		Log.w(TAG, "IPtv is NOT running");
		return false;
	}

	private Runnable runStepTime = new Runnable() {
		public void run() {

			if (isTvAppWorking) {
				Time now = new Time();
				now.setToNow();

				// The check repeats every step while the heartbeat stays stale, so a restart can
				// be posted again each 3 s until the process appears.
				if ((now.toMillis(true) - last_alive.toMillis(true)) > MAX_TIME_BEFORE_KILL) {
					Log.i(TAG, "Kill mediaserver NOW!");
					if (!doesIPtvRun()) {
						Log.w(TAG, "posting a restart");
						servHandler.postDelayed(rebootIPtv, 2000);
					}
				}

			}
			large_step_counter += STEP_MILIS;
			// After each reset the counter reaches 63000 on the 21st step, so tests run about
			// every 63 s, and only when pings are enabled, the app is working and a streamer is
			// known.
			if (large_step_counter > STEP_LARGE__MILIS) {
				if (doPings) {
				if (isTvAppWorking) {
					if (gotStreamer) {
						speedTestTask tehTask = new speedTestTask();
						tehTask.execute("");
					}
				}
				}
				large_step_counter = 0;
			}
			// The only way the loop continues; onDestroy removes it.
			servHandler.postDelayed(this, STEP_MILIS); // scheduling delay for
														// next step run
		}

	};

	/**
	 * Messenger path: it mirrors the broadcast flags but does not touch last_alive or the streamer
	 * host.
	 */
	static class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TVAPP_STARTED:
				isTvAppWorking = true;
				break;
			case MSG_TVAPP_STOPPED:
				isTvAppWorking = false;
				break;
			case MSG_TVAPP_GOT_STREAMER:
				gotStreamer = true;
				break;
			case MSG_HDMI_PLUGGED_IN:
				break;
			case MSG_HDMI_PLUGGED_OUT:
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Registered in onStartCommand and unregistered in onDestroy.
	 */
	serviceBroadcastReceiver recv = new serviceBroadcastReceiver();

}
