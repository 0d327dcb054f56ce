package com.melrelix.motorsports;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
