/*
 * Main game screen, built on the Cocos2d-x activity. onCreate keeps the screen on, registers an
 * exit listener with the shared EventManager, and sets up the SDK and helper singletons with this
 * activity. It then loads the native game library before the superclass onCreate runs. The
 * lifecycle callbacks pass each event on to SDKUtils and GameOtherTools. onDestroy removes the
 * same listener object that initEvent registered.
 */
package game;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import game.event.EventGameExit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import manager.BaseEvent;
import manager.BaseListener;
import manager.EventManager;

import org.cocos2dx.lib.Cocos2dxActivity;

import sdkinfo.SDKInterfaces;

import tools.DLog;
import tools.FileUtils;
import tools.SystemCommon;
import tools.SystemDialog;

public class GameActivity extends Cocos2dxActivity {
	private final String TAG = "GameActivity";
	/**
	 * A single final instance is kept so that onDestroy can remove exactly the object that
	 * initEvent registered.
	 */
	private final BaseListener mGameExitListener = new CallGameExitListener();

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onCreate(Bundle bundle) {

		DLog.i(TAG, "开始创建主游戏程序");
		// The window flag stops the screen from dimming or locking while the game is in the
		// foreground.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initEvent();

		GameOtherTools.getInstance(this).onCreate();
		SystemDialog.getInstance(this);
		SystemCommon.getInstance(this);
		SDKInterfaces.setParentActivity(this);
		SDKUtils.getInstance(this);
		SDKUtils.onCreate();

		// The game library is loaded before sdkInit and before the superclass onCreate.
		loadGameSo();
		SDKUtils.getInstance(this).sdkInit();
		super.onCreate(bundle);
		DLog.i(TAG, "创建主游戏程序创建成功");
	}

	
	public void registerEvent(String tag, BaseListener baseListener) {
		// Binds the listener to this activity before registering it under the tag.
		baseListener.setParentObj(this);
		EventManager.getInstance().registerListener(tag, baseListener);
	}

	public void onTouchEvent(BaseEvent baseEvent) {
		EventManager.getInstance().onTouchEvent(baseEvent);
	}

	public void initEvent() {
		registerEvent(EventGameExit.TagID, mGameExitListener);
	}

	/**
	 * A downloaded library for the current version name takes precedence over the one packaged in
	 * the APK. For example, with version name "1.2" it loads <root>/libs/1.2/libgame.so if that
	 * file exists, and otherwise loads the bundled "game" library.
	 */
	private void loadGameSo() {
		String sofilepath = GameParamUtils.getLibSoPath();
		File so = new File(sofilepath);
		if (so.exists()) {
			DLog.i(TAG, "load so path:" + sofilepath);
			System.load(sofilepath);
			return;
		}

		DLog.i(TAG, "load pack so");
		System.loadLibrary("game");
	}

	/**
	 * Dumps the main logcat buffer ("-d" makes logcat print and exit) to Legend/legend.log under
	 * the SD path, replacing any earlier file. It copies in 1024-byte chunks until read returns
	 * -1. IO failures are only printed.
	 */
	public static void onNativeCrashed() {
		try {

			java.lang.Process logcatProcess = Runtime.getRuntime().exec(new String[] { "logcat", "-b", "main", "-d" });
			InputStream mainIn = logcatProcess.getInputStream();

			File logFile = new File(FileUtils.getInstance().getSDPath() + File.separator + "Legend" + File.separator + "legend.log");

			FileOutputStream out = new FileOutputStream(logFile);

			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = mainIn.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}

			mainIn.close();
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	class CallGameExitListener extends BaseListener {
		@Override
		public String getTagID() {
			return "CallGameExitListener";
		}

		@Override
		public void doEvent(BaseEvent baseEvent) {
			// An exit event closes this activity.
			GameActivity.this.finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Calling getInstance with the new activity makes GameOtherTools point at it.
		GameOtherTools.getInstance(this);
		SDKUtils.onNewIntent(intent);
	}

	@Override
	protected void onStart() {
		SDKUtils.onStart();
		GameOtherTools.getInstance(this).onStart();
		super.onStart();
	}

	@Override
	protected void onRestart() {
		SDKUtils.onRestart();
		GameOtherTools.getInstance(this).onRestart();
		super.onRestart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Unlike the other callbacks, the superclass runs first here and the SDK is told
		// afterwards.
		super.onActivityResult(requestCode, resultCode, data);
		SDKUtils.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		SDKUtils.onStop();
		GameOtherTools.getInstance(this).onStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		SDKUtils.onResume();
		GameOtherTools.getInstance(this).onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		SDKUtils.onPause();
		GameOtherTools.getInstance(this).onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The listener is removed before the superclass teardown, so exit events no longer reach a
		// finished activity.
		SDKUtils.onDestroy();
		GameOtherTools.getInstance(this).onDestroy();
		EventManager.getInstance().removeListener(EventGameExit.TagID, mGameExitListener);
		super.onDestroy();
	}

}
