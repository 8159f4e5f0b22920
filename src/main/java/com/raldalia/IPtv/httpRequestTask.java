/*
 * Fetches the first parameter with HTTP GET, adding the queued headers and, if enabled, a 4000 ms
 * connect timeout. The body is decoded with assumeEncoding. Observers are notified on the UI
 * thread with either the body or an error text. Status 301 and 302 are reported as errors. On 200,
 * currentUrl is set to the URL that was actually requested.
 */
package com.raldalia.IPtv;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

class httpRequestTask extends AsyncTask<String, String,String>  {
	

	/**
	 * A set, so a callback added twice is notified once, and the order of notification is not
	 * defined.
	 */
	private Set<Callback>		callbacks = new HashSet<Callback>();
	/**
	 * Starts true; every failure path sets it false.
	 */
	private boolean 				success = true;
	private String 					errstr = "";
	public String currentUrl;
	/**
	 * Used to decode the body whatever charset the response declares.
	 */
	public String assumeEncoding = "UTF-8";
	/**
	 * Used as a flag: 0 keeps the client defaults, and setTimeout() enables the 4000 ms connect
	 * timeout.
	 */
	private int timeout = 0;
	
	private static class StringCouple {
		String name;
		String value;
		public StringCouple(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
	StringCouple[] headers = new StringCouple[0];
	

	
	public interface Callback {
		public void onComplete(String cont_str);
		public void onError(String error);
	}

	public void addObserver(Callback cb) {
		callbacks.add(cb);
	}
	public void addHeader(String name,String value) {
		// Grows the array by one on each call, so headers keep their order and a name may repeat.
		headers = Arrays.copyOf(headers, headers.length+1);
		headers[headers.length-1] = new StringCouple(name,value);
	}
	public void setTimeout() {
		this.timeout =1;
	}
	
	@Override
	protected String doInBackground(String... uri) {
		
		// only plain http URLs are handled
		if (!uri[0].startsWith("http://")) {
			success = false;
			errstr = "not an url";
			return "";
		}
			
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response;
		String responseString = null;
		try {
			
			HttpGet get = new HttpGet(uri[0]);
			HttpContext context = new BasicHttpContext();
			for(int i=0;i<headers.length;i++) {
				get.addHeader(headers[i].name, headers[i].value);
			}
			
			if (this.timeout > 0) {// set timeout in milliseconds
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 4000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				get.setParams(httpParameters);
			}

			response = httpclient.execute(get, context);
			StatusLine statusLine = response.getStatusLine();
			
			switch (statusLine.getStatusCode()) {
				// Redirects that reach this point fail with "Redirected"; the content is closed so
				// that the connection is released.
				case HttpStatus.SC_MOVED_PERMANENTLY:	// 301
				case HttpStatus.SC_MOVED_TEMPORARILY:	// 302
					Log.i("IPtv","Unhandled redirect here");
				    response.getEntity().getContent().close();
				    this.success = false;
				    this.errstr = "Redirected";
					break;
				case HttpStatus.SC_OK:	// 200
					HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
				    HttpHost currentHost = (HttpHost)  context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				    this.currentUrl = (currentReq.getURI().isAbsolute()) ? currentReq.getURI().toString() : (currentHost.toURI() + currentReq.getURI());
				   
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString(this.assumeEncoding);
					break;
					
				default:
					response.getEntity().getContent().close();
					success = false;
					errstr = statusLine.getReasonPhrase();
					// The thrown exception is caught below, which sets errstr to the same reason
					// phrase, such as "Not Found" for 404.
					throw new IOException(statusLine.getReasonPhrase());
				
			}
			

		} catch (ClientProtocolException e) {
			Log.e("IPtv","httpRequestTask : ClientProtocolEx:"+e.getMessage());
			errstr = e.getMessage();
			success = false;
		} catch (IOException e) {
			Log.e("IPtv","httpRequestTask : IOEx:"+e.getMessage());
			errstr = e.getMessage();
			success = false;
		} catch (Exception e) {
			Log.e("IPtv","httpRequestTask : Exception " + e.getMessage());
			errstr = e.getMessage();
			success = false;
		}
		// Null on every failure except the scheme check, which returns "".
		return responseString;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (this.success) { 
			for(Callback cb : callbacks)  { cb.onComplete(result); }
		} else {
			for(Callback cb : callbacks)  { cb.onError(this.errstr); }
		}
	}
}
