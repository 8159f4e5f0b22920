/*
 * Downloads a URL with HTTP GET into a local file on a background thread. The caller calls init
 * with the URL, the file path and optionally a listener, then executes the task. download records
 * the outcome in resultcode, and onPostExecute turns that code into onComplete or onError on the
 * UI thread.
 */
package com.raldalia.IPtv;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class httpDownloadTask extends AsyncTask<String, String, String> {
	private final String TAG = "downloadTask";
	
	private String fileurl;
	private String filename;
	private int resultcode = 0;	// 0 = success
								//-1 = malformed url
								//-2 = IO error 
								
	public interface httpDownloadEvents {
        void onComplete();
        void onError(int err);
    }
	/**
	 * When null, the result is dropped silently.
	 */
	public httpDownloadEvents events = null;

	
	public httpDownloadTask() {
		super();
	}
	
	public void init(String urlStr, String fnStr) {
		fileurl = urlStr;
		filename = fnStr;
	}
	
	public void init(String urlStr, String fnStr, httpDownloadEvents e) {
		events = e;
		fileurl = urlStr;
		filename = fnStr;
	}
	
    /**
     * An existing file is deleted first so that the new content replaces it, and the body is
     * copied in 1024-byte chunks until read returns -1. After an IOException partway through the
     * copy, the bytes written so far stay on disk and resultcode becomes -2.
     */
    private void download() {
    	try {
    		URL url = new URL(fileurl);
    		HttpURLConnection c = (HttpURLConnection) url.openConnection();
    		c.setRequestMethod("GET");
    		c.connect();
    		File outputFile = new File(filename);
    		if (outputFile.exists() ) {
    			outputFile.delete();
    		}
    		
    		FileOutputStream fos = new FileOutputStream(outputFile);
    		InputStream is = c.getInputStream();
    		byte[] buffer = new byte[1024];
    		int len1 = 0;
    		while( (len1 = is.read(buffer)) != -1) {
    			fos.write(buffer, 0, len1);
    		}
    		fos.close();
    		is.close();
    		
    	} catch (MalformedURLException e) {
    		Log.e(TAG,"malformed url:" + e.getMessage());
    		this.resultcode = -1;
    	} catch (IOException e) {
    		Log.e(TAG,"IO error :" + e.getMessage());
    		this.resultcode = -2;
    	}
    }
    
    
	@Override
	protected String doInBackground(String... params) {
		this.download();
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (this.events != null) {
			// Only 0 means success; -1 or -2 is passed to onError as is.
			if (this.resultcode==0) {
				events.onComplete();
			} else {
				events.onError(this.resultcode);
			}
			
		}
		super.onPostExecute(result);
	}
}
