/*
 * Robolectric test of the crash handler the app installs at start. A crash while no network is
 * active is saved under the app's files directory and not sent. A later crash with the network
 * back sends both reports and removes the saved file. Each crash is still handed on to the handler
 * that was the default before the app started.
 */
package com.testin.agent.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.testin.agent.util.CrashUtils;

import game.AppHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Rule
    public AppHarness.ServedApp folder = new AppHarness.ServedApp();

    @Test
    public void crashIsSavedOfflineThenSentWithTheNext() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // Set before startGame so that the app's CrashHandler finds this recorder as the handler
        // to hand crashes on to; passedOn counts the crashes it gets.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        AppHarness.startGame();
        // The cast holds only because starting the game installed CrashHandler as the default
        // handler.
        CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored for the second crash.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // crash.log in the served folder holds what reached the local server; it must stay absent
        // while offline.
        File crashLog = new File(folder.getRoot(), "crash.log");

        // No active network, so the first crash can only be saved.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("offline crash"));
        File saved = new File(app.getFilesDir(), CrashUtils.SAVE_FILE);
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("offline crash"));
        assertFalse(crashLog.exists());
        assertEquals(1, passedOn.size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Reset to false before a second crash in the same run.
        handler.reportDone = false;
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("online crash"));
        String sent = new String(Files.readAllBytes(crashLog.toPath()), "UTF-8");
        assertTrue(sent.contains("online crash"));
        assertTrue(sent.contains("offline crash"));
        assertFalse(saved.exists());
        assertEquals(2, passedOn.size());
    }
}
