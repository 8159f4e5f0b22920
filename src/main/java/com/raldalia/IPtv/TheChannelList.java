/*
 * Keeps one shared channel list: each init deinitialises the old list, creates a new one and
 * registers the callback as its observer.
 */
package com.raldalia.IPtv;

public class TheChannelList {
    public static kChannelList channels = null;
    
    public static void init(String channelsUrl, kChannelList.channelListCallback cb) {
        if ( channels != null ) channels.deinit();
        channels = new kChannelList(channelsUrl);
        channels.addObserver(cb);
    }
}
