package dw.sdk.bi;

public final class BuildConfig {
	/** 模块名 */
	public static final String SDK_NAME = "sdk-bi";
	/** 版本号 */
	public static final String SDK_VERSION = "25.6.0";
	/** 构建时间 */
	public static final String BUILD_TIME = "2025.07.02-14.49.21";
	/** Library 包名 */
	public static final String LIBRARY_PACKAGE_NAME = "dw.sdk.bi";
	/** 主代码 gcid */
	public static final String GCID = "bd310dba5360d157f13ac3da9944eab87ab95f75";
	/** 构建类型 */
	public static final String BUILD_TYPE = "release";
	/** 是否 Debug 构建 */
	public static final boolean DEBUG = false;

}
