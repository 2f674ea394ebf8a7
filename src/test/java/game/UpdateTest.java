/*
 * Exercises the update paths. A newer apk is downloaded with visible progress and handed to the
 * installer. An apk already downloaded is offered for install. A newer lib zip is fetched,
 * unzipped and loaded, following its version rules. Downloader resumes a multi-part download from
 * its rows in download_info. setUp serves a fixed 100000-byte Legend.apk so downloads can be
 * compared byte for byte. writePlatform rewrites platform.json, which the start screen fetches,
 * with a chosen apk version and optional lib array.
 */
package game;

import static game.AppHarness.BASE;
import static game.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.alranex.zf.R;

import game.download.DBHelper;
import game.download.Downloader;
import game.event.EventCheckApkEnd;
import game.event.EventStartGameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import manager.BaseEvent;
import manager.BaseListener;
import manager.EventManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tools.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public AppHarness.ServedApp folder = new AppHarness.ServedApp();
    /**
     * 100000 bytes split by four Downloader threads gives 25000-byte parts, the ranges used by the
     * rows in downloadIsCutOffThenResumedFromItsRows.
     */
    private final byte[] apk = new byte[100000];

    @Before
    public void setUp() throws Exception {
        // The fixed seed 7 gives the same apk bytes on every run.
        new Random(7).nextBytes(apk);
        Files.write(new File(folder.getRoot(), "Legend.apk").toPath(), apk);
    }

    private void writePlatform(String apkVersion, JSONArray libs) throws Exception {
        // apkversion_url points at the served Legend.apk, so an accepted update downloads the
        // bytes written in setUp.
        JSONObject info = new JSONObject().put("apkversion_name", apkVersion).put("apkversion_url", BASE + "Legend.apk");
        if (libs != null) {
            info.put("lib_version_array", libs);
        }
        AppHarness.write(new File(folder.getRoot(), "platform.json"), AppHarness.platformReply(info));
    }

    private void writeLibZip() throws Exception {
        // The zip holds a real libgame.so, read from java.library.path and stored as a root entry,
        // so the game can load it after unzipping.
        File so = new File(System.getProperty("java.library.path"), "libgame.so");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "lib.zip")))) {
            zip.putNextEntry(new ZipEntry("libgame.so"));
            zip.write(Files.readAllBytes(so.toPath()));
        }
    }

    private static JSONArray libVersions() throws Exception {
        // One lib entry, version 2 for apk 1.0.0, which matches the app's own apk version.
        return new JSONArray().put(new JSONObject().put("apk_version", "1.0.0").put("version", "2")
                .put("url", BASE + "lib.zip"));
    }

    private static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private static AlertDialog dialogTitled(String title) throws InterruptedException {
        // Matching on the title skips a dialog from an earlier step that may still be the latest
        // one; waitFor polls until one with the title appears.
        return waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && title.contentEquals(shadowOf(dialog).getTitle()) ? dialog : null;
        });
    }

    @Test
    public void newerApkIsDownloadedWithProgressThenInstalled() throws Exception {
        // 1.1.0 is newer than the app's 1.0.0, so the start screen offers an update.
        writePlatform("1.1.0", null);
        // The old lib, a chunk file and version.txt are created so the final checks can show that
        // accepting the update removes each of them.
        File oldLib = new File(GameParamUtils.getLibSoPath());
        oldLib.getParentFile().mkdirs();
        oldLib.createNewFile();
        new File(filesDir(), "chunk_001").createNewFile();
        new File(filesDir(), "version.txt").createNewFile();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog update = dialogTitled("更新提示");
        assertEquals("当前游戏检测到新的版本\n最新版本号:1.1.0", shadowOf(update).getMessage());
        AppHarness.press(update, "更新");

        Intent install = AppHarness.nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File downloaded = new File(install.getData().getPath());
        // The download is saved in the Legend folder on the sd path under the package name
        // followed by "_1.apk".
        assertEquals(new File(FileUtils.getInstance().getSDPath() + "/Legend/com.alranex.zf_1.apk"), downloaded);
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        // The progress text is completed bytes over total bytes, so a finished download reads
        // 100000/100000.
        waitFor(() -> "100000/100000".equals(
                ((TextView) main.findViewById(R.id.download_message)).getText().toString()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.relayout_download).getVisibility());
        assertFalse(new File(GameParamUtils.getAllLibsSaveSoPath()).exists());
        assertFalse(new File(filesDir(), "chunk_001").exists());
        assertFalse(new File(filesDir(), "version.txt").exists());
    }

    @Test
    public void apkAlreadyDownloadedIsOfferedForInstall() throws Exception {
        writePlatform("1.1.0", null);
        // aapt builds a real apk at the download path from a minimal manifest with versionName
        // 1.1.0. Seeing that version already on disk, the start screen offers install instead of a
        // new download. This needs aapt and the framework-res.apk path on the host.
        File manifest = folder.newFile("AndroidManifest.xml");
        AppHarness.write(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" "
                + "package=\"com.alranex.zf\" android:versionCode=\"2\" android:versionName=\"1.1.0\"/>");
        File legend = new File(FileUtils.getInstance().getSDPath(), "Legend");
        legend.mkdirs();
        File downloaded = new File(legend, "com.alranex.zf_1.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", downloaded.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());

        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog install = dialogTitled("安装提示");
        assertEquals("最新安装文件已经下载\n版本号:1.1.0", shadowOf(install).getMessage());
        AppHarness.press(install, "安装");
        assertEquals(downloaded.getPath(), AppHarness.nextStarted().getData().getPath());
    }

    @Test
    public void newerLibIsDownloadedUnzippedAndLoaded() throws Exception {
        writeLibZip();
        writePlatform("1.0.0", libVersions());

        // No lib version is saved yet, so version 2 is downloaded and unzipped under
        // files/libs/<apk version>/, and both versions are saved to shared preferences.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent game = AppHarness.nextStarted();
        File lib = new File(filesDir(), "libs/1.0.0/libgame.so");
        assertTrue(lib.isFile());
        assertEquals("1.0.0", FileUtils.getInstance().getStringSharedPreferences("lib_apk_version_name"));
        assertEquals("2", FileUtils.getInstance().getStringSharedPreferences("libversion_name"));
        // The intent the start screen sent is reused, so GameActivity loads the .so from the
        // unzipped path.
        Robolectric.buildActivity(GameActivity.class, game).setup();
        assertTrue(AppHarness.logged("Legend", "load so path:" + lib.getPath()));

        // a broken archive of version 3 is not saved as installed, and the game starts without downloaded libs
        File zip = new File(folder.getRoot(), "lib.zip");
        // Cutting the zip to half its length makes unzipping fail.
        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), (int) zip.length() / 2));
        writePlatform("1.0.0", new JSONArray().put(new JSONObject().put("apk_version", "1.0.0").put("version", "3")
                .put("url", BASE + "lib.zip")));
        AppHarness.restartApp();
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHarness.nextStarted();
        // After the failed version 3 update the saved lib version stays 2, and the earlier
        // unzipped lib is gone, so the game starts without a downloaded lib.
        assertEquals("2", FileUtils.getInstance().getStringSharedPreferences("libversion_name"));
        assertFalse(lib.exists());
    }

    @Test
    public void libUpdateRules() throws Exception {
        writeLibZip();
        // saved apk version, saved lib version, whether the lib is downloaded
        Object[][] cases = {{null, null, true}, {"0.9.0", "5", true}, {"1.0.0", "1", true}, {"1.0.0", "2", false}};
        for (Object[] c : cases) {
            AppHarness.restartApp();
            // Clearing libs each round makes the final existence check reflect only this round.
            FileUtils.delFile(new File(filesDir(), "libs"));
            if (c[0] != null) {
                FileUtils.getInstance().setStringSharedPreferences("lib_apk_version_name", (String) c[0]);
                FileUtils.getInstance().setStringSharedPreferences("libversion_name", (String) c[1]);
            }
            final boolean[] started = {false};
            // The game start event fires whether or not the lib was downloaded, so this flag lets
            // waitFor end in every case.
            EventManager.getInstance().registerListener(EventStartGameActivity.TagID, new BaseListener() {
                @Override
                public String getTagID() {
                    return "TestStartListener";
                }

                @Override
                public void doEvent(BaseEvent event) {
                    started[0] = true;
                }
            });
            // The event carries the platform fields directly, skipping the platform fetch; the lib
            // version 2 is compared against the saved values.
            EventCheckApkEnd event = new EventCheckApkEnd();
            event.platInfoMap = new HashMap<>();
            event.platInfoMap.put("lib_apk_version_name", "1.0.0");
            event.platInfoMap.put("libversion_name", "2");
            event.platInfoMap.put("libversion_url", BASE + "lib.zip");
            EventManager.getInstance().onTouchEvent(event);
            waitFor(() -> started[0]);
            // Arrays.toString(c) in the message names the failing case.
            assertEquals(Arrays.toString(c), c[2], new File(filesDir(), "libs/1.0.0/libgame.so").exists());
        }
    }

    @Test
    public void downloadIsCutOffThenResumedFromItsRows() throws Exception {
        File local = new File(filesDir(), "data.bin");
        String url = BASE + "Legend.apk";
        SQLiteDatabase db = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        // an earlier run of version v1 got part 0 whole and half of part 1, then stopped
        byte[] marker = new byte[100000];
        // 37500 marker bytes are all of part 0 (25000) plus half of part 1 (12500), matching the
        // completed sizes in the rows below. The rest of the file is zeros.
        Arrays.fill(marker, 0, 37500, (byte) 0x55);
        // Each row holds thread id, start offset, inclusive end offset and completed byte count.
        long[][] rows = {{0, 0, 24999, 25000}, {1, 25000, 49999, 12500}, {2, 50000, 74999, 0}, {3, 75000, 99999, 0}};
        for (long[] row : rows) {
            db.execSQL("insert into download_info(thread_id, start_pos, end_pos, compelete_size, url, version) "
                    + "values (?, ?, ?, ?, ?, ?)", new Object[] {row[0], row[1], row[2], row[3], url, "v1"});
        }
        Files.write(local.toPath(), marker);

        // cut off: the server is gone, the rows stay
        folder.server.stop();
        Downloader cut = new Downloader(url, local.getPath(), 4, RuntimeEnvironment.getApplication(), handler, "v1");
        cut.download();
        waitFor(() -> messages.stream().anyMatch(m -> m.what == UpdateApkUtils.DOWNLOAD_NET));
        assertFalse(cut.isFinish());
        assertEquals(4, rowCount(db, "v1"));

        // resumed: only what the rows lack is fetched
        folder.server = AppHarness.serve(folder);
        Downloader resumed = new Downloader(url, local.getPath(), 4, RuntimeEnvironment.getApplication(), handler,
                "v1");
        resumed.download();
        waitFor(resumed::isFinish);
        byte[] got = Files.readAllBytes(local.toPath());
        // The first 37500 bytes still hold the marker, showing that completed ranges are not
        // fetched again; the rest equals the served apk.
        assertArrayEquals(Arrays.copyOf(marker, 37500), Arrays.copyOf(got, 37500));
        assertArrayEquals(Arrays.copyOfRange(apk, 37500, 100000), Arrays.copyOfRange(got, 37500, 100000));
        // A finished download deletes its rows.
        assertEquals(0, rowCount(db, "v1"));
        // The final DOWNLOAD_INGEX message reports both completed size and file size as 100000.
        Message last = waitFor(() -> messages.get(messages.size() - 1).what == UpdateApkUtils.DOWNLOAD_INGEX
                ? messages.get(messages.size() - 1) : null);
        assertEquals(100000, last.getData().getLong(Downloader.COMPLETESIZE));
        assertEquals(100000, last.getData().getLong(Downloader.FILESIZE));

        // rows of another version are dropped, and the whole file is fetched again
        db.execSQL("insert into download_info(thread_id, start_pos, end_pos, compelete_size, url, version) "
                + "values (0, 0, 99999, 100000, ?, 'v0')", new Object[] {url});
        Downloader other = new Downloader(url, local.getPath(), 4, RuntimeEnvironment.getApplication(), handler, "v2");
        other.download();
        waitFor(other::isFinish);
        assertArrayEquals(apk, Files.readAllBytes(local.toPath()));
        assertEquals(0, rowCount(db, "v0"));
    }

    /**
     * Counts download_info rows for one version, used to see rows kept on failure and removed on
     * finish.
     */
    private static int rowCount(SQLiteDatabase db, String version) {
        try (android.database.Cursor cursor = db.rawQuery("select count(*) from download_info where version=?",
                new String[] {version})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
