/*
 * Shared helpers for showing toast tips, loading string and other resources by id or name,
 * building resource and file URIs, and comparing dotted version strings. Most members are static
 * and depend on s_AppContext, which only getInstance(Context) sets. Without it, tips are silently
 * dropped and string lookups return "". A few members, such as getUriByResId and getResId, use the
 * context without checking it. Tips requested off the main thread are posted to a Handler, which
 * calls showTips again on the Handler's own thread.
 */
package tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.widget.Toast;

public class SystemCommon {

    private static SystemCommon ourInstance = null;

    private static final String TagID = "SystemCommon";
    /**
     * The application context behind every resource lookup and toast; it is replaced on each
     * getInstance(Context) call.
     */
    private static Context s_AppContext = null;
    private static final int COMPLETED = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that first initializes this class.
     * Tips sent from other threads are shown on that thread.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A tip without text has nothing to show.
            if (msg.what == COMPLETED && msg.obj != null) {
                showTips(msg.obj.toString());
            }
        }
    };

    /**
     * 获取单例
     *
     * @return
     */
    public static SystemCommon getInstance() {
        // Does not set a context, so on its own it leaves tips and lookups inactive.
        if (ourInstance == null) {
            ourInstance = new SystemCommon();
        }
        return ourInstance;
    }

    /**
     * 获取单例，需要设置
     *
     * @return
     */
    public static SystemCommon getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new SystemCommon(context);
            DLog.i(TagID, "SystemCommon Init End");
        }
        // Replaces the stored context on every call, even after the first, with the caller's
        // application context, so an Activity passed here is not kept.
        s_AppContext = context.getApplicationContext();

        return ourInstance;
    }

    private SystemCommon() {
    }

    private SystemCommon(Context context) {
        s_AppContext = context.getApplicationContext();
    }

    /**
     * 获取字符串
     *
     * @param nResID
     * @return
     */
    public static String getString(int nResID) {
        String strRet = "";
        // Without a context the error is logged and shown through DLog, and "" is returned.
        if (s_AppContext == null) {
            DLog.eTips(TagID, "Context is null,请联系GM");
        } else {
            strRet = s_AppContext.getString(nResID);
        }
        return strRet;
    }

    /**
     * 通过名称去获取字符串
     *
     * @param strName
     * @return
     */
    public static String getString(String strName) {
        String strRet = "";
        if (s_AppContext == null) {
            DLog.eTips(TagID, "Context is null,请联系GM");
        } else {
            // getIdentifier returns 0 when no string of that name exists; the result is then "".
            int nResID = s_AppContext.getResources().getIdentifier(strName, "string", s_AppContext.getPackageName());
            if (nResID != 0) {
                strRet = getString(nResID);
            }
        }
        return strRet;
    }

    public static void showTips(String tips) {
        if (s_AppContext != null) {
            // Toasts are made directly only on the main thread; from any other thread the text is
            // queued for the Handler.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(s_AppContext, tips, Toast.LENGTH_LONG).show();
            } else {
                Message msg = new Message();
                msg.what = COMPLETED;
                msg.obj = tips;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * String.format runs before anything else, so a format that does not match args throws even
     * when no context is set.
     */
    public static void showTips(String format, Object... args) {

        String tips = String.format(format, args);

        showTips(tips);
    }


    public static void showTips(int resid) {
        if (s_AppContext != null) {
            String tips = s_AppContext.getString(resid);
            showTips(tips);
        }
    }

    /**
     * Uses Context.getString with format arguments, filling the resource's placeholders before the
     * tip is shown.
     */
    public static void showTips(int resid, Object... args) {
        if (s_AppContext != null) {
            String tips = s_AppContext.getString(resid, args);
            showTips(tips);
        }
    }


    public static void showErrorTips(int resid) {
        if (s_AppContext != null) {
            String tips = s_AppContext.getString(resid);
            showTips(tips);
            DLog.e(TagID, tips);
        }
    }

    public static void showErrorTips(String tips) {
        if (s_AppContext != null) {
            showTips(tips);
            DLog.e(TagID, tips);
        }
    }

    /**
     * Unlike the other showErrorTips overloads, this one has no context check, so it logs even
     * when no tip can be shown.
     */
    public static void showErrorTips(String format, Object... args) {
        String tips = String.format(format, args);
        showTips(tips);
        DLog.e(TagID, tips);
    }

    public static void showErrorTips(int resid, Object... args) {
        if (s_AppContext != null) {
            String tips = s_AppContext.getString(resid, args);
            showTips(tips);
            DLog.e(TagID, tips);
        }
    }

    /**
     * Shows the text like any other tip, whether or not the build is a debug build.
     */
    public static void debugTips(String tips) {
        showTips(tips);
    }

    public static String getCurrentTime() {
        // Formats the current moment as abbreviated date and time in the device locale.
        return DateUtils.formatDateTime(s_AppContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * 获取SDK的版本
     *
     * @return
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 方向
     */
    public Configuration getOrientation() {

        // Returns the whole current Configuration, not only its orientation.
        return s_AppContext.getResources().getConfiguration();
    }

    /**
     * 获取主包名
     *
     * @return
     */
    public static String getPackName() {
        String packageNames = "";
        if (s_AppContext == null) {
            packageNames = "";
        } else {
            packageNames = s_AppContext.getPackageName();
        }
        return packageNames;
    }

    public static Uri getUriByResId(int resid) {
        Resources r = s_AppContext.getResources();
        return Uri.parse("android.resource://" + r.getResourcePackageName(resid)
                + "/" + r.getResourceTypeName(resid) + "/" + r.getResourceEntryName(resid));
    }

    public static Uri getUriByFile(String filepath) {
        return Uri.parse("file://" + filepath);
    }

    public static void exit() {
        System.exit(0);
    }

    public static int getResId(String name, String defType) {
        // Returns 0 when no resource of that name and type exists in the app's package.
        return s_AppContext.getResources().getIdentifier(name, defType, s_AppContext.getPackageName());
    }

    /**
     * 版本号比较，
     * 与最新版比较,递归实现
     *
     * @param LocalVersion
     * @param ServerVersion
     * @return
     */
    public static boolean checkVersionString(String LocalVersion, String ServerVersion) {
        // A missing local version with a known server version counts as needing an update.
        if (LocalVersion == null && ServerVersion != null) {
            return true;
        }

        if (LocalVersion != null && ServerVersion != null) {
            if (LocalVersion.length() == 0 && ServerVersion.length() > 0) {
                return true;
            }
            // Returns true only if the server is newer. Once both parts run out, as with "1.2"
            // against "1.2", both strings are empty and the result is false.
            if (LocalVersion.length() == 0 || ServerVersion.length() == 0) {
                return false;
            }
        } else {
            return false;
        }

        // Splits on literal dots; each part is later parsed as an int, so a non-numeric part such
        // as "1a" makes Integer.parseInt throw NumberFormatException.
        String[] strLocalArray = LocalVersion.split("\\.");
        String[] strServerArray = ServerVersion.split("\\.");

        if (strLocalArray.length >= 1 && strServerArray.length >= 1) {
            int nLocalNum = Integer.parseInt(strLocalArray[0]);
            int nServerNum = Integer.parseInt(strServerArray[0]);
            // The first components decide whenever they differ. "2.0" against "1.9" returns false
            // right here, with no recursion.
            if (nServerNum > nLocalNum) {
                return true;
            }

            if (nServerNum < nLocalNum) {
                return false;
            }

            // Rebuilds the rest after the first component, so "1.2.3" becomes "2.3", and the
            // comparison then recurses on it.
            String strTempLocal = "";
            String strTempServer = "";
            for (int i = 1; i < strLocalArray.length; i++) {
                strTempLocal += strLocalArray[i];
                if (i != strLocalArray.length - 1) {
                    strTempLocal += ".";
                }
            }
            for (int i = 1; i < strServerArray.length; i++) {
                strTempServer += strServerArray[i];
                if (i != strServerArray.length - 1) {
                    strTempServer += ".";
                }
            }

            // Example trace: "1.2" against "1.2.1" recurses to "2" against "2.1", then to ""
            // against "1", which returns true.
            return checkVersionString(strTempLocal, strTempServer);
        } else {
            return false;
        }
    }
}
