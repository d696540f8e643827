package tw.com.renritia.sdk.scanner.uvc;

/**
 * 此程式庫模組的建置配置常數
 *
 * 此類別包含建置相關屬性：
 * - DEBUG: 布林值，指示是否為除錯模式
 * - BUILD_TYPE: 字串，建置類型
 * - SCANNER_SDK_VERSION: 字串，掃描器 SDK 版本
 * - LIBRARY_PACKAGE_NAME: 字串，程式庫套件名稱
 */
public final class BuildConfig {
    /** 是否為除錯建置 */
    public static final boolean DEBUG = false;

    /** 此程式庫模組的建置類型 */
    public static final String BUILD_TYPE = "release";

    /** 掃描器 SDK 版本號 */
    public static final String SCANNER_SDK_VERSION = "10.1.22";

    /** 此程式庫模組的程式庫套件名稱 */
    public static final String LIBRARY_PACKAGE_NAME = "tw.com.renritia.sdk.scanner.uvc";
}
