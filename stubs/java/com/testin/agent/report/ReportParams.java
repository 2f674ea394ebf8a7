// Stand-in for the TestIn crash agent's report: an action and its data.
package com.testin.agent.report;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportParams {
    private String action;
    private Object data;

    public void setAction(String action) {
        this.action = action;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("action", action).put("data", data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
