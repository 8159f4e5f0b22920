package com.raldalia.IPtv;

import android.app.Dialog;

import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

	/** Clicks the view id of the newest dialog. */
	static void click(int id) {
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(id).performClick();
		idle();
	}
}
