package com.valvoria.pos;

/** Build-time constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.valvoria.pos";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    /** Base URL of the OTA update server. */
    public static final String UPDATE_BASE = "https://pos-updates.example";

    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.3";
}
