package com.raldalia.IPtv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInServer;

/**
 * What the device and the operator give the app in a test: the stand-in server, media that plays
 * for a minute, a surface that is created, and a fresh settings file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ActivityController<ActivityMain> controller;

	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	@Before
	public void device() throws Exception {
		// Every source lasts 60 seconds and prepares with no delay, so players reach STARTED.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Each test starts without saved settings. The statics below are reset too, because they
		// outlive the activity.
		configFile().delete();
		// the box keeps the system dump of an earlier start (Robolectric lists no system features)
		new File(Environment.getExternalStorageDirectory(), "sysinfo.txt").createNewFile();
		kSettings.clientId = "";
		kSettings.clientPass = "";
		kSettings.lastCmd = 1;
		// Makes the app load the list again instead of reusing the one from an earlier test.
		TheChannelList.channels = null;
	}

	/** The settings file in the shared storage. */
	protected static File configFile() throws Exception {
		// The path is private in kSettings; reading it by reflection keeps the tests on the same
		// file.
		java.lang.reflect.Field cfg = kSettings.class.getDeclaredField("CFG_FILE_NAME");
		cfg.setAccessible(true);
		return new File((String) cfg.get(null));
	}

	/** A box whose saved settings hold a client id and location. */
	protected static void saved(String clientId, String location) {
		kSettings.clientId = clientId;
		// The first write stores the client id, so the second write keeps the location as well.
		kSettings.writeSettings(RuntimeEnvironment.getApplication());
		kSettings.location_name = location; // kept once the client id is
		kSettings.writeSettings(RuntimeEnvironment.getApplication());
	}

	/** How many requests the stand-in has served that begin with prefix ("GET /3/", say). */
	protected static long served(String prefix) {
		try {
			// Counts every request since the server started, so callers compare against a count
			// taken before.
			return StandInServer.start().requests().stream().filter(r -> r.startsWith(prefix)).count();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper, its clock going on, until cond holds, while the app's requests go to the stand-in. */
	protected static void waitFor(BooleanSupplier cond) {
		// Fails after 15 seconds of wall time. Each round moves the looper clock 10 ms, then
		// sleeps 5 ms so background threads can post.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the app's background tasks so far have ended and told the main thread (they run one after another). */
	@SuppressWarnings("deprecation")
	protected static void settle() {
		// An array, so the anonymous task can set it.
		boolean[] done = { false };
		new android.os.AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				return null;
			}
			protected void onPostExecute(Void v) {
				done[0] = true;
			}
		}.execute();
		waitFor(() -> done[0]);
	}

	/** The window system creates the surface of surfaceView1. */
	protected static void createSurface(ActivityMain a) {
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) a.findViewById(R.id.surfaceView1)).getFakeSurfaceHolder();
		// Iterates over a copy, so a callback that adds or removes callbacks does not break the
		// loop.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(h.getCallbacks())) cb.surfaceCreated(h);
	}

	/** ActivityMain started, with its channel list loaded and the current channel playing. */
	protected ActivityMain start() {
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain a = controller.get();
		createSurface(a);
		// Waits for STARTED, not just for a player, so tests begin with the channel playing.
		waitFor(() -> a.player != null && shadowOf(a.player).getState() == ShadowMediaPlayer.State.STARTED);
		return a;
	}

	/** Whether the player of the activity has url as its source. */
	protected static boolean isPlaying(ActivityMain a, String url) {
		return a.player != null && DataSource.toDataSource(url).equals(shadowOf(a.player).getDataSource());
	}

	/** The items of the channel menu, in the order of the list. */
	protected static List<kHoriMenuItem> menuItems(View v) {
		List<kHoriMenuItem> res = new ArrayList<kHoriMenuItem>();
		if (v instanceof kHoriMenuItem) res.add((kHoriMenuItem) v);
		// A hidden group gives no items, so a hidden menu reads as empty.
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) res.addAll(menuItems(((ViewGroup) v).getChildAt(i)));
		return res;
	}

	protected static List<String> menu(ActivityMain a) {
		List<String> res = new ArrayList<String>();
		for (kHoriMenuItem item : menuItems(a.findViewById(R.id.mainFrame))) res.add(item.getText().toString());
		return res;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The item of the channel menu that shows name. */
	protected static View menuItem(ActivityMain a, String name) {
		for (kHoriMenuItem item : menuItems(a.findViewById(R.id.mainFrame))) if (item.getText().toString().equals(name)) return item;
		throw new AssertionError("no menu item " + name);
	}

	/** The texts of the shown text views under v, in order. */
	protected static List<String> texts(View v) {
		List<String> res = new ArrayList<String>();
		// A hidden view and everything under it are left out.
		if (v.getVisibility() != View.VISIBLE) return res;
		if (v instanceof TextView) res.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) res.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return res;
	}
}
