/*
 * Asks kSettings.version_url for the newest versionCode, compares it with the versionCode of the
 * installed package, and reports the outcome through an UpdateCheckDone callback. The comparison
 * runs in the completion handler of an httpRequestTask. When a newer version exists and
 * forceDownload is set, download fetches kSettings.update_url to external storage through
 * httpDownloadTask, and it starts the package installer if forceManual is set. setContext and
 * setCallbacks must be called before execute, because the handlers use both fields.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Checks kSettings.version_url for a versionCode newer than the installed one; with forceDownload
 * it downloads kSettings.update_url through httpDownloadTask, and with forceManual it then starts
 * the installer on the downloaded file.
 */
public class updateTask {

	public interface UpdateCheckDone {
		void onUpdateAvailable();
		void onUpdateUnavailable();
		void onErrorCheckingForUpdates();
	}

	public boolean forceDownload = false;
	public boolean forceManual = false;
	private Context context;
	private UpdateCheckDone callbacks;

	public void setContext(Context c) {
		context = c;
	}

	public void setCallbacks(UpdateCheckDone cb) {
		callbacks = cb;
	}

	/**
	 * The params are ignored, and the request always goes to kSettings.version_url.
	 */
	public void execute(String... params) {
		httpRequestTask versionPlease = new httpRequestTask();
		versionPlease.addObserver(new httpRequestTask.Callback() {
			@Override
			public void onComplete(String r) {
				int newest, installed;
				try {
					// The body is trimmed before parsing, so "42\n" gives 42. "v42" throws
					// instead, and it is reported as an error, not as no update.
					newest = Integer.parseInt(r.trim());
					installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				} catch (Exception e) {
					Log.e("IPtv", "update check: " + e);
					callbacks.onErrorCheckingForUpdates();
					return;
				}
				Log.i("IPtv", "update check: installed " + installed + ", newest " + newest);
				// Equal codes count as up to date: with installed 42 and newest 42 this calls
				// onUpdateUnavailable. Only 43 or more goes on.
				if (newest <= installed) callbacks.onUpdateUnavailable();
				else if (forceDownload) download();
				else callbacks.onUpdateAvailable();
			}
			@Override
			public void onError(String err) {
				callbacks.onErrorCheckingForUpdates();
			}
		});
		versionPlease.execute(kSettings.version_url);
	}

	private void download() {
		// The file name is fixed, so each download writes the same file at the root of external
		// storage.
		final File apk = new File(Environment.getExternalStorageDirectory(), "IPtv.apk");
		httpDownloadTask downloadPlease = new httpDownloadTask();
		downloadPlease.init(kSettings.update_url, apk.getPath(), new httpDownloadTask.httpDownloadEvents() {
			@Override
			public void onComplete() {
				// Without forceManual the file is only downloaded, and onUpdateAvailable still
				// fires afterwards.
				if (forceManual) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					// The context need not be an Activity, and starting an activity from a
					// non-Activity context needs a new task.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(install);
				}
				callbacks.onUpdateAvailable();
			}
			@Override
			public void onError(int err) {
				callbacks.onErrorCheckingForUpdates();
			}
		});
		downloadPlease.execute("");
	}
}
