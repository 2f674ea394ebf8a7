/*
 * Singleton that keeps the application context for storage work: choosing the external or internal
 * files directory, deleting trees, unzipping archives and reading or writing string preferences in
 * the "legend" file. getInstance(Context) must run before any method that reaches the context,
 * because the plain getInstance() never sets it. delFile and upZipFile need no context, while
 * getAvailableStore needs it through getSDPath.
 */
package tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * 文件与本地保存工具，通过 getInstance(Context) 保存的 application context 工作
 */
public class FileUtils {

    private static FileUtils ourInstance = null;
    private static final String TagID = "FileUtils";
    private static final String PREFERENCES_NAME = "legend";
    /**
     * Static, so all callers share it, and each getInstance(Context) call replaces it; the
     * application context is kept, not the caller's.
     */
    private static Context s_AppContext = null;

    /**
     * 获取单例
     *
     * @return
     */
    public static FileUtils getInstance() {
        if (ourInstance == null) {
            ourInstance = new FileUtils();
        }
        return ourInstance;
    }

    /**
     * 获取单例，需要设置
     *
     * @param context
     * @return
     */
    public static FileUtils getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new FileUtils();
            DLog.i(TagID, "FileUtils Init End");
        }
        // Runs on every call, not only the first, so the latest context wins.
        s_AppContext = context.getApplicationContext();
        return ourInstance;
    }

    private FileUtils() {
    }

    /**
     * SD卡已挂载时为SD卡根目录，否则为应用的 files 目录
     */
    public String getSDPath() {
        // Uses the external root only while it is mounted; otherwise it falls back to the
        // context's files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return getAbsolutePath();
    }

    /**
     * 应用的 files 目录（libs/、chunk_001、version.txt 都在这里）
     */
    public String getAbsolutePath() {
        return s_AppContext.getFilesDir().getAbsolutePath();
    }

    /**
     * 下载目录所在位置的可用空间（字节）
     */
    public static long getAvailableStore() {
        // getUsableSpace returns 0 when the path names no existing partition.
        return new File(getInstance().getSDPath()).getUsableSpace();
    }

    /**
     * 删除文件或整个目录
     */
    public static void delFile(File file) {
        // listFiles gives null for a plain file, so only the file itself is deleted; children go
        // first because a directory must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delFile(child);
            }
        }
        file.delete();
    }

    /**
     * 把 zip 中的全部条目（包括目录）解压到 folderPath 下
     */
    public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
        ZipFile zf = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The entry name is resolved under folderPath, so a name such as a/b.txt lands in
                // folderPath/a/b.txt.
                File target = new File(folderPath, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent directories are made here because an archive need not list a directory
                // entry before the files inside it.
                target.getParentFile().mkdirs();
                try (InputStream in = zf.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        } finally {
            // Closed in finally, so the archive is released even when an entry fails to extract.
            zf.close();
        }
    }

    /**
     * 从未保存过时返回 null
     */
    public String getStringSharedPreferences(String key) {
        return getSharedPreferences().getString(key, null);
    }

    public void setStringSharedPreferences(String key, String value) {
        // commit writes to storage before it returns, unlike apply.
        getSharedPreferences().edit().putString(key, value).commit();
    }

    private SharedPreferences getSharedPreferences() {
        return s_AppContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
