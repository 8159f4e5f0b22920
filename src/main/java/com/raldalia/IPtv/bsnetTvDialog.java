/*
 * Shows a full-screen overlay that fetches a directory listing over HTTP, parses its HTML table
 * rows into FileEntry items and shows them in a ListView. The ListView sits in a ViewSwitcher that
 * first shows a progress bar. Choosing a directory, or pressing back when the listing has a back
 * row, requests that entry's listing through itemSelect and browseUrl. Choosing a file hands a URL
 * to the BsnettvDialogItf listener, either directly or after asking the server to start a VLC or
 * FFMPEG transcode, as kSettings selects. hostAddr, recorded from the first response, prefixes the
 * later listing, transcode and play URLs, and files, selectedIndex and backEntry are state shared
 * by these paths.
 */
package com.raldalia.IPtv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class bsnetTvDialog extends RelativeLayout implements AdapterView.OnItemClickListener{

	/**
	 * Placed between hostAddr and an entry's url; the resulting URL both starts the transcode and
	 * is what the listener receives to play.
	 */
	public static final String ffmpeg_cmd_start = "FFMPEG_TRANSCODE_START";
	/**
	 * Built the same way as ffmpeg_cmd_start; the reply is the bracketed key=value text read by
	 * parseFFMPEGprobe.
	 */
	public static final String ffmpeg_cmd_probe = "FFMPEG_TRANSCODE_PROBE";
	
	/**
	 * One row of a listing; url is the href as the server wrote it, and its first character is
	 * dropped whenever it is joined to hostAddr.
	 */
	public class FileEntry
	{
		public String fileName;
		public boolean isDir;
		public String url;
		public String type;
		public boolean isPlayable;
	}
	
	public static class InfoPair
	{
		public String tag, value;
		public InfoPair(String t,String v)
		{
			tag = t;
			value = v;
		}
	}
	
	/**
	 * A named section of probe output; addValue copies the array one longer each time, so pairs
	 * keep insertion order, getValue returns the first match for a repeated key and "" for a
	 * missing one.
	 */
	public static class InfoTag
	{
		private String Tag;
		private InfoPair[] pairs;
		public InfoTag()
		{
			pairs = new InfoPair[]{};
		}
		public void addValue(String tag, String value)
		{
			pairs = Arrays.copyOf(pairs, pairs.length+1);
			pairs[pairs.length-1] = new InfoPair(tag,value);
		}
		public String getValue(String tag)
		{
			for(int i=0;i<pairs.length;i++)
				if(pairs[i].tag.equals(tag)) return pairs[i].value;
			return "";
		}
	}
	
	public static final String [] streamKnownTags = {
		"index","codec_name","codec_long_name","codec_type","TAG:title",
		"format_name","format_long_name","duration","size","bit_rate"
	};
			
	public class Tffmpeginfo
	{
		public InfoTag[] tags;
		public Tffmpeginfo()
		{
			tags = new InfoTag[]{};
		}
	}
	/**
	 * Bounds the tags array; probe sections past the tenth are skipped.
	 */
	private static final int MAX_TAGS = 10;
	private ListView theList;
	private LinkedList<FileEntry> files;
	private httpRequestTask tvPlease;
	private String lastUrl;
	private ProgressBar pb;
	private ViewSwitcher switcher;	
	private Context cont;
	private BsnettvDialogItf events;
	private TextView tittleText;
	/**
	 * Only the first tagsCount slots belong to the latest probe; later slots may still hold
	 * sections from an earlier one.
	 */
	private InfoTag tags[] = new InfoTag[MAX_TAGS];
	private int tagsCount = 0;
	Tffmpeginfo ffmpegInfo;
	/**
	 * selectedIndex is the position in files of the last directly played entry, -1 for none;
	 * backEntry is the position of the back row, -1 when the listing has none.
	 */
	private int selectedIndex = -1, backEntry = -1;
	public String defaultImageUrl;
	public String startUrl;
	public String hostAddr;
	public String ffmpegurl;
	public String vlcurl;
	/**
	 * Set by any failed request; from then on handleKeyEvents turns every key other than back or
	 * escape into a cancel.
	 */
	public boolean recreateFlag = false; 
	/**
	 * Milliseconds on the FFMPEG path, the server's number as given on the VLC path; 0 means
	 * unknown.
	 */
	public int currentDuration = 0;
	public int positionOffset = 0;
	
	/**
	 * Builds the layout and starts the first listing request at once; files stays unset until that
	 * request's onComplete runs.
	 */
	public bsnetTvDialog(Context context,BsnettvDialogItf evt,String start_url) {
		super(context);
		cont = context;
		events = evt;
		startUrl = start_url;
		backEntry = -1;
		// Fills the measured screen; the 150 px padding on every side matches mainFrame's size of
		// screen minus 300.
		setLayoutParams(new RelativeLayout.LayoutParams(kSettings.measured_screen_x,kSettings.measured_screen_y));
		setBackgroundColor(Color.argb(75, 0, 0, 0));
		setPadding(150, 150, 150, 150);
		LinearLayout mainFrame = new LinearLayout(context);
		int pad_in = 20;
		mainFrame.setOrientation(LinearLayout.VERTICAL);
		mainFrame.setGravity(Gravity.CENTER_HORIZONTAL);
		mainFrame.setLayoutParams(new RelativeLayout.LayoutParams(
				kSettings.measured_screen_x-300,kSettings.measured_screen_y-300));
		mainFrame.setPadding(pad_in, pad_in, pad_in, pad_in);
		mainFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_background));
		theList = new ListView(context);
		pb = new ProgressBar(context);
		pb.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		// Holds only the progress bar at first; the list or an error text is added as a second
		// child and showNext flips to it.
		switcher = new ViewSwitcher(context);
		tittleText = new TextView(context);
		tittleText.setText("Home tv");
		tittleText.setTextSize(30);
		tittleText.setTextColor(Color.WHITE);
		tittleText.setGravity(Gravity.CENTER_HORIZONTAL);
		switcher.addView(pb);		
		mainFrame.addView(tittleText);
		mainFrame.addView(switcher);
		addView(mainFrame);
		
		tvPlease = new httpRequestTask();
		tvPlease.addHeader("Accept","onlydirlist");		
		tvPlease.setTimeout();
		tvPlease.addObserver(new httpRequestTask.Callback() {

			@Override
			public void onError(String err) {
				TextView errtext = new TextView(cont);
				errtext.setText(R.string.bsnettv_error);
				switcher.addView(errtext);
				switcher.showNext();
				Log.i("IPtv", "bsnettv fail");
				recreateFlag = true;
			}
			@Override
			public void onComplete(String r) {
				Log.i("IPtv", "bsnettv response from : "+tvPlease.currentUrl);
				// hostAddr is recorded here only; later listings through browseUrl do not change
				// it.
				hostAddr = tvPlease.currentUrl;
				files = new LinkedList<FileEntry>();
				parseDirList(r);
				FileEntryAdapter fea = new FileEntryAdapter(getContext(),R.layout.list_1,files);
				theList.setAdapter(fea);
				switcher.addView(theList);
				switcher.showNext();
				theList.requestFocus();
			}
		});
		lastUrl = start_url;
		tvPlease.execute(lastUrl);
		// The list has no adapter until the response arrives, so no click can reach onItemClick
		// before files is filled.
		theList.setOnItemClickListener(this);
		
	}
	
	/**
	 * Only stores the URL; nothing is fetched until browseUrl runs.
	 */
	public void setUrl(String url)
	{
		startUrl = url;
		lastUrl = url;
	}
	
	public String getNextPlayable()
	{
		int i;
		Log.i("IPtv","Looking for next playable");
		// With nothing played from this listing the walk starts from its top.
		if( selectedIndex<0 ) selectedIndex = files.size()-1;
		i = selectedIndex;
		// Walks forward from the current selection, wrapping to 0, and stops at the first playable
		// entry. If none is playable it ends back on selectedIndex.
		do{
			i++;
			if( i>=files.size() ) i = 0;
			if( files.get(i).isPlayable ) break;
		}while(i != selectedIndex);
		selectedIndex = i;
		// With 4 entries, selectedIndex 2, entry 3 not playable and entry 0 playable, i goes 3
		// then 0 and the URL of entry 0 is returned.
		return hostAddr + files.get(i).url.substring(1);
	}
	
	/**
	 * Returns true when the key is consumed. Back or escape climbs to the parent listing through
	 * backEntry, or cancels when there is no back row.
	 */
	public boolean handleKeyEvents(KeyEvent event)
	{
		boolean handled = true;
		int keyCode = event.getKeyCode();
        switch (keyCode) {
        
	        case KeyEvent.KEYCODE_BACK:
	        case KeyEvent.KEYCODE_ESCAPE:
	            if( backEntry<0 )events.onBsnettvDialogCanceled();
	            else itemSelect(backEntry);
				break;
				
	        default:
	        	if(recreateFlag)events.onBsnettvDialogCanceled();
	        	else handled = false;
        }
        return handled;

	}
	
	/**
	 * The extension is the text after the last dot, lower-cased, so "clip.MP4" is looked up as
	 * "mp4"; no dot or an unknown extension gives "".
	 */
	public static String getMimeType(String url) {
	    String arr[] = url.split("\\.",-1);
	    String r;
	    if( arr.length<2 )return "";
	    r = MimeTypeMap.getSingleton().getMimeTypeFromExtension(arr[arr.length-1].toLowerCase(Locale.getDefault()));
	    if( r==null ) return "";
	    return r;
	}

	/**
	 * type comes from the decoded name; each image entry overwrites defaultImageUrl, so the last
	 * image in a listing wins. Directories are never playable.
	 */
	private void addFileEntry(String name,String url,boolean isDir)
	{
		FileEntry fe = new FileEntry();
		fe.fileName = name;
		fe.isDir = isDir;
		fe.url = url;
		String s = Uri.decode(name);
		fe.type = getMimeType(s);
		if( fe.type.contains("image") ) defaultImageUrl = s;
		// .mkv and .ts names with no known MIME type still count as video and so become playable.
		if( fe.type.isEmpty() && (fe.fileName.endsWith(".mkv") || fe.fileName.endsWith(".ts") ) ) fe.type = "video";
		fe.isPlayable = !isDir && ( fe.type.contains("audio") || fe.type.contains("video") );
		files.add(fe);		
	}
	
	/**
	 * Splits on the platform line separator and knows three row kinds by prefix: file rows,
	 * directory rows, and a row starting with an anchor, taken as the back link. Other lines are
	 * ignored.
	 */
	private void parseDirList(String s)
	{
		String[] list = s.split(System.getProperty("line.separator"));
		for (int i = 0; i < list.length; i++) {
			if( list[i].trim().startsWith("<TR><TD>-r") )
			{
				int lab = list[i].indexOf("<A HREF=", 0);
				int lba = list[i].indexOf("</A>");
				// For the file row <TR><TD>-rw <A HREF="/a.mp4">a.mp4</A>, item is <A
				// HREF="/a.mp4">a.mp4, the name is the text after its first '>' ("a.mp4") and the
				// url is the first quoted value ("/a.mp4").
				String item = list[i].substring(lab, lba);
				int gt = item.indexOf(">");
				addFileEntry(item.substring(gt+1),item.split("\"")[1],false);
					
			}
			else if( list[i].trim().startsWith("<TR><TD>dr") )
			{
				int lab = list[i].indexOf("<A HREF=", 0);
				int lba = list[i].indexOf("</A>");
				String item = list[i].substring(lab, lba);
				int gt = item.indexOf(">");
				addFileEntry(item.substring(gt+1),item.split("\"")[1],true);
			}
			else if( list[i].trim().startsWith("<TR><TD><A HREF=") )
			{
				addFileEntry(getResources().getString(R.string.file_entry_back),list[i].split("\"")[1],true);
				// the position of the back row in files
				backEntry = files.size()-1;
			}
		}
	}
	
	/**
	 * Clears backEntry first so that back on the new listing cannot jump to a row index left from
	 * the old one.
	 */
	public void browseUrl()
	{
		backEntry = -1;
		theList.removeAllViewsInLayout();
		// With the progress bar and the list as the two children, showNext wraps back to the
		// progress bar before the list is removed and added again on completion.
		switcher.showNext();
		switcher.removeView(theList);
		httpRequestTask tvAgainPlease = new httpRequestTask();
		tvAgainPlease.addHeader("Accept","onlydirlist");
		tvAgainPlease.setTimeout();
		tvAgainPlease.addObserver(new httpRequestTask.Callback() {

			@Override
			public void onError(String err) {
				TextView errtext = new TextView(cont);
				errtext.setText(R.string.bsnettv_error);
				switcher.addView(errtext);
				switcher.showNext();
				Log.i("IPtv", "bsnettv fail");
				recreateFlag = true;
			}
			@Override
			public void onComplete(String r) {
				Log.i("IPtv", "bsnettv Complete");
				files = new LinkedList<FileEntry>();
				parseDirList(r);
				FileEntryAdapter fea = new FileEntryAdapter(getContext(),R.layout.list_1,files);
				theList.setAdapter(fea);
				switcher.addView(theList);
				switcher.showNext();
				theList.requestFocus();
			}
		});
		// Requests lastUrl as set by itemSelect or setUrl.
		tvAgainPlease.execute(lastUrl);				
	}

	/**
	 * Asks for transcode stats; the reply arrives later, so currentDuration is unchanged when this
	 * returns.
	 */
	public void getDuration()
	{
		httpRequestTask vlcReq = new httpRequestTask();
		vlcReq.setTimeout();
		vlcReq.addObserver(new httpRequestTask.Callback() {

			@Override
			public void onError(String err) {
				Log.e("IPtv", "Server error : "+err);
				Toast.makeText(cont, "Error "+err, Toast.LENGTH_LONG).show();
			}
			@Override
			public void onComplete(String r) {
				String lines[] = r.split(" ");
				// expected answer: "Ok <x> <duration>"
				if( lines.length>2 && lines[0].equals("Ok") ) currentDuration = Integer.parseInt(lines[2]);
				else Log.e("IPtv", "Server bad answer : "+r);
			}
		});
		Log.i("IPtv", "Requesting:"+hostAddr+"VLC_TRANSCODE_STATS");
		vlcReq.execute(hostAddr+"VLC_TRANSCODE_STATS");
	}

	/**
	 * Builds the next listing URL from hostAddr and the entry url. The title keeps at most 40
	 * characters: a 50-character path shows ".." plus its last 38.
	 */
	private void itemSelect(int i)
	{
		lastUrl = hostAddr + files.get(i).url.substring(1);
		String titlestr = Uri.decode(files.get(i).url);
		if( titlestr.length() > 40 ) titlestr = ".."+titlestr.substring(titlestr.length()-38);			
		tittleText.setText("Home tv - "+titlestr);
		browseUrl();
	}

	/**
	 * Directories are browsed. Files take the VLC path if it is enabled, else FFMPEG, else direct
	 * play; only direct play sets selectedIndex, which getNextPlayable walks from.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if( files.get(position).isDir )itemSelect(position);
		else
		{
			if(kSettings.doAskForVLCTranscode)
			{
				// Cleared so that a duration from a previous item is not kept when the reply
				// carries none.
				currentDuration = 0;
				httpRequestTask vlcReq  = new httpRequestTask();
				vlcReq.setTimeout();
				vlcReq.addObserver(new httpRequestTask.Callback() {
					
					@Override
					public void onError(String err) {
						Log.i("IPtv", "bsnet error: "+err);
						Toast.makeText(cont, "Error "+err, Toast.LENGTH_LONG).show();
						recreateFlag = true;
					}
					
					@Override
					public void onComplete(String r) {
						Log.i("IPtv", "bsnet returned "+r);
						if( r.startsWith("Ok") )
						{
							positionOffset = 0;
							String v[] = r.split(" ");
							if( v.length>1 )
							{
								try{
									// A reply like "Ok 5400" gives 5400; a non-numeric second word
									// is logged and leaves 0.
									currentDuration = Integer.parseInt(v[1]);
								}catch(Exception ex)
								{
									Log.e("IPtv", ex.getMessage());
								}
							}
							// The VLC stream URL is hostAddr with each ":" plus HTTP port replaced
							// by ":" plus VLC port.
							vlcurl = hostAddr.replace(":" + kSettings.bsnettv_http_port, ":" + kSettings.bsnettv_vlc_port) ;
							events.onBsnettvDialogSelect(vlcurl);
						}
						else
						{
							Log.e("IPtv", "Server error : "+r);
							Toast.makeText(cont, "Error "+r, Toast.LENGTH_LONG).show();
						}
					}
				});

				String vlcReqStr = hostAddr+"VLC_TRANSCODE_START"+files.get(position).url;
				Log.i("IPtv", "requesting "+vlcReqStr);
				vlcReq.execute(vlcReqStr);
									
			}else if( kSettings.doAskForFFMPEGTranscode )
			{
				currentDuration = 0;
				ffmpegurl = hostAddr+ffmpeg_cmd_start+files.get(position).url;
				Log.i("IPtv", "requesting "+ffmpegurl);
				httpRequestTask probe;
				probe = new httpRequestTask(); 
				probe.setTimeout();
				probe.addObserver(new httpRequestTask.Callback() {
					
					@Override
					public void onError(String err) {
						Log.e("IPtv","Error "+err);						
					}
					
					@Override
					public void onComplete(String r) {
						parseFFMPEGprobe(r);
						try{
							for(int i=0;i<tagsCount;i++)
							{
								if( tags[i].Tag.equals("FORMAT") )
								{
									// The probe gives seconds as a decimal, e.g. "12.5" becomes
									// 12500 ms. A later FORMAT section overwrites an earlier one,
									// and a missing duration throws and is caught, leaving 0.
									int ms = Math.round(1000*Float.parseFloat(tags[i].getValue("duration")));
									Log.i("IPtv","duration ?= "+ms);
									currentDuration = ms;
								}
							}
						
						
						}catch(Exception e )
						{
							Log.e("IPtv","Ex: "+e.getMessage());
						}
					}
				});
				probe.execute(hostAddr+ffmpeg_cmd_probe+files.get(position).url);
				positionOffset = 0; 
				// Playback starts straight away without waiting for the probe, so currentDuration
				// stays 0 (unknown) until the probe gives it.
				events.onBsnettvDialogSelect(ffmpegurl);
			}else
			{
				selectedIndex = position;
				events.onBsnettvDialogSelect(hostAddr+files.get(position).url.substring(1));
			}
		}
	}

	/**
	 * Sections start with a "[NAME]" line and end with "[/NAME]"; inner lines with exactly one '='
	 * are stored, so "a=b=c" is skipped. Neither the header scan nor the inner loop goes past the
	 * second-to-last line.
	 */
	private void parseFFMPEGprobe(String s)
	{
		tagsCount = 0;
		ffmpegInfo = new Tffmpeginfo();
		Log.i("IPtv","ffmpeg probe parse start");
		String[] list = s.split(System.getProperty("line.separator"));
		for (int i = 0; i < list.length; i++) {
			String t = list[i].trim();
			if( i<list.length-2 && t.startsWith("[") && t.endsWith("]")) 
			{
				if( tagsCount<MAX_TAGS )
				{
					tags[tagsCount] = new InfoTag();
					tags[tagsCount].Tag = t.substring(1, t.length()-1);
					Log.i("IPtv","Found Tag "+tags[tagsCount].Tag);
					while( true )
					{
						i++;
						t = list[i].trim();
						String tmp[] = t.split("=");
						if( tmp.length==2 ) tags[tagsCount].addValue(tmp[0], tmp[1]);
						// The closing line has no '=' and so is not stored.
						if( i>=list.length-2 || t.equals("[/"+tags[tagsCount].Tag+"]") ) break;
					}
					tagsCount++;
				}
			}			
		}
	}	
	
	/**
	 * onBsnettvDialogCanceled comes from back with no back row, or from a key press after a
	 * failure; onBsnettvDialogSelect receives the URL to play.
	 */
	public interface BsnettvDialogItf
    {
        void onBsnettvDialogCanceled();
        void onBsnettvDialogSelect(String url);
    }

}
