package de.bralario.fabelblick;

public final class BuildConfig {
    public static final String APPLICATION_ID = "de.example.fabelblick";
    public static final String BUILD_TYPE = "debug";
    public static final String CRASH_URL =
        "https://fabelblick.example/crash";
    public static final String UPDATE_URL =
        "https://fabelblick.example/download/";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "0.1.0-c90eb56";
    public static final int VERSION_CODE = 1024478;
}
