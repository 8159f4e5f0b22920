/*
 * Sends an HTTP HEAD request to the first parameter using Apache HttpClient and returns every
 * response header. onPostExecute tells the listener about success or failure according to whether
 * errString is still empty.
 */
package com.raldalia.IPtv;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class httpHeadTask extends AsyncTask<String, Void, Header[]> {

	
	/**
	 * Empty means success; on failure it holds the name of the exception type caught.
	 */
	private String errString="";
	
	public interface httpHeadTaskItf {
		public void onComplete(Header[] r);
		public void onError(String r);
	}
	
	public httpHeadTaskItf events;

	@Override
	protected Header[] doInBackground(String... params) {
		Header[] result = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpHead head = new HttpHead(params[0]);

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 2000;
			// Only the connection timeout is set, at 2000 ms; reading the response has no limit
			// here.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			head.setParams(httpParameters);


			HttpResponse response = httpclient.execute(head);


			// Any status code, including 404 or 500, counts as success, and its headers are
			// returned as they are.
			result = response.getAllHeaders();

		} catch (ClientProtocolException e) {
			errString = "ClientProtocolException";
			e.printStackTrace();
		} catch (IOException e) {
			errString = "IOException";
			e.printStackTrace();
		}
		// Null when an exception was caught.
		return result;
	}

	@Override
	protected void onPostExecute(Header[] result) {
		super.onPostExecute(result);
		if (this.events != null) {

			if (errString.isEmpty()) {
				events.onComplete(result);
			} else {
				events.onError(errString);
			}
		}
	}

}
