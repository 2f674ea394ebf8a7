// Stand-in for the TestIn crash agent's exception report thread, like ReportThread for report type 11.
package com.testin.agent.crash;

import com.testin.agent.data.ErrorInfo;
import com.testin.agent.util.CrashUtils;
import com.testin.agent.util.NetworkState;

class AsyncReportThread extends Thread {
    private final CrashHandler crashHandler;
    private final int errorType;
    private final String title;
    private final String detail;

    AsyncReportThread(CrashHandler crashHandler, int errorType, String title, String detail) {
        this.crashHandler = crashHandler;
        this.errorType = errorType;
        this.title = title;
        this.detail = detail;
    }

    @Override
    public void run() {
        ErrorInfo error = CrashUtils.createError(crashHandler.context, errorType, 11, "", title, detail);
        if (NetworkState.getReportPolicy(crashHandler.context) == 0) {
            crashHandler.reportCrash(error);
        } else {
            CrashUtils.saveError(crashHandler.context, error);
        }
        crashHandler.crashReported = true;
    }
}
