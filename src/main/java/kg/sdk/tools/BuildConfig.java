package kg.sdk.tools;

public final class BuildConfig {

    public static final String SDK_VERSION = "25.5.0";

    public static final String BUILD_TIME = "2025.05.15-15.01.53";

    public static final String BUILD_TYPE = "release";

    public static final String GCID = "6a6cdc45532d801002eb4db5ac7797bc3365c435";

    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.tools";

    public static final boolean DEBUG = false;

    public static final String SDK_NAME = "sdk-tools";
}
