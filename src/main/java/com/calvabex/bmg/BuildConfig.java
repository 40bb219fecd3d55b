package com.calvabex.bmg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.ibsys.app.pns_ant";
  public static final int VERSION_CODE = 2025072410;
  public static final String VERSION_NAME = "2400228.0.520";
}
