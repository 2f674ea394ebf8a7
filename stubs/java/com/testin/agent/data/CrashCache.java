// Stand-in for the TestIn crash agent's cache of saved errors, read back as one pending report.
package com.testin.agent.data;

import android.content.Context;

import com.testin.agent.base.AgentLog;
import com.testin.agent.report.ReportParams;
import com.testin.agent.util.CrashUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashCache {
    private final File file;

    public CrashCache(Context context) {
        file = new File(context.getFilesDir(), CrashUtils.SAVE_FILE);
    }

    /** The saved errors as one report, or null when none is saved. */
    public ReportParams getPendingReport() {
        JSONArray errors = new JSONArray();
        try {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (line.length() > 0) {
                        errors.put(new JSONObject(line));
                    }
                }
            }
        } catch (Exception e) {
            AgentLog.warn("CrashCache", "read saved errors failed: " + e);
        }
        if (errors.length() == 0) {
            return null;
        }
        ReportParams report = new ReportParams();
        report.setAction("submit");
        report.setData(errors);
        return report;
    }

    public void onReportSucceeded(int id) {
        file.delete();
    }

    public void onReportFailed(int id) {
        AgentLog.info("CrashCache", "saved errors kept for the next report");
    }
}
