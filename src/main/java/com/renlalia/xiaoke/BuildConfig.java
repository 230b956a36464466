package com.renlalia.xiaoke;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renlalia.xiaoke";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0-beta";
  public static final String API_BASE = "https://app.example";
  public static final boolean STAGING = false;
}
