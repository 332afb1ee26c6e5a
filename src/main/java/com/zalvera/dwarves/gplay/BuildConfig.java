package com.zalvera.dwarves.gplay;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static boolean DEVELOPERS_MODE = false;
}
