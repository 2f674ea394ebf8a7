// Stand-in for the TestIn crash agent's error records: errors are built here and saved, one JSON line each,
// in the app's file testin_crash.json until they are sent.
package com.testin.agent.util;

import android.content.Context;

import com.testin.agent.base.AgentLog;
import com.testin.agent.data.ErrorInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

public class CrashUtils {
    public static final String SAVE_FILE = "testin_crash.json";

    public static ErrorInfo createError(Context context, int errorType, int reportType, String tag, String title,
            String detail) {
        return new ErrorInfo(context.getPackageName(), errorType, reportType, tag, title, detail);
    }

    public static JSONObject buildSubmitData(ErrorInfo error) {
        return error.toJson();
    }

    public static JSONObject buildExceptionData(ErrorInfo error) {
        return error.toJson();
    }

    public static void saveError(Context context, ErrorInfo error) {
        try {
            FileWriter out = new FileWriter(new File(context.getFilesDir(), SAVE_FILE), true);
            out.write(error.toJson().toString() + "\n");
            out.close();
        } catch (IOException e) {
            AgentLog.warn("CrashUtils", "save error failed: " + e);
        }
    }
}
