/*
 * Robolectric tests of JniUtils, the Java side that native code calls by method name. Before each
 * test the app is started afresh, a local server serves the test folder and the game screen is
 * brought up. Results are read from the log lines that nativeCalls collects ("callJni code=N
 * params={...}"), from other log tags, from toasts and from shadow state. tearDown clears the
 * process-wide login property and payment answer, so no test leaks them into the next.
 */
package game;

import static game.AppHarness.logged;
import static game.AppHarness.nativeCalls;
import static game.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import game.event.EventCallJniToC;

import java.io.File;
import java.util.HashMap;

import manager.EventManager;

import net.sifuba.sdk.api.SFPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tools.DeviceUtils;
import tools.SystemCommon;

/** What native code calls once the game screen is up, and what it gets back. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    @Rule
    public AppHarness.ServedApp folder = new AppHarness.ServedApp();
    private GameActivity game;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The ServedApp rule's before runs ahead of @Before, so the app has been restarted and the
        // folder served by now.
        game = AppHarness.startGame().get();
    }

    @After
    public void tearDown() {
        // Both are process-wide settings, so later tests would inherit them if they were not
        // cleared.
        System.clearProperty("sfplatform.user");
        SFPlatform.answerPaidForTest(false);
    }

    /**
     * Arguments alternate key, value: map("k", "v") gives {k=v}, and an odd count throws on the
     * missing value.
     */
    private static HashMap<String, String> map(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static String nativeCall(String prefix) throws InterruptedException {
        // Waits through waitFor's 20-second limit for the first call starting with prefix and
        // returns it; the test fails on timeout.
        return waitFor(() -> nativeCalls().stream().filter(c -> c.startsWith(prefix)).findFirst().orElse(null));
    }

    @Test
    public void bridgeCallsByNameAndForwardsEventsToNative() throws Exception {
        // An unknown name logs the failure, yields 0 from callInt and "" from callString, and
        // callJavaByParam must not throw.
        JniUtils.callJava("noSuchMethod");
        assertTrue(logged("Legend", "C++ Call Java Method fail Method:noSuchMethod"));
        assertEquals(0, JniUtils.callInt("noSuchMethod"));
        assertEquals("", JniUtils.callString("noSuchMethod"));
        JniUtils.callJavaByParam("noSuchMethod", map());

        EventCallJniToC event = new EventCallJniToC();
        event.Code = 42;
        event.CodeParams = map("k", "v");
        // An event posted through EventManager reaches the native log as code 42 with its
        // one-entry map printed as {k=v}.
        EventManager.getInstance().onTouchEvent(event);
        assertTrue(nativeCalls().contains("callJni code=42 params={k=v}"));
    }

    @Test
    public void ptSendsThePlatformMapOnceTheSdkIsReady() throws Exception {
        JniUtils.callJava("pt");
        // Code 1 carries the platform map, including apkversion_name 1.0.0 from the platform.json
        // that the rule writes.
        assertTrue(nativeCall("callJni code=1 ").contains("apkversion_name=1.0.0"));

        // With the SDK marked uninitialized, pt sends nothing; sdkInitResult(true) then sends the
        // pending code 1 as the next line.
        AppHarness.setStatic(SDKUtils.class, "isSdkInit", false);
        int before = nativeCalls().size();
        JniUtils.callJava("pt");
        assertEquals(before, nativeCalls().size());
        SDKUtils.sdkInitResult(true);
        assertTrue(nativeCalls().get(before).startsWith("callJni code=1 "));
    }

    @Test
    public void serverListAndItsErrors() throws Exception {
        JniUtils.callJava("server");
        // Success sends code 3 with the raw JSON array from serverlist.json under
        // server_list_data.
        assertEquals("callJni code=3 params={server_list_data=[{\"id\":\"1\"}]}", nativeCall("callJni code=3"));

        // Status 0 gives code 0 with key 6 and the parse-failure text; callJavaByParam with an
        // empty map behaves like callJava.
        AppHarness.write(new File(folder.getRoot(), "serverlist.json"), "{\"status\":0}");
        JniUtils.callJavaByParam("server", map());
        assertEquals("callJni code=0 params={6=解析json对象失败}", nativeCall("callJni code=0"));
        AppHarness.write(new File(folder.getRoot(), "serverlist.json"), "not json");
        JniUtils.callJava("server");
        // Text that is not JSON gives the same error, so the count of that line reaches two.
        waitFor(() -> nativeCalls().stream().filter(c -> c.equals("callJni code=0 params={6=解析json对象失败}")).count() == 2);

        // With the server stopped, the reply is code 0 under key 5; only that prefix is checked.
        folder.server.stop();
        JniUtils.callJava("server");
        nativeCall("callJni code=0 params={5=");
    }

    @Test
    public void checkupdateFetchesThePlatformInfoAgain() throws Exception {
        JniUtils.callJava("checkupdate");
        // Code 11 carries the platform information again, including pack_name.
        assertTrue(nativeCall("callJni code=11 ").contains("pack_name=com.alranex.zf"));
    }

    @Test
    public void loginSignsInThroughTheSdk() throws Exception {
        // "hero:42" yields name hero and id 42, as the code 2 line shows.
        System.setProperty("sfplatform.user", "hero:42");
        JniUtils.callJava("login");
        nativeCall("callJni code=2 params={data_main_gameuser=42, data_username=hero}");
        // The analytics account is the user id joined with the SPID, 42 and 1001 giving 42_1001.
        assertTrue(logged("TalkingData", "account 42_1001 name hero"));
        assertTrue(SDKUtils.isLogin());

        // With the SDK marked uninitialized, relogin shows the toast instead of signing in.
        AppHarness.setStatic(SDKUtils.class, "isSdkInit", false);
        JniUtils.callJava("relogin");
        assertEquals("SDK未初始化，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void centerShowsATip() throws Exception {
        JniUtils.callJava("center");
        assertEquals("亲,该平台暂无用户中心，请点击悬浮窗", ShadowToast.getTextOfLatestToast());

        // a tip without text from another thread shows nothing
        Thread other = new Thread(() -> SystemCommon.showTips((String) null));
        // Only the center tip was shown, so a null tip from a background thread adds no toast.
        other.start();
        other.join();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void exitNeedsASecondPressWithinThreeSeconds() throws Exception {
        // The first press only shows the toast: exitStatusOf gives null and the activity is not
        // finishing.
        assertNull(AppHarness.exitStatusOf(() -> JniUtils.callJava("exit")));
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());

        // Moving the last press 3.5 seconds back puts it beyond the three-second window, so this
        // press again counts as a first press and shows a second toast.
        SDKUtils.s_lastQuitTime -= 3500;
        assertNull(AppHarness.exitStatusOf(() -> JniUtils.callJava("exit")));
        assertEquals(2, ShadowToast.shownToastCount());

        // A press inside the window exits with status 0, finishes the activity and sends code 6 to
        // native.
        assertEquals(Integer.valueOf(0), AppHarness.exitStatusOf(() -> JniUtils.callJava("exit")));
        assertTrue(game.isFinishing());
        assertTrue(nativeCalls().contains("callJni code=6 params={}"));
    }

    @Test
    public void payGoesToTheSdkAndOnlyAPaidOrderIsReportedPaid() throws Exception {
        // Payment is unpaid by default: the failure is logged, analytics records the request but
        // no charge success, and no code 9 is sent.
        JniUtils.callJavaByParam("pay", map("money", "6", "orderid", "A1"));
        waitFor(() -> logged("Legend", "支付失败"));
        assertTrue(logged("SFPlatform", "pay price=6 orderId=A1 roleName=null ext1=null serverId=1 -> unpaid"));
        // The virtual amount is the money times 100: 6 gives 600.
        assertTrue(logged("TalkingData", "charge request order=A1 iap=6RMB amount=6 CNY virtual=600"));
        assertFalse(logged("TalkingData", "charge success"));
        assertFalse(nativeCalls().contains("callJni code=9 params={}"));

        // The SDK now answers paid, so code 9 and a charge success follow.
        SFPlatform.answerPaidForTest(true);
        // A non-numeric money of "lots" becomes 1, giving virtual 100, and server_num 3 is passed
        // on as serverId=3.
        JniUtils.callJavaByParam("pay", map("money", "lots", "orderid", "B2", "server_num", "3"));
        nativeCall("callJni code=9 params={}");
        assertTrue(logged("SFPlatform", "pay price=1 orderId=B2 roleName=null ext1=null serverId=3 -> paid"));
        assertTrue(logged("TalkingData", "charge request order=B2 iap=1RMB amount=1 CNY virtual=100"));
        assertTrue(logged("TalkingData", "charge success order=B2"));
    }

    @Test
    public void roleEnterGameReachesTheSdkAndAnalytics() throws Exception {
        System.setProperty("sfplatform.user", "hero:42");
        JniUtils.callJava("login");
        nativeCall("callJni code=2 ");
        // Role entry reaches the SDK as game event 1 and analytics as the account's game server 2.
        JniUtils.callJavaByParam("role_entergame",
                map("roleid", "7", "gamerolename", "Hero", "level", "3", "server_num", "2"));
        assertTrue(logged("SFPlatform", "game event 1 roleName=Hero roleLevel=3 serverId=2"));
        assertTrue(logged("TalkingData", "account 42_1001 game server 2"));
    }

    @Test
    public void deviceInfo() throws Exception {
        // phoneNetType is 2 with Robolectric's default network and 1 once a connected Wi-Fi
        // network is active.
        assertEquals(2, JniUtils.callInt("phoneNetType"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, JniUtils.callInt("phoneNetType"));
        assertEquals("robolectric", JniUtils.callString("phoneModel"));
        assertTrue(JniUtils.callString("getAndroidPhoneInfo").startsWith("robolectric;cpu*"));
        assertEquals("1001", JniUtils.callString("getSPID"));
        assertEquals("1.0.0", JniUtils.callString("GetVersion"));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 123456789L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // getMemsFree returns availMem; the totalMem set on the same MemoryInfo object is what
        // getMemsSize returns.
        assertEquals(123456789L, JniUtils.getMemsFree());
        memory.totalMem = 987654321L;
        assertEquals(987654321L, DeviceUtils.getMemsSize());

        // No sensors give ""; checkCamera is false until the front-camera feature is set.
        assertEquals("", DeviceUtils.getSensorList());
        assertFalse(DeviceUtils.getInstance().checkCamera());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        assertTrue(DeviceUtils.getInstance().checkCamera());
        // With DeviceUtils' context cleared, getMemsFree returns 0 rather than throwing.
        AppHarness.setStatic(DeviceUtils.class, "mAppContext", null);
        assertEquals(0, JniUtils.getMemsFree());
    }

    @Test
    public void recordingWritesAnAmrFileUntilStopped() throws Exception {
        // The returned path is also the recorder's output path, in raw AMR format.
        String path = JniUtils.startRecording();
        String again = null;
        try {
            assertTrue(path, path.matches("/sdcard/Legend/Recording/YY\\d{8}_\\d{6}\\.amr"));
            Object recording = AppHarness.getField(RecordUtils.class, "record");
            MediaRecorder recorder = (MediaRecorder) AppHarness.getField(recording, "mRecorder");
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
            assertEquals(path, shadowOf(recorder).getOutputPath());
            assertEquals(MediaRecorder.OutputFormat.RAW_AMR, shadowOf(recorder).getOutputFormat());
            // Starting again releases the first recorder and puts a new one in RecordUtils.record,
            // so the new one is fetched before stopping.
            again = JniUtils.startRecording();
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
            recorder = (MediaRecorder) AppHarness.getField(AppHarness.getField(RecordUtils.class, "record"), "mRecorder");
            JniUtils.stopRecording();
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        } finally {
            // Both recordings are deleted even when an assertion fails.
            new File(path).delete();
            if (again != null) {
                new File(again).delete();
            }
        }
    }

    @Test
    public void copyStr2ClipboardCopiesTheText() {
        // The text must land as the first item of the primary clip.
        JniUtils.copyStr2Clipboard("abc");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pushMessageIsShownAsATip() {
        // A broadcast with MESSAGE_RECEIVED_ACTION becomes a toast of the form "message :
        // …\nextras : …\n" once the main looper runs.
        app.sendBroadcast(new Intent(GameOtherTools.MESSAGE_RECEIVED_ACTION).putExtra("message", "hello")
                .putExtra("extras", "{\"k\":1}"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("message : hello\nextras : {\"k\":1}\n", ShadowToast.getTextOfLatestToast());
    }
}
