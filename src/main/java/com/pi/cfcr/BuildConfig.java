package com.pi.cfcr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pi.cfcr";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.6";
  public static final String BUGSNAG_ENVIRONMENT = "production";
  public static final String SITE_URL = "https://station.example?mobileapp=1";
  public static final String STREAMING_URL = "https://stream.station.example/hifi.mp3";
}
