/*
 * Builds the "additional settings" dialog, whose controls read from and write to the static fields
 * of kSettings. onCreateDialog inflates the layout, stores each control in a field, shows the
 * current setting values and attaches the listener fields declared below. Those listeners then
 * open sub-dialogs for the location, the idle shutdown time, a new favorite channel and the about
 * box, or step font sizes in place. Location choices and new favorites are reported through
 * mEvents, so it must be set before those dialogs are used.
 */
package com.raldalia.IPtv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class AdditionalSettingsDialog extends DialogFragment {
	private
	Button locationBtn, idleTimeoutBtn;
	private
	EditText new_chan_name, new_chan_url;
	/**
	 * Callback told when the channel list may need reloading; both the location picker and the
	 * add-favorite OK button call it without a null check, so the caller assigns it before the
	 * dialog is shown.
	 */
	public SettingsDialogFragment.settingsCallback mEvents;
	
	private
	CheckBox xbmcShorctcutsCheck;
	
	private
	TextView epgSizeText1, epgSizeText2, subSizeText;
	
	private
	ImageButton epgSizeFont1Up, epgSizeFont1Down, 
			epgSizeFont2Up, epgSizeFont2Down, 
			subSizeFontUp, subSizeFontDown;
		
	/**
	 * Shows the about box with the vendor contact details, the app version with its build date,
	 * and the bundled changelog text.
	 */
	View.OnClickListener aboutBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View ly = getActivity().getLayoutInflater()
					.inflate(R.layout.aboutbox_layout, null);
			((TextView)ly.findViewById(R.id.about_email))
				.setText(kSettings.vendor.getString("vendor_contact_email"));
			((TextView)ly.findViewById(R.id.about_credits))
				.setText(kSettings.vendor.getString("vendor_contact_name"));

			InputStream s_in = getResources().openRawResource(R.raw.changelog);
			TextView chlogView = (TextView) ly.findViewById(R.id.changelogTextView);
			// The version label reads as "ver " followed by the package versionName, " / " and
			// kSettings.versionDate; a failed lookup or read is only printed, which leaves the
			// label or changelog partly filled.
			try {
				((TextView)ly.findViewById(R.id.versionTextView))
				.setText("ver "+
						getActivity().getPackageManager()
									 .getPackageInfo(getActivity().getPackageName(), 0).versionName
									 +" / " + kSettings.versionDate(getActivity()));
				int len;
				// The buffer is sized to the bytes reported as available, and the loop keeps
				// appending chunks until read returns 0 or -1, so a stream longer than one buffer
				// is still read in full.
				byte []buff = new byte [s_in.available()]; 
				do {
					len = s_in.read(buff);
					if (len > 0) {
						chlogView.append(new String(buff, 0, len));
					}	
				} while (len > 0);
				s_in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			builder.setView(ly);
			builder.setNegativeButton(R.string.Cancel, null);
			Dialog dialog = builder.create();
			
			// With logos turned off, the author, contact and credits rows are hidden; doing this
			// after create still works because the dialog holds this same inflated view.
			if (!kSettings.doShowLogos) {
				((LinearLayout)ly.findViewById(R.id.about_author_lo)).setVisibility(View.GONE);
				((LinearLayout)ly.findViewById(R.id.about_contact_lo)).setVisibility(View.GONE);
				((LinearLayout)ly.findViewById(R.id.about_credits_lo)).setVisibility(View.GONE);
			}
			
			dialog.show();
		}
	};
	
	/**
	 * Opens a list built from the locations string array and applies the chosen entry as the
	 * current location.
	 */
	View.OnClickListener locationbtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.location_dialog_title);

			ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getActivity(), 
					android.R.layout.simple_list_item_1, android.R.id.text1, 
					getResources().getStringArray(R.array.locations));
			builder.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The array is fetched again and indexed by row position, so this lookup
					// matches the displayed list because both come from R.array.locations.
					kSettings.location_name = getResources().getStringArray(R.array.locations)[which];
					// Saved before the callback fires, so the stored settings already hold the new
					// location when onChannelListChanged runs.
					kSettings.writeSettings(getActivity());
					locationBtn.
						setText(getString(R.string.settings_location_str)+" - "+kSettings.location_name);
					mEvents.onChannelListChanged();
				}
			});
			Dialog dialog = builder.create();
			dialog.show();
		}
	};
	
	
	/**
	 * Lets the user pick the idle shutdown time from the idle_timeouts array, treating the row
	 * position as a number of hours.
	 */
	View.OnClickListener idleButtonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.idle_shutdown_dlg_title);
			
			ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getActivity(), 
					android.R.layout.simple_list_item_1, android.R.id.text1, 
					getResources().getStringArray(R.array.idle_timeouts));
			builder.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					// The row index becomes milliseconds: row 3 gives 3*60*60*1000 = 10,800,000
					// ms, row 0 gives 0, and row 7 gives 9 hours = 32,400,000 ms. The switch in
					// onCreateDialog maps these same values back to rows.
					if (which >= 0 && which < getResources().getStringArray(R.array.idle_timeouts).length) {
						// the last row stands for 9 hours
						kSettings.doIdleShutdownTime = (which == 7 ? 9 : which) * 60 * 60 * 1000;
						kSettings.writeSettings(getActivity());
					} else {
						Log.e("IPtv", "idleButtonClick :  BAD value ");
					}
					Log.i("", "idle "+which+" selected");
					// The button label shows the chosen row's text after the dash.
					idleTimeoutBtn.
							setText(getString(R.string.idle_shutdown_btn_text) + " - " 
									+ getResources().getStringArray(R.array.idle_timeouts)[which]);
				}
			});
			Dialog dialog = builder.create();
			dialog.show();
		}
	};
	
	/**
	 * Opens a form asking for a favorite channel's name and stream URL.
	 */
	View.OnClickListener addFavUrlButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			// this calls the Fav Url dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View v = inflater.inflate(R.layout.add_channel_dialog_layout, null);
			
			// These fields are replaced each time the form opens, and the OK handler reads them
			// when pressed, so it always sees the form currently shown.
			new_chan_name = (EditText) v.findViewById(R.id.edit_channel_name);
			new_chan_url = (EditText) v.findViewById(R.id.edit_stream_url);
			
			builder.setTitle(R.string.new_channel);
			builder.setView(v);
			
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Name and URL are passed exactly as typed, empty strings included, and then
					// the callback is told that the list changed.
					TheChannelList.channels.addFavorite(new_chan_name.getText().toString(), new_chan_url.getText().toString());
					mEvents.onChannelListChanged();
				}
			});
			
			// The empty handler only lets the button dismiss the form without adding anything.
			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};
	
	
	/**
	 * Steps the now-showing font size up or down and refreshes its label.
	 */
	private
	View.OnClickListener epgUpDown = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// change stays 0 for any other view, so such a click only refreshes the label.
			int change = 0;
			
			if (v == epgSizeFont1Up)
				change = 1;
			else if (v == epgSizeFont1Down)
				change = -1;
				
			// The new size must stay within 2..48. At 48 an up click would give 49 and is ignored;
			// at 2 a down click would give 1 and is ignored.
			if ((kSettings.nowShowingFontSize + change) > 1 && (kSettings.nowShowingFontSize + change) < 49) {
				kSettings.nowShowingFontSize += change;
			}
			
			epgSizeText1.setText(""+kSettings.nowShowingFontSize);
		}
	};
	
	/**
	 * Steps the next-showing font size with the same 2..48 bounds.
	 */
	private
	View.OnClickListener epgNextUpDown = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int change = 0;
			
			if (v == epgSizeFont2Up)
				change = 1;
			else if (v == epgSizeFont2Down)
				change = -1;
				
			if ((kSettings.nextShowingFontSize + change) > 1 && (kSettings.nextShowingFontSize + change) < 49) {
				kSettings.nextShowingFontSize += change;
			}
			
			epgSizeText2.setText(""+kSettings.nextShowingFontSize);
		}
	};
	
	
	/**
	 * Steps the subtitle font size with the same 2..48 bounds.
	 */
	private
	View.OnClickListener subUpDown = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int change = 0;
			
			if (v == subSizeFontUp)
				change = 1;
			else if (v == subSizeFontDown)
				change = -1;
				
			if ((kSettings.subtitlesFontSize + change) > 1 && (kSettings.subtitlesFontSize + change) < 49) {
				kSettings.subtitlesFontSize += change;
			}
			subSizeText.setText(""+kSettings.subtitlesFontSize);
		}
	};
	
	/**
	 * Updates the shortcut flag in kSettings as soon as the box is toggled.
	 */
	CompoundButton.OnCheckedChangeListener xbmcCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			kSettings.doShowXbmcShortcuts = isChecked;
		}
	};
	
	/**
	 * Inflates the settings layout, shows each value currently held in kSettings and wires the
	 * listeners; within each group a control is looked up before its text or listener is set.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		builder.setTitle(R.string.button_show_additional_settings_text);
		
		View contentView = inflater.inflate(R.layout.additional_settings_layout, null);
		
		locationBtn = 		  (Button)contentView.findViewById(R.id.button_set_location);
		locationBtn.setOnClickListener(locationbtnClick);
		locationBtn.setText(getString(R.string.settings_location_str)+" - "+kSettings.location_name);
		
		epgSizeText1 =   	  (TextView)contentView.findViewById(R.id.epg_font_size_text_1);
		epgSizeText1.setText(""+kSettings.nowShowingFontSize);
		epgSizeFont1Up = 	  (ImageButton)contentView.findViewById(R.id.epg_font_size1_up);
		epgSizeFont1Down =    (ImageButton)contentView.findViewById(R.id.epg_font_size1_down);
		epgSizeFont1Up.setOnClickListener(epgUpDown);
		epgSizeFont1Down.setOnClickListener(epgUpDown);
		
		epgSizeText2 =   	  (TextView)contentView.findViewById(R.id.epg_font_size_text_2);
		epgSizeText2.setText(""+kSettings.nextShowingFontSize);
		epgSizeFont2Up = 	  (ImageButton)contentView.findViewById(R.id.epg_font_size2_up);
		epgSizeFont2Down =    (ImageButton)contentView.findViewById(R.id.epg_font_size2_down);
		epgSizeFont2Up.setOnClickListener(epgNextUpDown);
		epgSizeFont2Down.setOnClickListener(epgNextUpDown);
		
		subSizeText = 		  (TextView)contentView.findViewById(R.id.subtitle_font_size_text_2);
		subSizeText.setText(""+kSettings.subtitlesFontSize);
		subSizeFontUp =	  	  (ImageButton)contentView.findViewById(R.id.subtitle_font_size2_up);
		subSizeFontDown =     (ImageButton)contentView.findViewById(R.id.subtitle_font_size2_down);
		subSizeFontDown.setOnClickListener(subUpDown);
		subSizeFontUp.setOnClickListener(subUpDown);
		
		idleTimeoutBtn =	  (Button)contentView.findViewById(R.id.button_idle_shutdown);
		idleTimeoutBtn.setOnClickListener(idleButtonClick);
		
		xbmcShorctcutsCheck = (CheckBox)contentView.findViewById(R.id.setting_do_show_xbmc_shorcuts);
		xbmcShorctcutsCheck.setChecked(kSettings.doShowXbmcShortcuts);
		xbmcShorctcutsCheck.setOnCheckedChangeListener(xbmcCheckListener);
		
		// Converts the stored timeout back to a row of idle_timeouts. An exact value of 0 to 6
		// hours, or 9 hours, selects its row; any other value logs an error and shows row 7.
		int idleindex = 7;
		switch (kSettings.doIdleShutdownTime) {
		case 0:idleindex = 0;break;
		case 1 * 60 * 60 * 1000:idleindex = 1;break;
		case 2 * 60 * 60 * 1000:idleindex = 2;break;
		case 3 * 60 * 60 * 1000:idleindex = 3;break;
		case 4 * 60 * 60 * 1000:idleindex = 4;break;
		case 5 * 60 * 60 * 1000:idleindex = 5;break;
		case 6 * 60 * 60 * 1000:idleindex = 6;break;
		case 9 * 60 * 60 * 1000:idleindex = 7;break;
		
		default:idleindex = 7;//default to 9 hours
				Log.e("IPtv", "BAD idle timeout setting! - "+kSettings.doIdleShutdownTime);
				break;
		}
		idleTimeoutBtn.setText(getString(R.string.idle_shutdown_btn_text) + " - " 
							+ getResources().getStringArray(R.array.idle_timeouts)[idleindex]);
		
		Button addFavUrlButton = 	  (Button)contentView.findViewById(R.id.button_add_fav_url);
		addFavUrlButton.setOnClickListener(addFavUrlButtonClick);

		Button aboutBoxShow = 	  (Button)contentView.findViewById(R.id.button_about_box);
		aboutBoxShow.setOnClickListener(aboutBtnClick);
			
		// Cancel only closes the dialog; changes made through the controls were already applied to
		// kSettings as each control was used.
		builder.setView(contentView).
			setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AdditionalSettingsDialog.this.getDialog().cancel();
				}
			});
		
		AlertDialog theDialog = builder.create();
		
		return theDialog;
	}
}
