package com.torrorel.browser;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.torrorel.browser.preview";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "0.5.0";
}
