/*
 * Downloads the station list as soon as it is constructed, and theList fills asynchronously when
 * the request completes. complete becomes true only after parsing, so until then getNamesArray and
 * findItemByUrl see an empty list. A request error is only logged and leaves complete false.
 */
package com.raldalia.IPtv;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class radioList 
{

    private final String RADIO_LIST_URL = "http://radio.example:40666/webstream2db.xml/dbfiles/radiolist.txt";
	List<radioItem> theList;
	
	boolean complete;
	
	public radioList()
	{
		theList = new ArrayList<radioItem>();
		
		complete = false;
		
		httpRequestTask radiosPlease = new httpRequestTask(); 
		radiosPlease.addObserver(new httpRequestTask.Callback()
		{
			@Override
			public void onError(String err) 
			{
				Log.i("IPtv","radio list error");						
			}
					
			@Override
			public void onComplete(String r) 
			{
				parseRadios(r);
			}
		});
		Log.i("IPtv","radio list loading");		
		radiosPlease.execute(new String[]{RADIO_LIST_URL});		
	}
	
	/**
	 * Names follow theList order, so a position in an adapter built from them is also a position
	 * in theList.
	 */
	public String[] getNamesArray()
	{
		String[] res = new String[theList.size()];
		int i = 0;
		for (radioItem item: theList){
			res[i] = item.name;
			i++;
		}
		return res;
	}
	
	public radioItem findItemByUrl(String url)
	{
		for (radioItem item : theList)
		{
			if (item.url.equals(url)) return item;
		}
		
		return null;
	}
	
	public void parseRadios(String in)
    {
    	String[] lines = in.split(System.getProperty("line.separator"));
    	Log.i("IPtv","RadioList : got " + lines.length + " lines");
    	String[] line;
    	for (int i = 0; i < lines.length; i++)
    	{
    		line = lines[i].split("\t");
    		if (line != null && line.length > 3 )
    		{
    			theList.add(new radioItem(line[3], "http://" + line[0] + ":" + line[1] + line[2]));
    		}
    		else
    		{
    			Log.i("IPtv","RadioList : line " + i +" was invalid");
    		}
    	}
    	
    	complete = true;    	
    
    }
}
