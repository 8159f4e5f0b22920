/*
 * Runs updateTask against the local server after setting the versionCode of the app's own package
 * in Robolectric's package manager, and records which of the three callbacks fires. Version 11
 * counts as older than the offered update, so the task downloads the APK and starts an install
 * intent for it. Version 12 is up to date, and a package that is missing from the package manager
 * ends in the error callback.
 */
package com.raldalia.IPtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class updateTaskTest extends AppTestBase {

	private final List<String> told = new ArrayList<String>();

	/**
	 * Each check uses a new task, sets its context before execute, and blocks until one callback
	 * has run.
	 */
	private void check(Application app) {
		updateTask update = new updateTask();
		update.setContext(app);
		update.forceDownload = true;
		update.forceManual = true;
		update.setCallbacks(new updateTask.UpdateCheckDone() {
			public void onUpdateAvailable() {
				told.add("available");
			}
			public void onUpdateUnavailable() {
				told.add("unavailable");
			}
			public void onErrorCheckingForUpdates() {
				told.add("error");
			}
		});
		update.execute("");
		waitFor(() -> !told.isEmpty());
	}

	/**
	 * Rewrites the versionCode of the installed package and installs it again, so the task reads
	 * that number as the current version.
	 */
	private static void installed(Application app, int versionCode) throws Exception {
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		installed(app, 11);
		check(app);
		assertEquals("[available]", told.toString());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file handed to the installer must hold exactly the APK that the server sent.
		assertEquals(java.nio.file.Files.readString(new java.io.File("stubs/data/IPtv.apk").toPath()),
				java.nio.file.Files.readString(new java.io.File(install.getData().getPath()).toPath()));
	}

	@Test
	public void theNewestVersionInstalledIsNoUpdate() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		installed(app, 12);
		check(app);
		assertEquals("[unavailable]", told.toString());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aPackageThatIsNotInstalledIsAnError() {
		Application app = RuntimeEnvironment.getApplication();
		// With the package gone, looking up its version fails, so the check must end in the error
		// callback.
		shadowOf(app.getPackageManager()).deletePackage(app.getPackageName());
		check(app);
		assertEquals("[error]", told.toString());
	}
}
