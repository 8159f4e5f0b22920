package com.raldalia.IPtv;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
