/*
 * Pairs a station's display name with its stream URL; both are fixed at construction.
 */
package com.raldalia.IPtv;

class radioItem 
{
	public radioItem(String name, String url) {
		this.name = name;
		this.url = url;
	}
	
	public final String name;
	public final String url;
}
