package com.quarotor.branded;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quarotor.klaq";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "KLAQ";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "2.3.11";
  public static final String GitHash = "169c43110";
}
