package dw.sdk.account;

public final class BuildConfig {
	/** 模块名 */
	public static final String SDK_NAME = "sdk-account";
	/** 版本号 */
	public static final String SDK_VERSION = "24.11.2";
	/** 构建时间 */
	public static final String BUILD_TIME = "2024.12.03-12.45.29";
	/** Library 包名 */
	public static final String LIBRARY_PACKAGE_NAME = "dw.sdk.account";
	/** 主代码 gcid */
	public static final String GCID = "2b49d4d85d8cab453cb00db6668780f01f679c66";
	/** 构建类型 */
	public static final String BUILD_TYPE = "release";
	/** 是否 Debug 构建 */
	public static final boolean DEBUG = false;

}
