package com.lorletra.proptt.wearable;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorletra.proptt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "proptt2";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
