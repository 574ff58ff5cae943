package com.alvero.emoji;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
