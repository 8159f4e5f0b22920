/*
 * Fetches a weather text over HTTP with httpRequestTask, pulls a picture URL and a temperature out
 * of it, and tells observers when this is done. getWeatherInfo starts the request. On completion,
 * parseWeather fills picUrl and grad, and only then is each listener's onWeatherDone called, so
 * getters read inside that callback see the new values. Request errors leave both fields
 * unchanged.
 */
package com.raldalia.IPtv;

import java.util.HashSet;
import java.util.Set;

public class kWeatherInfo {

	
	private Set<weatherListener> callbacks = new HashSet<weatherListener>();
	String picUrl;
	String grad;
	weatherListener mListener;

	public interface weatherListener
	{
		void onWeatherDone();
	}
	public kWeatherInfo(String url)
	{
		
	}
	
	public void addObserver(weatherListener cb)
	{
		callbacks.add(cb);
	}

	public String getGrad() 
	{
		return grad;
	}

	public String getPicUrl() {
		return picUrl;
	}

	/**
	 * Keeps only the file name after the last '/' and places it under hdPicsLocation, e.g.
	 * "x/y/sun.png" becomes hdPicsLocation plus "sun.png".
	 */
	private void getHDversionOfPicture(String inUrl)
	{
		String args[] = inUrl.trim().split("/");
		if (args.length > 0)
		{
			picUrl = kSettings.hdPicsLocation + args[args.length-1];
		}						
	}
	
	private void parseWeather(String input)
	{
		String[] lines = input.split(System.getProperty("line.separator"));
		String[] args;
		if ( lines != null && lines.length > 2)
		{
			getHDversionOfPicture(lines[0]);
			
			args = lines[2].split(":");
			if (args.length > 1)
			{
				grad = args[1];
				grad += (char) 0x00B0 + "C";
			}
		}
	}
	
	public void getWeatherInfo(String url)
	{
		httpRequestTask weatherPlease = new httpRequestTask();
		weatherPlease.addObserver(new httpRequestTask.Callback() {					
			@Override
			public void onError(String err) {
				
			}					
			@Override
			public void onComplete(String r) {
				parseWeather(r);
				for (weatherListener cb : callbacks)
					cb.onWeatherDone();
			}
		});
		
		weatherPlease.execute(new String[]{url});
	}		
}
