/*
 * Drives app start-up under Robolectric against the ServedApp rule's folder, which backs the
 * requests and holds platform.json. It checks the listeners and string lookups set up at
 * application start. It follows the start screen fetching platform info and handing off to
 * GameActivity, or showing an offline, failed-request or bad-data dialog whose button exits with
 * status 0. It also checks GameActivity's setup and lifecycle hooks, and the native-crash hook
 * writing logcat output to the sd card. Log output is checked through AppHarness.logged, and later
 * results through waitFor polling.
 */
package game;

import static game.AppHarness.logged;
import static game.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.alranex.zf.R;
import com.testin.agent.crash.CrashHandler;

import game.event.EventCallJniToC;
import game.event.EventCheckApkEnd;
import game.event.EventGameExit;
import game.event.EventPtSuccess;
import game.event.EventSdkInitSuccess;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import manager.EventManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tools.FileUtils;
import tools.SystemCommon;
import tools.SystemDialog;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    @Rule
    public AppHarness.ServedApp folder = new AppHarness.ServedApp();

    @Test
    public void appStartRegistersTheHelpersListenersAndStartsPush() throws Exception {
        // listenersMap is read by reflection before any screen is built, so these four tags must
        // be registered by application start alone.
        Map<?, ?> listeners = (Map<?, ?>) AppHarness.getField(EventManager.getInstance(), "listenersMap");
        for (String tag : new String[] {EventPtSuccess.TagID, EventCheckApkEnd.TagID, EventCallJniToC.TagID,
                EventSdkInitSuccess.TagID}) {
            assertTrue(tag, listeners.containsKey(tag));
        }
        assertTrue(logged("JPushInterface", "init com.alranex.zf"));
        assertEquals("1001", RuntimeEnvironment.getApplication().getString(R.string.spid));
        // An unknown string resource name yields an empty string instead of throwing.
        assertEquals("", SystemCommon.getString("no_such_string"));
    }

    @Test
    public void startScreenFetchesPlatformInfoAndStartsTheGame() throws Exception {
        // setup() runs create, start and resume. With the served platform.json and no newer apk,
        // the fetch ends in starting GameActivity with no user input.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View download = main.findViewById(R.id.relayout_download);
        // The download panel stays hidden because nothing is downloaded on this path.
        assertEquals(View.GONE, download.getVisibility());
        assertTrue(main.findViewById(R.id.download_progress) != null && main.findViewById(R.id.download_message) != null);

        Intent game = AppHarness.nextStarted();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Once the start screen is finishing, an error dialog request shows nothing, which is why
        // the latest dialog stays null.
        SystemDialog.getInstance().showErrorDialog("on the finished start screen");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Map<String, String> platform = PlatformInfoUtils.getInstance().getPlatformMap();
        assertEquals("1.0.0", platform.get("apkversion_name"));
        assertEquals("com.alranex.zf", platform.get("pack_name"));
    }

    @Test
    public void startScreenErrorPaths() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, MainActivity shows the offline dialog instead of requesting
        // platform info.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前网络不可用，请连接网络后重试", shadowOf(offline).getMessage());
        // exitStatusOf runs the button press and returns the status the app exits with; 0 here
        // means 取消 ends the process.
        assertEquals(Integer.valueOf(0), AppHarness.exitStatusOf(() -> AppHarness.press(offline, "取消")));

        // 重试 once online asks again; without platform.json the request fails, and the error dialog's button exits
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Without platform.json the served request fails, which leads to the error dialog checked
        // below.
        new File(folder.getRoot(), "platform.json").delete();
        AppHarness.press(offline, "重试");
        // The failure dialog appears later than the press, so waitFor polls until a dialog other
        // than the offline one is latest.
        AlertDialog failed = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() == offline ? null
                : ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("获取平台信息失败，请检查网络或联系GM", shadowOf(failed).getMessage());
        assertEquals(Integer.valueOf(0), AppHarness.exitStatusOf(() -> AppHarness.press(failed, "确认")));

        // a reply that is not JSON gets an error dialog that exits too
        AppHarness.write(new File(folder.getRoot(), "platform.json"), "not json");
        // Runs the platform request directly, now against a file that is not JSON, without
        // building another start screen.
        PlatformInfoUtils.getInstance().getPlatformInfo();
        AlertDialog bad = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() == failed ? null
                : ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("平台数据错误，请联系GM", shadowOf(bad).getMessage());
        assertEquals(Integer.valueOf(0), AppHarness.exitStatusOf(() -> AppHarness.press(bad, "确认")));
        // None of these error paths may start an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void gameScreenStartsTheSdksAndFollowsTheLifecycle() throws Exception {
        List<String> seen = new ArrayList<>();
        // A dynamic proxy stands in for ActivityLifecycleCallbacks. It records only started and
        // paused calls for GameActivity and returns null for every callback.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy
                .newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ActivityLifecycleCallbacks.class},
                        (proxy, method, args) -> {
                            if (args != null && args[0] instanceof GameActivity
                                    && method.getName().matches("onActivity(Started|Paused)")) {
                                seen.add(method.getName());
                            }
                            return null;
                        }));
        ActivityController<GameActivity> controller = AppHarness.startGame();
        GameActivity game = controller.get();
        // Starting the game screen installs CrashHandler as the default uncaught exception
        // handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The channel in the init log is the spid 1001 checked in
        // appStartRegistersTheHelpersListenersAndStartsPush.
        assertTrue(logged("TalkingData", "init appId=local-talkingdata-id channel=1001"));
        assertTrue(logged("SFPlatform", "init"));
        assertTrue(SDKUtils.isSdkInit());
        assertTrue(logged("Legend", "load pack so"));
        // GameActivity registers a receiver for MESSAGE_RECEIVED_ACTION.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(GameOtherTools.MESSAGE_RECEIVED_ACTION)).isEmpty());

        controller.pause();
        assertTrue(logged("TalkingData", "onPause game.GameActivity"));
        // stop then restart produces the second onActivityStarted. The activity result below adds
        // no recorded callback, so the list has exactly three entries.
        controller.stop().restart();
        game.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(List.of("onActivityStarted", "onActivityPaused", "onActivityStarted"), seen);
        // Dispatching EventGameExit through EventManager is enough to finish the game screen.
        EventManager.getInstance().onTouchEvent(new EventGameExit());
        assertTrue(game.isFinishing());
    }

    @Test
    public void nativeCrashWritesLogcatToTheSdCard() throws Exception {
        // A shell script named logcat, placed in the logcat.dir directory, echoes its own
        // arguments. legend.log therefore shows exactly which logcat command the crash hook ran.
        File bin = new File(System.getProperty("logcat.dir"));
        bin.mkdirs();
        File logcat = new File(bin, "logcat");
        AppHarness.write(logcat, "#!/bin/sh\necho \"logcat $*\"\n");
        logcat.setExecutable(true);
        // The Legend folder on the sd path is created beforehand; the hook writes legend.log into
        // it.
        File legend = new File(FileUtils.getInstance().getSDPath(), "Legend");
        legend.mkdirs();

        GameActivity.onNativeCrashed();
        String log = new String(Files.readAllBytes(new File(legend, "legend.log").toPath()), "UTF-8");
        assertEquals("logcat -b main -d\n", log);
    }
}
