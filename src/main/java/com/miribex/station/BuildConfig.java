package com.miribex.station;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
