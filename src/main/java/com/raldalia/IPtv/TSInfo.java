/*
 * Plain holder of stream fields; rangeMinutes sizes the guide's drawn range.
 */
package com.raldalia.IPtv;

class TSInfo {

	public String baseURL;
	public String ver;
	public String timeshift_id;
	public int rangeMinutes;
	public int chIndex;

}
