package com.draritra.sharefare;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
