/*
 * Sets up process-wide helpers when the application starts, before any activity. It creates the
 * system, device, file, screen, platform, JNI, SDK and update singletons in a fixed order, then
 * starts the push library with debug mode on.
 */
package game;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import tools.DLog;
import tools.DeviceUtils;
import tools.FileUtils;
import tools.ScreenTools;
import tools.SystemCommon;

public class GameApplication extends Application {

	private final String TAG = "GameApplication";

	@Override
	public void onCreate() {
		super.onCreate();
		DLog.i(TAG, "----------Game Start------------");
		// Set up here first, because later helpers such as GameParamUtils read resources and the
		// package info through these singletons.
		SystemCommon.getInstance(this);
		DeviceUtils.getInstance(this);
		FileUtils.getInstance(this);
		ScreenTools.getInstance(this);

		PlatformInfoUtils.getInstance(this);
		JniUtils.getInstance();

		SDKUtils.getInstance();
		UpdateApkUtils.getInstance();
		UpdateSoUtils.getInstance();
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);

	}
}
