package dw.sdk.core;

public final class BuildConfig {
  /** 模块名 */
  public static final String SDK_NAME = "sdk-core";
  /** 版本号 */
  public static final String SDK_VERSION = "24.7.0";
  /** 构建时间 */
  public static final String BUILD_TIME = "2024.08.29-19.24.10";
  /** library 包名 */
  public static final String LIBRARY_PACKAGE_NAME = "dw.sdk.core";
  /** 主代码 gcid */
  public static final String GCID = "00f2431cedee65d5d4a23becd85f7d85f7f3251b";
  /** 构建类型 */
  public static final String BUILD_TYPE = "release";
  /** 是否 Debug 构建 */
  public static final boolean DEBUG = false;
}
