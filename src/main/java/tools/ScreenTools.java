/*
 * Lazy singleton with no members besides getInstance, which ignores its context argument and logs
 * only when it first creates the instance.
 */
package tools;

import android.content.Context;

/**
 * 屏幕工具
 */
public class ScreenTools {

    private static ScreenTools ourInstance = null;
    private static final String TagID = "ScreenTools";

    public static ScreenTools getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new ScreenTools();
            DLog.i(TagID, "ScreenTools Init End");
        }
        return ourInstance;
    }

    private ScreenTools() {
    }
}
