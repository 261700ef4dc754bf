package com.dordero.lishuitransit;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
