/*
 * Static access to game parameters: the spid resource, cached package and version details, shared
 * request and event codes, and the paths where downloaded game libraries are stored. The library
 * path puts together the file root, "libs", the version name and "libgame.so", which GameActivity
 * uses to prefer a downloaded library.
 */
package game;

import com.alranex.zf.R;

import java.io.File;

import tools.DeviceUtils;
import tools.FileUtils;
import tools.SystemCommon;

/*游戏参数工具
 * */

public class GameParamUtils {
	/**
	 * An empty string or 0 means "not loaded yet". If DeviceUtils returns an empty value, it is
	 * queried again on each call.
	 */
	private static String APK_VERSION_NAME = "";
	private static int APK_VERSION_CODE = 0;
	private static String APK_PACKAGE_NAME = "";

	public static final String KEY_LIB_VERSION_URL = "libversion_url";
	public static final String KEY_LIB_VERSION = "libversion_name";
	public static final String KEY_APK_VERSION_URL = "apkversion_url"; // 母包版本
	public static final String KEY_APK_VERSION = "apkversion_name"; // 母包版本
	public static final String KEY_LIB_APK_VERSION = "lib_apk_version_name";

	public static final int CHECK_UPDATE = 11; // 检查更新
	public static final int CHANNEL_TYPE_CODE = 98; // 渠道类型code
	public static final int FREE_MEMS_CODE = 99; // 清理内存
	/**
	 * ERROR and NETERROR share the value 0, so they cannot be told apart by value.
	 */
	public static final int ERROR = 0;
	public static final int PT_CODE = 1;
	public static final int LOGIN_CODE = 2; // 登录code
	public static final int SERVER_CODE = 3; // 区服号code
	public static final int PAY_CODE = 4; // 充值code
	public static final int CHECK_NET_CODE = 5; // 网络
	public static final int PLATFORM_EXIT = 6; // 平台退出界面
	public static final int PLATFORM_CALLBACK = 7; // 平台回调code
	public static final int PLATFORM_EVENT_PAY_OK = 9; // 充值成功
	public static final int PAY_PARAMS_NULL_USERNAME = 10;
	public static final int NETERROR = 0;

	public static String getSPID() {
		return SystemCommon.getString(R.string.spid);
	}

	public static String getPackName() {
		if (APK_PACKAGE_NAME.length() <= 0) {
			APK_PACKAGE_NAME = DeviceUtils.getPackName();
		}
		return APK_PACKAGE_NAME;
	}

	public static String getVersionName() {
		if (APK_VERSION_NAME.length() <= 0) {
			APK_VERSION_NAME = DeviceUtils.getPackVersion();
		}
		return APK_VERSION_NAME;
	}

	public static int getVersionCode() {
		if (APK_VERSION_CODE == 0) {
			APK_VERSION_CODE = DeviceUtils.getPackVersionCode();
		}
		return APK_VERSION_CODE;
	}

	/**
	 * For version name "1.0.3", the result is <root>/libs/1.0.3/libgame.so.
	 */
	public static String getLibSoPath() {
		return getLibSaveSoPath() + "/libgame.so";
	}

	public static String getLibSaveSoPath() {
		return getAllLibsSaveSoPath() + getVersionName();
	}

	public static String getAllLibsSaveSoPath() {
		// Ends with a separator, so the version name can be appended directly.
		return FileUtils.getInstance().getAbsolutePath() + File.separator + "libs" + File.separator;
	}

}
