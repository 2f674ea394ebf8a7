package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.testin.agent.crash.CrashHandler;

import game.download.DBHelper;

import host.LocalServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import manager.EventManager;

import org.json.JSONObject;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import sdkinfo.SDKInterfaces;

import tools.DeviceUtils;
import tools.FileUtils;
import tools.ScreenTools;
import tools.SystemCommon;
import tools.SystemDialog;

/**
 * Starts the app afresh for each test (its helpers are singletons that outlive a test), serves a folder with the
 * server stand-in, and reads what reached the native stand-in.
 */
public final class AppHarness {
    public static final int PORT = 18080;
    public static final String BASE = "http://localhost:" + PORT + "/";
    private static final Class<?>[] SINGLETONS = {SystemCommon.class, DeviceUtils.class, FileUtils.class,
            ScreenTools.class, SystemDialog.class, PlatformInfoUtils.class, JniUtils.class, SDKUtils.class,
            UpdateApkUtils.class, UpdateSoUtils.class, GameOtherTools.class, DBHelper.class, CrashHandler.class};
    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    private AppHarness() {
    }

    /** Drops every helper singleton, then runs GameApplication.onCreate again on the test's application. */
    public static void restartApp() throws Exception {
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Constructor<EventManager> events = EventManager.class.getDeclaredConstructor();
        events.setAccessible(true);
        setStatic(EventManager.class, "ourInstance", events.newInstance());
        setStatic(SDKUtils.class, "isSdkInit", false);
        SDKUtils.s_lastQuitTime = 0;
        SDKInterfaces.s_ParentActivity = null;
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
        RuntimeEnvironment.getApplication().onCreate();
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object getField(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** The server stand-in on the port the string resources name, serving folder. */
    public static LocalServer serve(TemporaryFolder folder) throws IOException {
        return LocalServer.start(PORT, folder.getRoot());
    }

    /** For one test: the app started afresh, and a folder served with a platform reply that asks for no update. */
    public static class ServedApp extends TemporaryFolder {
        public LocalServer server;

        @Override
        protected void before() throws Throwable {
            super.before();
            restartApp();
            writeNoUpdate(this);
            server = serve(this);
        }

        @Override
        protected void after() {
            server.stop();
            super.after();
        }
    }

    public static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A platform reply in the shape parseVersionInfo reads, around the given android_info. */
    public static String platformReply(JSONObject androidInfo) throws Exception {
        JSONObject conf = new JSONObject().put("android_info", androidInfo.toString());
        return new JSONObject().put("status", 1).put("data", new JSONObject().put("line", "tel").put("conf", conf))
                .toString();
    }

    /** Writes a platform reply that asks for no update, and a server list. */
    public static void writeNoUpdate(TemporaryFolder folder) throws Exception {
        write(new File(folder.getRoot(), "platform.json"),
                platformReply(new JSONObject().put("apkversion_name", "1.0.0").put("apkversion_url", BASE + "x.apk")));
        write(new File(folder.getRoot(), "serverlist.json"), "{\"status\":1,\"data\":[{\"id\":\"1\"}]}");
    }

    /** Runs the main looper until what returns a non-null, non-false value, and returns it. */
    public static <T> T waitFor(Supplier<T> what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    /** What the native stand-in received, one "callJni code=N params={...}" line each. */
    public static List<String> nativeCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
            calls.add(item.msg);
        }
        return calls;
    }

    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The next intent the app started, once it has started one. */
    public static Intent nextStarted() throws InterruptedException {
        return waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The start screen, run until it starts the game screen, which is then created. */
    public static ActivityController<GameActivity> startGame() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = nextStarted();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    public static void press(AlertDialog dialog, String text) {
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && text.contentEquals(button.getText())) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no button " + text);
    }

    /** Runs action with System.exit trapped; gives the exit status, or null when it did not exit. */
    @SuppressWarnings("removal")
    public static Integer exitStatusOf(Runnable action) {
        final Integer[] status = {null};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            if (status[0] == null) {
                throw e;
            }
            // what the trapped exit threw, or what the app did with it
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }
}
