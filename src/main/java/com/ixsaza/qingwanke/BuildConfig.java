package com.ixsaza.qingwanke;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixsaza.qingwanke";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "qingwanke";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "3.0.0";
  public static final boolean LOG_DEBUG = false;
  public static final boolean ENABLE_STRICT = false;
}
