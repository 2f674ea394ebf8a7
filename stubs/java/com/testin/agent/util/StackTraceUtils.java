// Stand-in for the TestIn crash agent's stack trace helper.
package com.testin.agent.util;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtils {
    /** When the last report was started, in ms. */
    public static long lastReportTime = 0;

    public static String getStackTrace(Throwable ex) {
        StringWriter text = new StringWriter();
        ex.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    public static void updateTime(Context context) {
        lastReportTime = System.currentTimeMillis();
    }
}
