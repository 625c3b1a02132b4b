package com.lorlabex.web.res;

public final class BuildConfig {
	/** 模块名 */
	public static final String SDK_NAME = "sdk-web-res-st";
	/** 版本号 */
	public static final String SDK_VERSION = "24.15.1";
	/** 构建时间 */
	public static final String BUILD_TIME = "2024.11.26-16.50.13";
	/** Library 包名 */
	public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.web.res";
	/** 主代码 gcid */
	public static final String GCID = "33f67be5f7c3fa0345771e5d974705572483b826";
	/** 构建类型 */
	public static final String BUILD_TYPE = "release";
	/** 是否 Debug 构建 */
	public static final boolean DEBUG = false;

}
