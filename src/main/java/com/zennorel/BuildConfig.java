package com.zennorel;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
