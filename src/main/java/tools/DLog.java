/*
 * Logging wrapper over android.util.Log that writes every message under the single tag TagID and
 * ignores the tag argument callers pass. Only the two d overloads without a Throwable are gated by
 * APP_DBG, which init sets from the app's debuggable flag. Every other level, and the Throwable
 * form of d, always logs. The Tips methods also show the message to the user through SystemCommon.
 */
package tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Debug, Info, Warning, Error 为 APP运行日志管理
 */
public final class DLog {

    public static final String TagID = "Legend";
    /**
     * 是否为调试模式
     */
    public static boolean APP_DBG = false;

    /**
     * 初始化调试标志
     *
     * @param context
     */
    public static void init(Context context) {
        // Until this runs, APP_DBG stays false and the gated debug messages are dropped.
        DLog.APP_DBG = isDebugable(context);
    }

    /**
     * @return 当前是否是Debug状态
     */
    public static boolean isDeBug() {
        return APP_DBG;
    }

    /**
     * @param context
     * @return 通过AndroidMenifest.XML获取是否为Debug模式
     */
    public static boolean isDebugable(Context context) {
        boolean debuggable = false;
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // FLAG_DEBUGGABLE reflects the manifest's debuggable setting; any failure, such as a
            // null context, counts as not debuggable.
            debuggable = (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception ex) {
            debuggable = false;
        }
        return debuggable;
    }

    public static int v(String tag, String msg) {
        return Log.v(TagID, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return Log.v(TagID, msg, tr);
    }

    public static int d(String tag, String msg) {
        // When debugging is off, returns 0 without logging, in place of the byte count that Log.d
        // returns.
        if(!isDeBug()){
            return 0;
        }
        return Log.d(TagID, msg);
    }

    public static int d(String tag, String msg, Object... args) {
        if(!isDeBug()){
            return 0;
        }
        // Formatting happens only after the debug check, so disabled calls skip String.format; a
        // format that does not match its arguments throws to the caller.
        msg = String.format(msg, args);
        return Log.d(TagID, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        // Unlike the other d overloads, this one logs even when debugging is off.
        return Log.d(TagID, msg, tr);
    }

    public static int i(String tag, String msg) {
        return Log.i(TagID, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return Log.i(TagID, msg, tr);
    }

    public static int i(String tag, String msg, Object... args) {
        // Formats on every call; for example, i(tag, "%d items", 3) logs "3 items".
        msg = String.format(msg, args);
        return Log.i(TagID, msg);
    }

    public static int w(String tag, String msg) {
        return Log.w(TagID, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return Log.w(TagID, msg, tr);
    }

    public static int w(String tag, Throwable tr) {
        return Log.w(TagID, tr);
    }

    public static int w(String tag, String msg, Object... args) {
        msg = String.format(msg, args);
        return Log.w(TagID, msg);
    }

    public static int e(String tag, String msg) {
        return Log.e(TagID, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(TagID, msg, tr);
    }

    public static int e(String tag, String msg, Object... args) {
        msg = String.format(msg, args);
        return Log.e(TagID, msg);
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    // 调试信息
    public static void dTips(String tag , String tips) {
        Log.d(TagID, tips);
        SystemCommon.getInstance();
        // Logs at debug level and shows the tip through SystemCommon.debugTips whatever the value
        // of APP_DBG.
        SystemCommon.debugTips(tips);
    }

    // 错误信息
    public static void eTips(String tag , String tips) {
        Log.e(TagID, tips);
        SystemCommon.getInstance();
        // Logs at error level and also shows the message to the user as a tip.
        SystemCommon.showTips(tips);
    }

    // 错误信息
    public static void eTips(String tag , String format, Object... args) {
        String msg = String.format(format, args);
       // Formats once and then delegates, so the formatted message is both logged at error level
       // and shown as a tip.
       eTips(tag, msg);
    }
}
