package net.ralvivo.parabellum;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.ralvivo.parabellum";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.28";
    public static final int VERSION_CODE = 28;
    public static final String SERVER_URL = "https://server.example";
    public static final boolean DEBUG = false;
}
