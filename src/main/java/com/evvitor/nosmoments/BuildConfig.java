package com.evvitor.nosmoments;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evvitor.nosmoments";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final boolean DEBUG = false;
    public static final boolean MAJ_AUTO = true;
    public static final String SERVEUR = "https://app-server.example";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.2.1";
}
