package com.alvenix.doctor;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.alvenix.doctor";
    public static final String BUILD_TYPE = "release";
    // Field from default config.
    public static final int VERSION_CODE = 96;
    // Field from default config.
    public static final String VERSION_NAME = "1.3.65";
}
