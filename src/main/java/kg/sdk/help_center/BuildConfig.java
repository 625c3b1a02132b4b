package kg.sdk.help_center;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.help_center";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "common";
  public static final String BUILD_TIME = "2024.06.25-11.38.38";
  public static final String SDK_NAME = "sdk-help-center";
  public static final String SDK_VERSION = "24.8.1";
  public static final String FPX_VERSION = "24.8.0";
  public static final String GCID = "eeef424a3af2950aab87927091e9a610894a0667";
}
