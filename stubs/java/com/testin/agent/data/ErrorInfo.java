// Stand-in for the TestIn crash agent's error record: report type 10 for a crash, 11 for an exception.
package com.testin.agent.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {
    private final JSONObject json = new JSONObject();
    private final int reportType;

    public ErrorInfo(String packageName, int errorType, int reportType, String tag, String title, String detail) {
        this.reportType = reportType;
        try {
            json.put("pn", packageName).put("et", errorType).put("rt", reportType).put("tag", tag)
                    .put("title", title).put("detail", detail).put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public int getReportType() {
        return reportType;
    }

    public JSONObject toJson() {
        return json;
    }
}
