/*
 * Builds the settings dialog, whose checkboxes mirror the static kSettings flags. OK copies them
 * back, persists them with kSettings.writeSettings and notifies the host. The other buttons start
 * a forced update check, open the system Settings app, or hand control to the host through
 * settingsCallback. setCallbacks must run before any button is pressed, because every handler uses
 * mEvents directly.
 */
package com.raldalia.IPtv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class SettingsDialogFragment extends DialogFragment {
	/**
	 * Implemented by the host so the dialog can ask it to open other dialogs or restart.
	 */
	public interface settingsCallback {
		void onClientIdDialogShow();

		void onChannelListChanged();

		void pleaseRestart();
		
		void onShowAdditionalSettings();
	};

	settingsCallback mEvents;

	private CheckBox animationCheck;
	private CheckBox autoStartCheck;
	private CheckBox AnalogClockCheck;
	private CheckBox ResizeSurfaceCheck;
	private CheckBox ShowFavBtnsCheck;
	private Button SystemSettingsBtn;
	private Button SetClientIdBtn;
	private Button UpdateBtn;
	private Button addi_settings_btn;

	/**
	 * Must be set before the dialog is shown, since click handlers dereference mEvents without a
	 * null check.
	 */
	public void setCallbacks(settingsCallback cb) {
		mEvents = cb;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		builder.setTitle(R.string.btn_name_settings);
		View contentView = inflater.inflate(R.layout.settings_layout, null);
		animationCheck = (CheckBox) contentView
				.findViewById(R.id.setting_animation);
		autoStartCheck = (CheckBox) contentView
				.findViewById(R.id.setting_anuto_start);
		AnalogClockCheck = (CheckBox) contentView
				.findViewById(R.id.setting_analog_clock);
		ResizeSurfaceCheck = (CheckBox) contentView
				.findViewById(R.id.setting_resize_surface);
		ShowFavBtnsCheck = (CheckBox) contentView
				.findViewById(R.id.setting_show_fav_btns);
		((TextView) contentView.findViewById(R.id.email_textview))
				.setText(kSettings.vendor.getString("vendor_contact_email"));
		// Label is versionName plus kSettings.versionDate; if the package lookup fails, the
		// layout's default text stays.
		try {
			((TextView) contentView.findViewById(R.id.version_textview))
					.setText("IPtv "
							+ getActivity()
									.getPackageManager()
									.getPackageInfo(
											getActivity().getPackageName(), 0).versionName +" / "+kSettings.versionDate(getActivity()));

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SystemSettingsBtn = (Button) contentView
				.findViewById(R.id.button_system_settings);
		SetClientIdBtn = (Button) contentView
				.findViewById(R.id.button_set_cliend_id);
		UpdateBtn = (Button) contentView
				.findViewById(R.id.button_set_update);
		addi_settings_btn = (Button) contentView.findViewById(R.id.button_show_additional_settings);
		addi_settings_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEvents.onShowAdditionalSettings();
			}
		});
		UpdateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both force flags are set before execute; only onUpdateAvailable leads to a
				// restart request, the other outcomes are just logged.
				updateTask update = new updateTask();
				update.setContext(getActivity());
				update.forceDownload = true;
				update.forceManual = true;
				dismiss();
				update.setCallbacks(new updateTask.UpdateCheckDone() {

					@Override
					public void onUpdateUnavailable() {
						Log.i("IPtv", "onUpdateUnavailable");
					}

					@Override
					public void onUpdateAvailable() {
						Log.i("IPtv", "onUpdateAvailable");
						mEvents.pleaseRestart();
					}

					@Override
					public void onErrorCheckingForUpdates() {
						Log.i("IPtv", "onErrorCheckingFirUpdates");
					}

				});
				update.execute("");
			}
		});
		SetClientIdBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mEvents.onClientIdDialogShow();
			}
		});
		SystemSettingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Targets the system Settings activity by explicit package and class name.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName("com.android.settings",
						"com.android.settings.Settings");
				startActivity(intent);
				dismiss();
			}
		});
		// Checkboxes are loaded from kSettings each time the dialog is built; edits reach
		// kSettings only through OK.
		animationCheck.setChecked(kSettings.doAnimateMenus);
		autoStartCheck.setChecked(kSettings.doAutoStart);
		AnalogClockCheck.setChecked(kSettings.doShowAnalogClock);
		ResizeSurfaceCheck.setChecked(kSettings.doResizeSurface);
		ShowFavBtnsCheck.setChecked(kSettings.doShowFavoriteBtns);
		builder.setView(contentView)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Copies all five flags before writing, so the stored file matches
								// the dialog; onChannelListChanged fires even when nothing
								// changed.
								kSettings.doAnimateMenus = animationCheck
										.isChecked();
								kSettings.doAutoStart = autoStartCheck
										.isChecked();
								kSettings.doShowAnalogClock = AnalogClockCheck
										.isChecked();
								kSettings.doResizeSurface = ResizeSurfaceCheck
										.isChecked();
								kSettings.doShowFavoriteBtns = ShowFavBtnsCheck
										.isChecked();
								getDialog().dismiss();
								kSettings.writeSettings(getActivity());
								mEvents.onChannelListChanged();
							}
						})
				.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Cancel leaves kSettings untouched, so checkbox edits are
								// discarded.
								getDialog().cancel();
							}
						});
		AlertDialog theDialog = builder.create();
		// Runs after the email label is filled, blanking it when logos are turned off.
		if (!kSettings.doShowLogos) {
			 ((TextView) contentView.findViewById(R.id.email_textview)).setText("");
		}
		
		return theDialog;

	}
}
