/*
 * Wraps a native library that prepares a channel stream. prepareStream runs the native
 * prepareStreamingRequest on a background task with the client and Android ids from kSettings. The
 * result goes to the BsnetStreamingEvent given to the constructor, as success with the content or
 * failure with a message. finalize releases native state through deinit.
 */
package com.raldalia.IPtv;

import android.os.AsyncTask;

public class BsnetCommunicator {
	public static native String geturl(int channel_number);
	private native HttpResponse prepareStreamingRequest(String server, int port, int chnum, String mac, String android_id);
	private native void deinit();
	
	static {
		try {
				System.loadLibrary("IPtv");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public BsnetCommunicator(BsnetStreamingEvent e) {
		 events = e;
	}
	
	@Override
	protected void finalize() throws Throwable {
		deinit();
		super.finalize();
	}
	
	public void prepareStream(String server, int port, int chnum) {
		AsyncStreamInit prep = new AsyncStreamInit();
		// Arguments travel as Object varargs in the order server, port, chnum, and doInBackground
		// casts them back in that same order; the ints are boxed to Integer.
		prep.execute(server, port, chnum);
	}
	
	    private BsnetStreamingEvent events;

	    public interface BsnetStreamingEvent {
	        public void onStreamInitFail(String err);
	        public void onStreamInitSuccess(String content);
	    }
	    
	    public class HttpResponse {
	    	public HttpResponse(int code_, String message_, String content_) {
	    		code = code_;
	    		message  = message_;
	    		content = content_;
	    	}
	    	public String message;
	    	public int code;
	    	public String content;
	    }
	    
	    private class AsyncStreamInit extends AsyncTask<Object, Void, HttpResponse> {
			@Override
			protected HttpResponse doInBackground(Object... params) {
				HttpResponse response = null;
				try {
					String server = (String)params[0];
					int port = (Integer)params[1];
					int chnum = (Integer)params[2];
					String clientid = kSettings.clientId;
					String androidid = kSettings.androidId;
					
					// The identifiers are read from kSettings when the task runs, not when
					// prepareStream is called.
					response = prepareStreamingRequest(server, port, chnum, clientid, androidid);
				
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return response;
			}
			
			@Override
			protected void onPostExecute(HttpResponse result) {
				// Nothing is reported when no listener was passed in.
				if (events != null) {
					// Only HTTP code 200 counts as success. Otherwise the failure carries the
					// response message, or "Unhandled error" when the native call threw or
					// returned null.
					if (result != null && result.code  == 200) {
						events.onStreamInitSuccess(result.content);
					} else {
						String err = null;
						if (result == null) {
							err = "Unhandled error";
						} else 
							err = result.message;
						events.onStreamInitFail(err);
					}
				}
				
				super.onPostExecute(result);
			}
		}

	
}
