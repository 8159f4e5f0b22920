/*
 * init stores the URL and callback and must run before execute; the argument given to execute is
 * not used. doInBackground runs httpget, which fills fields shared across the task: response_code,
 * response_headers, resultText and err. A redirect runs httpget again on the location header and
 * overwrites them. onPostExecute then reads those fields to choose between onComplete and onError.
 */
package com.raldalia.IPtv;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Minimal HTTP/1.0 GET over a raw socket (TLS for https) that follows one 302/303 redirect and
 * returns the body of a 2xx answer to a callback.
 */
public class HttpGetText extends AsyncTask<String, String, String> {

	private String url_p ;
	private String host ;
	private String port_s ;
	private String proto ;
	private String params ;
	private int port = -1;
	private String resultText = null ;
	private HttpGetText_cb cb ;
	private String err=null ;
	private boolean initDone = false ;
	private int response_code = 0 ;
	private String response_code_s = "";
	private String response_http = "" ;
	private String response_headers_s = "" ;
	private HashMap<String, String> response_headers ; 
	
	/**
	 * Charset used to decode the whole reply, headers included; set it before execute.
	 */
	public String assumeEncoding = "utf-8" ;
	
	
	public interface HttpGetText_cb {
		public void onComplete(String result) ;
		public void onError( String error ) ;
	}
	
	public void init( String url, HttpGetText_cb _callback )
	{
		try{
			cb = _callback ;
			url_p = url ;
			initDone = true ;
		} catch ( Exception ex ){
			err = ex.getMessage() ;	
			  Log.e("IPtv", err ) ;
		}
    }

	/**
	 * Splits the header block on CRLF. The first line gives the status, e.g. "HTTP/1.1 302 Found"
	 * gives "302", and each later line is split at its first colon. It returns true only when the
	 * status parses to a positive number.
	 */
	private boolean readHeaders(){
		int p ;
		int c ;
		int pos = 0 ;
		int i = 0 ;
		int len = response_headers_s.length() ;
		String hLine = "";
		do {
			p =  response_headers_s.indexOf("\r\n", pos) ;
			// The loop ends on the blank line, on a missing CRLF or at the end of the block.
			if ( p > 0 ){
				hLine = response_headers_s.substring( pos, p ) ;
				pos = p+2 ;
				if (hLine.isEmpty()) break ;
				if ( i == 0 ){
					// A status line shorter than four characters throws here, and httpget's catch
					// turns that into code -1.
					if ( ! hLine.substring(0,4).equals("HTTP") ) return false ;
					String[] resp0 = hLine.split(" ") ;
					if ( resp0.length <= 1 ) return false ;
					response_code_s = resp0[1] ;
				}
				else {
					c = hLine.indexOf(":") ;
					if ( c > 0 ){
						// Header values keep their leading space after the colon; names are kept in
						// lower case, as they are matched without regard to case.
						response_headers.put( hLine.substring(0, c).toLowerCase(Locale.US), hLine.substring( c+1)  ) ;
					}
					else Log.e("IPtv", "Bad header line : "+hLine) ;
				}
				i++ ;
			}
			else break ;
		}while ( p >= 0 && pos < len ) ;
		// A missing or non-numeric status leaves response_code at its earlier value.
		if ( ! response_code_s.isEmpty() ){
			try{
				response_code = Integer.parseInt(response_code_s) ; 
			}catch ( Exception ex ){ return false ; }
		} else return false ;
		if ( response_code > 0 ) return true ;
		return false ;
	}
	
	private int httpget( String target ){
		int p ;

		// Headers start empty for each request, while the other response fields keep their values
		// until overwritten.
		response_headers = new HashMap<String, String>() ;
		if ( !initDone ){
			err = "Not initialied";
		}
		else{
			try{
				URL dest = new URL( target ) ;
				host  = dest.getHost() ;
				proto = dest.getProtocol() ;
				params = dest.getFile() ;
				port = dest.getPort() ;
					
				final Socket s = new Socket() ;

				// A read that stalls for 1500 ms throws, and the catch below records code -1.
				s.setSoTimeout(1500) ;

	          InetAddress addr = InetAddress.getByName( host ) ;
	          // URL.getPort gives -1 when no port is given, so the scheme's own port is used.
	          if ( port <= 0 ) port  = dest.getDefaultPort() ;
	          	  SocketAddress sockaddr = new InetSocketAddress(addr, port) ;
	          		  s.connect(sockaddr) ;
	          Socket io = s ;
	          if ( proto.equals("https") ) {
	        	  // Wraps the connected socket in TLS using the host name. autoClose is true, so
	        	  // io.close also closes the plain socket, and getSession runs the handshake that
	        	  // the host name check needs.
	        	  io = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true) ;
	        	  if ( !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket) io).getSession()) ) throw new SSLException("Not the certificate of " + host) ;
	          }
				
			// Connection: close lets the read loop end on EOF; getFile keeps the query string. An
			// HTTP/1.0 request gets no chunked answer.
			String msg = "GET "+params+" HTTP/1.0\r\nHost: "+host+"\r\nConnection: close\r\nUser-Agent: Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:80.0) Gecko/20100101 Firefox/80.0\r\n\r\n" ;

		io.getOutputStream().write(msg.getBytes());
		InputStream input = io.getInputStream();
		int bytes_read;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bytes= new byte[4096];
		bytes_read = input.read(bytes) ;
		// Reads until the server closes.
		while (bytes_read != -1)
		{
		    out.write(bytes, 0, bytes_read);
		    bytes_read = input.read(bytes) ;
		}
		
	io.close() ;
	
			 // The whole reply is decoded before the header and body are split, so the body is
			 // returned as text only.
			 String data = out.toString(assumeEncoding);

			 // The first blank line ends the headers, e.g. "HTTP/1.0 200 OK\r\nA: b\r\n\r\nbody"
			 // gives a body starting at p+4.
			 p = data.indexOf("\r\n\r\n") ;
			 if ( p > 0){
				 // keeps the line end of the last header, which readHeaders splits on
				 response_headers_s = data.substring(0, p + 2) ;
				 readHeaders() ;
				 resultText = data.substring(p+4) ;
			 }
			 else{
				 err = "Bad response";
			 }
			 
			}
			catch (Exception ex ){
				err = ex.getMessage() ;
				if ( err != null )
					Log.e("IPtv","Except : "+err ) ;
				// Any exception sets -1, which onPostExecute treats as a non-2xx answer.
				response_code = -1 ;
			}
	      }
		    return response_code ;
	}
	
	protected String doInBackground( String... p1 ) {
		int code  = httpget(url_p) ;
		// Only one redirect is followed. A missing location makes URL parsing throw, so the code
		// becomes -1.
		if ( code == 302 || code == 303 ){
			String rdr = response_headers.get("location") ;
			httpget(rdr) ;
		}
    	// The return value is unused; the results travel through the fields.
    	return null ;
    }
    
	 @Override
	 protected void onPostExecute( String result ){
		Log.i("IPtv","http response was: "+response_code ) ;

		 // onComplete needs a non-empty body with a 2xx code; otherwise err is reported when set,
		 // or else "HTTP " with the status text, e.g. "HTTP 404". A 2xx with an empty body and no
		 // err calls neither.
		 if ( cb != null )
			if ( resultText != null && ! resultText.isEmpty() && response_code / 100 == 2 )
				cb.onComplete(resultText) ;
			else
				if ( err != null ) cb.onError(err);
				else if ( response_code / 100 != 2 ) cb.onError("HTTP " + response_code_s);
		 super.onPostExecute( result ) ;
	 }
	
}
