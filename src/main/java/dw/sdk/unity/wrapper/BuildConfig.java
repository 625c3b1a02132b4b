package dw.sdk.unity.wrapper;

public final class BuildConfig {
   /** 模块名 */
   public static final String SDK_NAME = "sdk-unity-wrapper";
   /** 版本号 */
   public static final String SDK_VERSION = "24.8.0";
   /** 构建时间 */
   public static final String BUILD_TIME = "2024.09.04-14.53.31";
   /** library 包名 */
   public static final String LIBRARY_PACKAGE_NAME = "dw.sdk.unity.wrapper";
   /** 主代码 gcid */
   public static final String GCID = "cc8068879f2d56a39c040e66263e1f506c27216c";
   /** 构建类型 */
   public static final String BUILD_TYPE = "release";
   /** 是否 Debug 构建 */
   public static final boolean DEBUG = false;
}
