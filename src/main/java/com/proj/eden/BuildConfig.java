package com.proj.eden;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.proj.eden";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0.18";
    public static final int VERSION_CODE = 25;
}
