/*
 * Holds one channel, built either from server fields with fullUrl composed from ip, port and url,
 * or from a ready URL with a given type and MIME type. The second form leaves the other text
 * fields empty. Numeric views of id and number fall back to fixed values on bad text, and flags
 * keeps bit flags such as CH_FLAG_HOMETV.
 */
package com.raldalia.IPtv;

class channelInfo{
	public final String ip, port, name, rec;
	public String url, type1, type2, number,id,fullUrl,showNow,showNext;
	public int type;
	public String MIMEType;
	public TSInfo tsInfo;
	public int flags;
	/**
	 * Player kinds kept in type; the field-based constructor sets CH_TYPE_MEDIAPLAYER.
	 */
	public static final int CH_TYPE_MEDIAPLAYER = 0;
	public static final int CH_TYPE_BROWSER = 1;
	public static final int CH_TYPE_FLASHPLAYER = 2;
	public static final int CH_TYPE_SPECIAL = 3;
	public static final int CH_TYPE_VLC = 4;
	public static final int CH_TYPE_MEDIAPLAYER_FAV = 5;
	public static final int CH_FLAG_HOMETV = 1;
	
	public channelInfo(String _name, String _url, String _ip,String _port,String _number,String _rec,String _t1,String _t2,String _id)
	{
		name = _name;
		url = _url;
		ip = _ip;
		port = _port;
		number = _number;
		rec  = _rec;
		type1 = _t1;
		type2 = _t2;
		id = _id;
		showNow = "";
		showNext = "";
		fullUrl = "http://"+ip+":"+port+url; 
		type = CH_TYPE_MEDIAPLAYER;
		MIMEType = "";
		flags = 0;
		tsInfo = null; 
	}

	public channelInfo(String _name, String FullUrl, int type,String mimetype)
	{
		name = _name;
		url = "";
		ip = "";
		port = "";
		number = "";
		rec  = "";
		type1 = "";
		type2 = "";
		id = "";
		showNow = "";
		showNext = "";
		fullUrl = FullUrl;
		this.type = type;
		MIMEType = mimetype;
		tsInfo = null;
		flags = 0;
	}
	
	public void setId(int id)
	{
		this.id = Integer.toString(id);
	}
	
	/**
	 * Joins client id, Android id and channel number with underscores.
	 */
	public String getRefUrl()
	{
		return ""+kSettings.clientId+"_"+kSettings.androidId+"_"+number;
	}
	
	public String getUrl()
	{
		return fullUrl;
	}
	
	/**
	 * Returns -1 when id is not an integer, as with the "" set by the URL constructor.
	 */
	public int getId()
	{
		int r = -1;
		try{
			r = Integer.parseInt(id);
		}catch (NumberFormatException nfe) 
		{
			// ne sa ga poluchili id-tata
		}
			
		return r;
	}
	
	/**
	 * Returns 0 for an empty or non-numeric number.
	 */
	public int getNumber()
	{
		int n = 0;
		if( !number.isEmpty() )
			try{
				n = Integer.parseInt(number);
			}catch (NumberFormatException nfe) 
			{
				// ne se ciknam ako ne se poluchi
			}
		return n;
	}

	/**
	 * True only when every bit of flag is set, so a mask of several flags needs all of them.
	 */
	public boolean hasFlag(int flag)
	{
		return (flags & flag)==flag;
	}
	
	public void setFlag(int flag)
	{
		flags |= flag;
	}
	
	public void unsetFlag(int flag)
	{
		flags &= ~flag;
	}
}
