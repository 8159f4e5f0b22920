/*
 * Downloads an HLS playlist as soon as it is constructed, then scans its lines to count #EXTINF
 * segments and sum their durations into numChunks and totalms. After the scan it passes the raw
 * playlist text to the ready callback. A failed download is only logged, and ready is not called.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.Scanner;

public class HlsPlaylistManager {

	private int totalms=0 ;
	private int numChunks = 0 ;
	private Context context ;
	private String playlistLocation ;
	private String basePath ;
	private HlsPlaylistEvent events ;
	private LinkedList<TChunk> chunks ;
	
	public interface HlsPlaylistEvent{
		public void ready( String playlist) ;
	}
	
	private class TChunk{
		public float lengthms ;
		public float startms ;
		public String link ;
	}
	
	HlsPlaylistManager( Context _context, String _playlist, HlsPlaylistEvent _event){
		context = _context ;
		playlistLocation = _playlist ;
		basePath = playlistLocation.substring(0, playlistLocation.lastIndexOf("/") ) ;
		Log.i("IPtv", "testing "+playlistLocation + " , base= "+basePath) ;
		events = _event ;
		fetchPlaylist();
		
		
	}
	private void walkThePlaylist( String pl){
		Scanner scanner = new Scanner(pl);
		// nextLine splits on any line terminator by itself, whatever delimiter is set.
		scanner.useDelimiter( System.getProperty("line.separator") ) ;
		int time = 0  ;
		int itime = 0 ;
		int counter  = 0 ;
			
		while ( scanner.hasNextLine() ){
			String l = scanner.nextLine();
			if ( l.startsWith("#") ){
				if ( l.startsWith("#EXTINF:") ){
					Log.i("IPtv","  segment : "+l) ;
					Log.i("IPtv","  l: "+l.substring(8).split(",")[0] ) ;
					counter++ ;
					// The duration is read between "#EXTINF:" and the comma, before any title. It
					// is kept in hundredths of a second: 9.97 gives 997.
					time += Math.round( Float.parseFloat( l.substring(8).split(",")[0]  )*100 ) ;
					// Adding a float into an int truncates the running sum at each step, e.g. 9.97
					// then 9.97 gives 9 and then 18.
					itime += Float.parseFloat( l.substring(8).split(",")[0] ) ;
				}
				else if (l.equals( "#EXT-X-ENDLIST")) {
					Log.i("IPtv","playlist ENDS!") ;
				}
				else if ( l.startsWith("#EXT-X-MEDIA-SEQUENCE:")){
					Log.i("IPtv","playlist seq :"+l.substring(l.indexOf(":") ) ) ;
				}
			}
			else {
				Log.i("IPtv", "file "+l);
			}
		}
		Log.i("IPtv", "total time = "+time+ " / "+itime) ;
		scanner.close();
		// The counts replace any values from an earlier scan.
		numChunks = counter ;
		totalms = time ;
		
	} 
	private void fetchPlaylist(){
		
		httpRequestTask getPl = new httpRequestTask() ;
		getPl.setTimeout();
		getPl.addObserver(new httpRequestTask.Callback(){

			@Override
			public void onComplete(String result) {
				walkThePlaylist(result) ;
				// The scan runs first, so numChunks and totalms are set when the listener is
				// called.
				events.ready(result) ;
			}
			@Override
			public void onError(String error) {
				Log.e("IPtv",error) ;
			}
			
		});
		getPl.execute(playlistLocation);
		
	}
}
