package com.selvario.quran_alkareem;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.selvario.quran_alkareem";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "playstore";
    public static final int VERSION_CODE = 63;
    public static final String VERSION_NAME = "3.6.2";
}
