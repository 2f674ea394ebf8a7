// The start: the host's part (what Android and the native game would do) for running the app under Robolectric.
// It starts the server stand-in on the folder named by -Dserve, then GameApplication and MainActivity, keeps the
// main looper running, creates GameActivity when the app starts it and prints other intents, dialogs and toasts.
// Each typed line is what native code would call: a JniUtils method name with optional key=value pairs (or a static
// method of GameActivity's, such as onNativeCrashed), "press <button text>" for the dialog on screen, "push
// message=<text> extras=<text>" for the push service's delivery, "crash <text>" for a crash in the app, or "quit".
// The app's log lines also go to the file $START_LOG, which the logcat stand-in (stubs/bin/logcat) prints.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.alranex.zf.R;

import game.GameActivity;
import game.GameOtherTools;
import game.JniUtils;
import game.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tools.FileUtils;

public class Start {
    private static final int[] BUTTONS = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL};

    public static void main(String[] args) {
        // Android's own default handler, which CrashHandler passes a crash on to: it ends the crashed app.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            System.out.println("[crash] " + ex);
            System.exit(10);
        });
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private Application app;
        private int dialogsShown = 0;
        private int toastsShown = 0;

        @Test
        public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            PrintStream logFile = new PrintStream(new FileOutputStream(System.getenv("START_LOG")), true);
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                logFile.println("VDIWEA".charAt(item.type - Log.VERBOSE) + "/" + item.tag + ": " + item.msg);
            }
            PrintStream out = System.out;
            ShadowLog.stream = new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    out.write(b);
                    logFile.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    out.write(b, off, len);
                    logFile.write(b, off, len);
                }
            }, true);
            int port = Uri.parse(app.getString(R.string.Check_PlatformURL)).getPort();
            LocalServer server = LocalServer.start(port, new File(System.getProperty("serve")));
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add("quit");
            });
            reader.setDaemon(true);
            reader.start();
            System.out.println("[start] serving " + System.getProperty("serve") + " on port " + port);
            File legend = new File(FileUtils.getInstance().getSDPath(), "Legend");
            legend.mkdirs();
            System.out.println("[start] the game's folder on the SD card: " + legend);
            Robolectric.buildActivity(MainActivity.class).setup();
            while (true) {
                pump();
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                if (line == null || line.trim().isEmpty()) {
                    continue;
                }
                line = line.trim();
                System.out.println("> " + line);
                if (line.equals("quit")) {
                    break;
                } else if (line.startsWith("press ")) {
                    press(line.substring(6).trim());
                } else if (line.startsWith("crash ")) {
                    String text = line.substring(6).trim();
                    new Thread(() -> {
                        throw new RuntimeException(text);
                    }).start();
                } else {
                    call(line);
                }
            }
            server.stop();
        }

        /** Runs what is due on the main looper and does Android's part for what the app showed or started. */
        private void pump() {
            shadowOf(Looper.getMainLooper()).idle();
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (; dialogsShown < dialogs.size(); dialogsShown++) {
                AlertDialog dialog = (AlertDialog) dialogs.get(dialogsShown);
                StringBuilder text = new StringBuilder("[dialog] " + shadowOf(dialog).getTitle() + ": "
                        + shadowOf(dialog).getMessage());
                for (int which : BUTTONS) {
                    Button button = dialog.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        text.append(" [").append(button.getText()).append("]");
                    }
                }
                System.out.println(text);
            }
            // When several toasts were shown since the last pump, only the text of the latest one
            // is printed, whereas Android shows each of them in turn.
            if (ShadowToast.shownToastCount() > toastsShown) {
                toastsShown = ShadowToast.shownToastCount();
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null;
                    intent = shadowOf(app).getNextStartedActivity()) {
                if (intent.getComponent() != null
                        && GameActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    System.out.println("[start] GameActivity");
                    Robolectric.buildActivity(GameActivity.class, intent).setup();
                } else {
                    System.out.println("[intent] " + intent);
                }
            }
        }

        private void press(String text) {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Any dialog that is still showing can be pressed here, not only the newest one on
            // top; the newest dialog is tried first.
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                AlertDialog dialog = (AlertDialog) dialogs.get(i);
                for (int which : BUTTONS) {
                    Button button = dialog.getButton(which);
                    if (dialog.isShowing() && button != null && text.contentEquals(button.getText())) {
                        button.performClick();
                        return;
                    }
                }
            }
            System.out.println("[start] no dialog on screen has the button " + text);
        }

        /** Calls JniUtils (or GameActivity) as native code would, or delivers a push message as JPush does. */
        private void call(String line) throws Exception {
            String[] words = line.split("\\s+");
            String name = words[0];
            HashMap<String, String> params = new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                int eq = words[i].indexOf('=');
                if (eq > 0) {
                    params.put(words[i].substring(0, eq), words[i].substring(eq + 1));
                }
            }
            Method byMap = find(JniUtils.class, name, HashMap.class);
            Method noArg = find(JniUtils.class, name);
            Method byString = find(JniUtils.class, name, String.class);
            Method onGame = find(GameActivity.class, name);
            if (name.equals("push")) {
                app.sendBroadcast(new Intent(GameOtherTools.MESSAGE_RECEIVED_ACTION)
                        .putExtra(GameOtherTools.KEY_MESSAGE, params.get("message"))
                        .putExtra(GameOtherTools.KEY_EXTRAS, params.get("extras")));
            } else if (byMap == null && noArg == null && byString == null && onGame != null
                    && Modifier.isStatic(onGame.getModifiers())) {
                onGame.invoke(null);
            } else if (byString != null) {
                byString.invoke(null, line.substring(name.length()).trim());
                shadowOf(Looper.getMainLooper()).idle();
                ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                System.out.println("[clipboard] " + clipboard.getPrimaryClip().getItemAt(0).getText());
            } else if (byMap != null && (noArg == null || !params.isEmpty())) {
                JniUtils.callJavaByParam(name, params);
            } else if (noArg == null || noArg.getReturnType() == void.class) {
                JniUtils.callJava(name);
            } else if (noArg.getReturnType() == int.class) {
                System.out.println("= " + JniUtils.callInt(name));
            } else if (noArg.getReturnType() == String.class) {
                System.out.println("= " + JniUtils.callString(name));
            } else {
                Object value = noArg.invoke(null);
                System.out.println("= " + (value instanceof long[] ? Arrays.toString((long[]) value)
                        : value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
            }
        }

        private static Method find(Class<?> owner, String name, Class<?>... types) {
            try {
                return owner.getMethod(name, types);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
    }
}
