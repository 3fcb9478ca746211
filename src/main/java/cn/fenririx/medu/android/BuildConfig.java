package cn.fenririx.medu.android;

/**
 * Android 应用内置壳层的编译期配置常量。
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.medu.android";
    public static final String BUILD_TYPE = "internal";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0-internal";
    public static final String MTH_ACCOUNT_BASE_URL = "https://www.medu-account.example";
}
