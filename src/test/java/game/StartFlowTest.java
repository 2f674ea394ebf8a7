package game;

import static game.AppHarness.logged;
import static game.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.alranex.zf.R;
import com.testin.agent.crash.CrashHandler;

import game.event.EventCallJniToC;
import game.event.EventCheckApkEnd;
import game.event.EventGameExit;
import game.event.EventPtSuccess;
import game.event.EventSdkInitSuccess;

import java.io.File;
import java.nio.file.Files;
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

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    @Rule
    public AppHarness.ServedApp folder = new AppHarness.ServedApp();

    @Test
    public void appStartRegistersTheHelpersListenersAndStartsPush() throws Exception {
        Map<?, ?> listeners = (Map<?, ?>) AppHarness.getField(EventManager.getInstance(), "listenersMap");
        for (String tag : new String[] {EventPtSuccess.TagID, EventCheckApkEnd.TagID, EventCallJniToC.TagID,
                EventSdkInitSuccess.TagID}) {
            assertTrue(tag, listeners.containsKey(tag));
        }
        assertTrue(logged("JPushInterface", "init com.alranex.zf"));
        assertEquals("1001", RuntimeEnvironment.getApplication().getString(R.string.spid));
    }

    @Test
    public void startScreenFetchesPlatformInfoAndStartsTheGame() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View download = main.findViewById(R.id.relayout_download);
        assertEquals(View.GONE, download.getVisibility());
        assertTrue(main.findViewById(R.id.download_progress) != null && main.findViewById(R.id.download_message) != null);

        Intent game = AppHarness.nextStarted();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(main.isFinishing());
        Map<String, String> platform = PlatformInfoUtils.getInstance().getPlatformMap();
        assertEquals("1.0.0", platform.get("apkversion_name"));
        assertEquals("com.alranex.zf", platform.get("pack_name"));
    }

    @Test
    public void startScreenErrorPaths() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前网络不可用，请连接网络后重试", shadowOf(offline).getMessage());
        assertEquals(Integer.valueOf(0), AppHarness.exitStatusOf(() -> AppHarness.press(offline, "取消")));

        // 重试 asks again; without platform.json the request fails, and the error dialog's button exits
        new File(folder.getRoot(), "platform.json").delete();
        AppHarness.press(offline, "重试");
        AlertDialog failed = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() == offline ? null
                : ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("获取平台信息失败，请检查网络或联系GM", shadowOf(failed).getMessage());
        assertEquals(Integer.valueOf(0), AppHarness.exitStatusOf(() -> AppHarness.press(failed, "确认")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void gameScreenStartsTheSdksAndFollowsTheLifecycle() throws Exception {
        ActivityController<GameActivity> controller = AppHarness.startGame();
        GameActivity game = controller.get();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(logged("TalkingData", "init appId=local-talkingdata-id channel=1001"));
        assertTrue(logged("SFPlatform", "init"));
        assertTrue(SDKUtils.isSdkInit());
        assertTrue(logged("Legend", "load pack so"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(GameOtherTools.MESSAGE_RECEIVED_ACTION)).isEmpty());

        controller.pause();
        assertTrue(logged("TalkingData", "onPause game.GameActivity"));
        EventManager.getInstance().onTouchEvent(new EventGameExit());
        assertTrue(game.isFinishing());
    }

    @Test
    public void nativeCrashWritesLogcatToTheSdCard() throws Exception {
        File bin = new File(System.getProperty("logcat.dir"));
        bin.mkdirs();
        File logcat = new File(bin, "logcat");
        AppHarness.write(logcat, "#!/bin/sh\necho \"logcat $*\"\n");
        logcat.setExecutable(true);
        File legend = new File(FileUtils.getInstance().getSDPath(), "Legend");
        legend.mkdirs();

        GameActivity.onNativeCrashed();
        String log = new String(Files.readAllBytes(new File(legend, "legend.log").toPath()), "UTF-8");
        assertEquals("logcat -b main -d\n", log);
    }
}
