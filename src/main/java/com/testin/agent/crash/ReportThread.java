/*
 * Runs one crash report off the calling thread. It builds an error record of report type 10 and
 * then follows the network report policy: policy 0 sends the record through
 * CrashHandler.reportCrash, and policy 1 only saves it locally. Either branch ends with reportDone
 * set, which releases CrashHandler.reportAndWait.
 */
package com.testin.agent.crash;

import com.testin.agent.data.ErrorInfo;
import com.testin.agent.util.CrashUtils;
import com.testin.agent.util.NetworkState;

class ReportThread extends Thread {
  final CrashHandler crashHandler;
  private final int errorType;
  private final String title;
  private final String detail;

  ReportThread(CrashHandler crashHandler, int errorType, String title, String detail) {
    this.crashHandler = crashHandler;
    this.errorType = errorType;
    this.title = title;
    this.detail = detail;
  }

  @Override
  public void run() {  
    ErrorInfo error = CrashUtils.createError(crashHandler.context, this.errorType, 10, "",  title, detail);
    int reportPolicy = NetworkState.getReportPolicy(crashHandler.context);
    switch (reportPolicy) {
    case 0:
      crashHandler.reportCrash(error);
      break;
    case 1:  
      try {  
    	CrashUtils.saveError(crashHandler.context, error);  
      } catch (Exception e) {  
        CrashHandler.logException(e); 
      } finally {  
        // Set in finally so the waiting crash thread is released even when saving throws.
        crashHandler.reportDone = true;  
      }  
      break;
    }
    super.run();
  }
}
