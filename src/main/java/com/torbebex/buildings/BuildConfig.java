package com.torbebex.buildings;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
