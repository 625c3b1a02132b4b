package kg.sdk.privacy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.privacy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "st2";
  public static final String BUILD_TIME = "2024.11.13-15.18.04";
  public static final String SDK_NAME = "sdk-privacy-policy";
  public static final String SDK_VERSION = "24.13.2";
  public static final String GCID = "e91f571f8d1210833a078b1424bdec350948a563";
}
