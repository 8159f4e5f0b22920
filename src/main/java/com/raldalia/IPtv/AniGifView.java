/*
 * Downloads a GIF from a URL on a background task, decodes it into a Movie and draws it looping
 * against the uptime clock. Each draw invalidates again to request the next frame, so the view
 * animates for as long as a movie is loaded.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AniGifView extends View {

	Movie movie;

	public AniGifView(final Context context) {
		super(context);
	}

	/**
	 * Sets a wrap-content size and starts the download; drawing starts once the task finishes.
	 */
	public void init(final String gifSource) {
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		try {
			GifRetriever getGif = new GifRetriever();  
			getGif.execute(gifSource);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		super.onDraw(canvas);
		if (movie != null) {
			long now = SystemClock.uptimeMillis();
			// Frame time loops over the GIF length: with a 1200 ms duration and an uptime of 5000
			// ms, pos is 200. Taking the max with 1 prevents a modulo by zero when the duration is
			// 0.
			int dur = Math.max(movie.duration(), 1);
			int pos = (int) (now % dur);
			movie.setTime(pos);
			movie.draw(canvas, 0, 0);
			invalidate(); // the next frame
		}
		else {
			Log.i("gif", "its nill");
		}
	}
	
	private class GifRetriever extends AsyncTask<String, String, Movie> {
		@Override
		protected Movie doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				URLConnection conection = url.openConnection();
				InputStream is = conection.getInputStream();
				BufferedInputStream bis= new BufferedInputStream(is);
				// Marks the buffered stream with the content length so the decoder can reset back
				// over what it has read.
				bis.mark(conection.getContentLength());
				movie = Movie.decodeStream(bis);
				bis.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return movie;
		}

		@Override  
		protected void onPostExecute(Movie result) {
			// Runs on the UI thread after the download and triggers the first draw with the
			// decoded movie.
			AniGifView.this.invalidate();
		}
	}
}
