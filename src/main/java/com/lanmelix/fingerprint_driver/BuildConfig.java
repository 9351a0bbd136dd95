package com.lanmelix.fingerprint_driver;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lanmelix.fingerprint_driver";
  public static final String BUILD_TYPE = "release";
  public static final long VERSION_CODE = 35L;
  public static final String VERSION_NAME = "2.1.5";
}
