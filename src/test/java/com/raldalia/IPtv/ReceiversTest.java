/*
 * Sends system and app broadcasts to the registered receivers and checks what they do. A boot
 * starts the main activity only when autostart was saved, and only after a delay. The TV media key
 * starts it but a volume key does not, and HDMI plug events end up in kSettings. The Serv1 service
 * tracks the app's state from commands and starts the activity again once the app's process is
 * gone. Other tests parse ping output and run the error reporter on a crash report. Serv1 keeps
 * its state in static fields that the tests read and set directly.
 */
package com.raldalia.IPtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationErrorReport;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ReceiversTest extends AppTestBase {

	private Application app;

	@Before
	public void app() {
		app = RuntimeEnvironment.getApplication();
		// Set to false before each test, so the service tests run with doPings off.
		Serv1.doPings = false;
	}

	private Intent nextStarted() {
		// Takes the oldest started-activity intent not yet taken, or returns null when there is
		// none.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void bootStartsTheAppOnlyWhenAutostartIsSaved() {
		kSettings.doAutoStart = false;
		// The saved settings are what the boot receiver acts on. With false saved, nothing may
		// start even after five seconds.
		kSettings.writeSettings(app);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		WatchingTest.later(Duration.ofSeconds(5));
		assertNull(nextStarted());

		kSettings.doAutoStart = true;
		kSettings.writeSettings(app);
		// The in-memory flag is reset after saving true, so the start below can only come from the
		// saved value.
		kSettings.doAutoStart = false;
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		WatchingTest.later(Duration.ofSeconds(3));
		assertNull(nextStarted()); // it waits for the box to settle
		WatchingTest.later(Duration.ofSeconds(2));
		// Nothing has started after three seconds and the start comes two seconds later, so the
		// delay lies between three and five seconds.
		assertEquals(ActivityMain.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void playOrTvKeysBringTheAppUp() {
		// A volume key must not bring the app up.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		idle();
		assertNull(nextStarted());
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TV)));
		idle();
		// The TV key must start the main activity.
		assertEquals(ActivityMain.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void hdmiEventsAreKeptForTheApp() {
		app.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", false));
		idle();
		// A false state is kept as -1.
		assertEquals(-1, kSettings.getHdmiStatus());
		app.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
		idle();
		// A true state is kept as 1.
		assertEquals(1, kSettings.getHdmiStatus());
	}

	private static void tell(Context c, byte command) {
		// The action is the receiver's class name and the command travels as a byte extra. idle
		// then lets the broadcast be handled before the caller checks anything.
		c.sendBroadcast(new Intent(Serv1.serviceBroadcastReceiver.class.getName()).putExtra("command", command));
		idle();
	}

	@Test
	public void theServiceTracksTheAppAndRestartsItWhenItStopsAnswering() throws Exception {
		Serv1 service = Robolectric.buildService(Serv1.class).create().startCommand(0, 1).startCommand(0, 2).get(); // each new activity starts it
		// Counts the receivers of that type, which checks that the second start did not register
		// another one.
		int receivers = 0;
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.getBroadcastReceiver() instanceof Serv1.serviceBroadcastReceiver) receivers++;
		assertEquals(1, receivers);
		tell(app, Serv1.MSG_TVAPP_STARTED);
		assertTrue(Serv1.isTvAppWorking);
		tell(app, Serv1.MSG_TVAPP_STOPPED);
		assertFalse(Serv1.isTvAppWorking);
		// The same command also works when sent through the Messenger from onBind.
		new Messenger(service.onBind(new Intent())).send(Message.obtain(null, Serv1.MSG_TVAPP_STARTED));
		idle();
		assertTrue(Serv1.isTvAppWorking);

		// Three alive messages, five seconds apart, report the app as working.
		for (int i = 0; i < 3; i++) {
			WatchingTest.later(Duration.ofSeconds(5));
			tell(app, Serv1.MSG_TVAPP_IS_ALIVE);
		}
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Both the watchdog and the app process are listed, so the app still counts as running.
		shadowOf(am).setProcesses(Arrays.asList(process("com.raldalia.IPtv:watchdog"), process("com.raldalia.IPtv")));
		WatchingTest.later(Duration.ofSeconds(25)); // no word from the app, but it still runs
		assertNull(nextStarted());
		shadowOf(am).setProcesses(Arrays.asList(process("com.raldalia.IPtv:watchdog"))); // only the service is left
		// Six seconds after only the watchdog process is left, the service must start the main
		// activity.
		WatchingTest.later(Duration.ofSeconds(6));
		assertEquals(ActivityMain.class.getName(), nextStarted().getComponent().getClassName());
		service.onDestroy();
	}

	private static ActivityManager.RunningAppProcessInfo process(String name) {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
		p.processName = name;
		return p;
	}

	@Test
	public void pingStatistics() {
		// Ping output with 10 packets sent, 10 received and an rtt summary line.
		String good = "PING streamer (10.0.0.9) 56(84) bytes of data.\n64 bytes from 10.0.0.9: icmp_seq=1 ttl=64 time=21.0 ms\n\n"
				+ "--- streamer ping statistics ---\n10 packets transmitted, 10 received, 0% packet loss, time 9013ms\n"
				+ "rtt min/avg/max/mdev = 12.102/20.551/41.250/8.337 ms\n";
		Serv1.pingError = null;
		// With no loss, the third rtt value, 41.250, is returned and pingError stays null.
		assertEquals("41.250", Serv1.getPingStats(good));
		assertNull(Serv1.pingError);

		// With 40% loss the result is null, and pingError ends with the percentage followed by the
		// word checked.
		String lossy = good.replace("10 received, 0% packet loss", "6 received, 40% packet loss");
		assertNull(Serv1.getPingStats(lossy));
		assertTrue(Serv1.pingError.endsWith("40% загуби"));

		// With every packet lost and no rtt line, the result is null and pingError starts with the
		// text checked.
		String unreachable = "PING streamer (10.0.0.9) 56(84) bytes of data.\n\n--- streamer ping statistics ---\n"
				+ "10 packets transmitted, 0 received, 100% packet loss, time 9201ms\n";
		Serv1.pingError = null;
		assertNull(Serv1.getPingStats(unreachable));
		assertTrue(Serv1.pingError.startsWith("Бавна"));
	}

	@Test
	public void anAppErrorIsWrittenToTheReportFile() throws Exception {
		Intent error = new Intent("android.intent.action.APP_ERROR");
		// The package manager must resolve APP_ERROR to ErrorReporter.
		ResolveInfo reporter = app.getPackageManager().resolveActivity(error, 0);
		assertEquals(ErrorReporter.class.getName(), reporter.activityInfo.name);
		ApplicationErrorReport report = new ApplicationErrorReport();
		report.packageName = "com.raldalia.IPtv";
		report.type = ApplicationErrorReport.TYPE_CRASH;
		report.crashInfo = new ApplicationErrorReport.CrashInfo();
		report.crashInfo.exceptionClassName = "java.lang.IllegalStateException";
		report.crashInfo.exceptionMessage = "player gone";
		report.crashInfo.stackTrace = "at ActivityMain";
		error.setClassName(app, reporter.activityInfo.name).putExtra(Intent.EXTRA_BUG_REPORT, report);
		// setup takes the activity through create, start and resume, and the report file is read
		// right after.
		Robolectric.buildActivity(ErrorReporter.class, error).setup();
		// The report goes under external storage, in Android/com.raldalia.IPtv, with a fixed file
		// name.
		String written = Files.readString(new File(android.os.Environment.getExternalStorageDirectory(), "Android/com.raldalia.IPtv/IPtvErrorReport.txt").toPath());
		assertTrue(written.startsWith("Error Report conducted by IPtv"));
		assertTrue(written.contains("player gone"));
	}
}
