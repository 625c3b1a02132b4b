package com.milavia.sdk.fun_base;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TIME = "2025.06.26-17.40.16";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_NAME = "fp.plugins.fun-base";
  public static final String SDK_VERSION = "25.7.0";
  public static final String FPX_VERSION = "25.7.0";
  public static final String GCID = "1e64780381a24278932ed523067d5d188fc5d1a0";
  public static final String LIBRARY_PACKAGE_NAME = "com.milavia.sdk.fun_base";
}
