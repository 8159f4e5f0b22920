/*
 * Plain holder for one programme entry: a name with a time and a duration.
 */
package com.raldalia.IPtv;

class EPGItem {

	public String name ;
	public int time;
	public int duration;
}
