/*
 * Shows a weather panel inflated from weather_layout, with the location name, a temperature text
 * and a picture. init fetches fresh data through kWeatherInfo at most once per refresh interval.
 * When the data arrives, the listener sets the temperature and starts drawableRetriever only if
 * the picture URL differs from lastimageUrl. lastimageUrl is set when a download starts and
 * cleared when one fails, so a failed picture is fetched again on the next refresh.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class kWeatherView extends LinearLayout {

	/**
	 * Ten minutes.
	 */
	private static final long MAX_REFRESH_MILLIS = 60 * 10 * 1000;
	private static final long SLEEP_MILLIS = 60 * 60 * 1000;
	private TextView text1,text2;
	private ImageView img;
	private String lastimageUrl = "";
	private kWeatherInfo info;
	/**
	 * Zero means no refresh has happened yet, so the first init always fetches.
	 */
	private long lastTimeMillis = 0;
	
	/**
	 * Downloads the picture on a background thread and applies it on the UI thread; network errors
	 * are logged and yield null.
	 */
	private class drawableRetriever extends AsyncTask<String, ImageView, Drawable> 
	{
		@Override
		protected Drawable doInBackground(String... params) {
			Drawable drawable = null;
			try
			{
				String picUrl = params[0];
				URL url1 = new URL(picUrl);
				InputStream in = (InputStream) url1.getContent();
				drawable = Drawable.createFromStream(in, "src");
				in.close();
			}
			catch (MalformedURLException e)
			{
				Log.e("bsNet", "error while retrieving image: " + e.getMessage());
			}
			catch (IOException e)
			{
				Log.e("bsNet", "error while retrieving image: " + e.getMessage());
			}

			return drawable;
		}
		@Override
		protected void onPostExecute(Drawable result) 
		{
			// Result may be null after a failed download, which clears the image; the next
			// refresh then fetches the picture again.
			img.setImageDrawable(result);
			if (result == null) lastimageUrl = "";
		}												
	}			

	public kWeatherView(Context context) {

		super(context);
		LayoutInflater li = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup view = (ViewGroup) li.inflate(R.layout.weather_layout,null);

		text1 = (TextView) view.findViewById(R.id.w_text1);
		text2 = (TextView) view.findViewById(R.id.w_text2);
		img = (ImageView) view.findViewById(R.id.w_image);

		addView(view);	
		
		lastimageUrl = "";
		text1.setText(kSettings.location_name);
	}

	public void setTopText(String t)
	{
		text1.setText(t);
	}

	public void init(String url)
	{
		long t_now = SystemClock.uptimeMillis();
		// SystemClock.uptimeMillis stops while the device is in deep sleep, so sleeping time does
		// not count toward the refresh interval.
		long dt = t_now - lastTimeMillis;
		
		// refresh at most once per MAX_REFRESH_MILLIS
		if (lastTimeMillis == 0 || dt > MAX_REFRESH_MILLIS)
		{
			info = new kWeatherInfo(url);
			info.addObserver(new kWeatherInfo.weatherListener() {
				@Override
				public void onWeatherDone() {
					text2.setText(info.getGrad());
					// Downloads only for a non-null URL that changed, e.g. two refreshes both
					// naming sun.png cause one download.
					if ( (lastimageUrl == null || ! lastimageUrl.equals(info.getPicUrl())) && info.getPicUrl() != null)				
					{
						new drawableRetriever().execute(info.getPicUrl());
						lastimageUrl = info.getPicUrl();
					}

				}
			});
			
			try {
				// The location is appended as a query, e.g. "New York" becomes "?loc=New+York", so
				// the given url should carry no query of its own.
				url += "?loc=" + URLEncoder.encode(kSettings.location_name, "UTF-8");
			} catch (UnsupportedEncodingException e) {				
				e.printStackTrace();
			}
			
			info.getWeatherInfo(url);
			// The time is stored when the request starts, not when it succeeds, so a failed
			// request still waits out the interval.
			lastTimeMillis = t_now;
		}
	}
}
