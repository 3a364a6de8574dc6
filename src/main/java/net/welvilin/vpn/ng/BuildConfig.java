package net.welvilin.vpn.ng;

public final class BuildConfig {
    public static final boolean CODE_COVERAGE = false;
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.welvilin.vpn.ng";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 15501016;
    public static final String VERSION_NAME = "5.1.16";
}
