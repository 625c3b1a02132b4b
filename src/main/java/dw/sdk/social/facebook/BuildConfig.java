package dw.sdk.social.facebook;

public final class BuildConfig {
	/** 模块名 */
	public static final String SDK_NAME = "sdk-social-facebook";
	/** 版本号 */
	public static final String SDK_VERSION = "24.11.0";
	/** 构建时间 */
	public static final String BUILD_TIME = "2024.12.02-20.05.12";
	/** Library 包名 */
	public static final String LIBRARY_PACKAGE_NAME = "dw.sdk.social.facebook";
	/** 主代码 gcid */
	public static final String GCID = "a73d3bc0b99ae893ce79418a9a9db3f66db1ea5f";
	/** 构建类型 */
	public static final String BUILD_TYPE = "release";
	/** 是否 Debug 构建 */
	public static final boolean DEBUG = false;

}
