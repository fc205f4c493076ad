package com.zenleno.supercarsounds;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
