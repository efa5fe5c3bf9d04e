package com.renlafen.buhoprinter;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.renlafen.buhoprinter";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String REDIS_PASSWORD = "REDIS_PASSWORD_PLACEHOLDER";
    public static final String REDIS_USER = "buhoprinter";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "0.1.5";
}
