package com.belnotra.news;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ibsys.app.pns_ant";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ksat";
  public static final int VERSION_CODE = 1000026;
  public static final String VERSION_NAME = "2400224";
}
