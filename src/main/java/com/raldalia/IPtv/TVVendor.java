/*
 * Holds key=value vendor settings from the app's private file vnd.cfg, used for contact details,
 * web pages and a logo. The constructor reads the file at once. If the file is missing or
 * unreadable, built-in defaults are loaded, including vendor_id 0, which makes getLogo return a
 * bundled drawable instead of a stored logo file named after the vendor id.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class TVVendor {

	private static final String filename = "vnd.cfg";
	
	public boolean initialized = false;
	
	public String logofn()
	{
		return "vndlogo_" + values.get("vendor_id");
	}
	
	private void setDefaults()
	{
		values.put("vendor_id", "0");
		values.put("vendor_contact_email", "feedback@globex.example");
		values.put("vendor_contact_name", "Acme Cable, 2014-2015");
		values.put("vendor_logo_url", "");
		values.put("vendor_information_url", "http://acmecable.example/tablet/startIPTV.html");
		values.put("vendor_registration_url", "http://acmecable.example/tablet1/registration.html");
		values.put("vendor_payment_url", "http://acmecable.example/tablet1/IPTVpay.html");
		isSpecified = false;
	}
	
	private Context ctx;
	private boolean isSpecified = false;
	private HashMap<String, String> values  = new HashMap<String, String>();
	
	public TVVendor(Context ctx)
	{
		this.ctx = ctx;
		readCfg();
		initialized = true;
	}
	
	/**
	 * Splits each line at its first '='. Lines without one, or starting with one, are skipped,
	 * names and values are trimmed, and a later duplicate name overwrites an earlier one. For
	 * example, 'vendor_id = 7' stores 7 and 'a=' stores an empty value. An I/O error partway
	 * through keeps the values already read, and the defaults then overwrite their keys.
	 */
	public void readCfg()
	{

		try {

			FileInputStream fIn = ctx.openFileInput( filename);
			InputStreamReader myReader = new InputStreamReader( fIn );
			BufferedReader buffreader = new BufferedReader( myReader );
			String line;
			while (( line = buffreader.readLine() ) != null) {
				// parse lines here
				int p = line.indexOf("=");
				if ( p>0  )
				{
					String name, value;
					name = line.substring(0, p).trim();
					value = "";
					if (p+1 < line.length() )
						value = line.substring(p+1).trim();
					values.put(name, value);
				}
			}
			buffreader.close();
			myReader.close();
			fIn.close();
		} catch ( FileNotFoundException e ) {
			Log.e("IPtv", "vendor cfg not found , setting defaults");
			setDefaults();
		} catch ( IOException e ) {
			Log.e("IPtv", "vendor cfg IO err , setting defaults");
			setDefaults();
		}
	}

	/**
	 * Returns an empty string for absent keys, so callers never get null.
	 */
	public String getString(String name) {
		String r = values.get(name);
		if ( r == null ) r = "";
		return r;
	}
	
	/**
	 * Returns null when the vendor logo file cannot be opened.
	 */
	public Drawable getLogo() {
		Drawable drawable = null;
		if ( getString("vendor_id").equals("0"))
		{
			drawable = ctx.getResources().getDrawable(R.drawable.gm_and_bsnet3);
		}
		else {
			try {
				InputStream bitmap_in = ctx.openFileInput(logofn());
				drawable = Drawable.createFromStream( bitmap_in, "logo_drawable");
				bitmap_in.close();
			} catch (IOException e) {
				//does nothing
			}
		}
		return drawable;
		}

	public String getCfgFileName() {
		return filename;
	}

}
