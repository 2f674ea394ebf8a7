/*
 * Catches uncaught exceptions, reports them as crash records and then passes control to the
 * handler that was the default before. When a crash arrives, reportAndWait starts a ReportThread,
 * which calls back into reportCrash or saves the error locally. The crashing thread polls the
 * shared volatile reportDone flag until the worker sets it. Only then is the earlier handler
 * called. The single instance keeps the context from its first creation, and every report path
 * depends on that context.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.testin.agent.base.AgentLog;
import com.testin.agent.data.CrashCache;
import com.testin.agent.data.ErrorInfo;
import com.testin.agent.report.ReportParams;
import com.testin.agent.util.CrashUtils;
import com.testin.agent.util.NetUtils;
import com.testin.agent.util.NetworkState;
import com.testin.agent.util.StackTraceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	/**
	 * Captured once in the constructor, so it is whatever default handler was installed when the
	 * instance was first built.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	Context context;
	/**
	 * Written by the report worker thread and polled by the crashing thread. It is volatile so the
	 * polling loop sees the worker's write.
	 */
	volatile boolean reportDone = false;
	boolean crashReported = false;

	private CrashHandler(Context context) {
		this.context = context;
		saveDefaultHandler();
	}

	/**
	 * Lazy singleton: only the first caller's context is stored, and later arguments are ignored.
	 */
	public static CrashHandler getInstance(Context context) {
		if (instance == null) {
			instance = new CrashHandler(context);
		}

		return instance;
	}

	/**
	 * save the default UncaughtExceptionHandler
	 */
	private void saveDefaultHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	}

	/**
	 * call the handler method when Crashed
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A crash after a report has already completed kills the process at once instead of
		// reporting again.
		if (reportDone) {
			AgentLog.warn("TesetinCrashHandler", "Crash info is reported");
			Process.killProcess(Process.myPid());
		} else {
			reportAndWait(0, StackTraceUtils.getStackTrace(ex), "");
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	void reportCrash(ErrorInfo error) {
		ReportParams report = new ReportParams();
		CrashCache cache = new CrashCache(context);
		ReportParams pendingReport = cache.getPendingReport();
		// With no network the error is stored locally and the wait is released right away, with no
		// attempt to send.
		if (!NetUtils.isNetworkAvailable(context)) {
			CrashUtils.saveError(context, error);
			AgentLog.info("TesetinCrashHandler", "Current network is disconnected or disabled");
			reportDone = true;
		} else {

			int errType = error.getReportType();
			// Only report types 10 and 11 fill in the action and data; any other type leaves the
			// new report without them.
			switch (errType) {
			case 10:
				report.setAction("submit");
				report.setData(CrashUtils.buildSubmitData(error));
				break;
			case 11:
				report.setAction("exception");
				report.setData(CrashUtils.buildExceptionData(error));
				break;
			}

			JSONArray array = new JSONArray();

			array.put(report.toJson());

			// A report cached from an earlier run is sent in the same batch, so one request can
			// carry two records.
			if (pendingReport != null)
				array.put(pendingReport.toJson());
			try {
				StackTraceUtils.updateTime(null);
				int timeout = NetworkState.getTimeout(context);
				String response = HttpUtils.post(NetUtils.buildUrl("/cpi/crash"), array.toString(), "submore", timeout);
				if (TextUtils.isEmpty(response)) {
					CrashUtils.saveError(context, error);
					// This return still runs the finally block, so reportDone is set on the
					// empty-response path too.
					return;
				}
				JSONObject result = new JSONObject(response);
				int code = result.getInt("en");
				// The server's "en" field decides the outcome: 0 confirms the cached report, and
				// any other value stores the current error again and marks the cached report as
				// failed.
				switch (code) {
				case 0:
					if (pendingReport != null)
						cache.onReportSucceeded(-1);
					break;

				default:
					CrashUtils.saveError(context, error);
					if (pendingReport != null)
						cache.onReportFailed(-1);
					break;
				}
			} catch (Exception e) {
				CrashUtils.saveError(context, error);
				logException(e);
			} finally {
				// Every online path ends here, which releases the loop in reportAndWait.
				reportDone = true;
			}
		}
	}

	/**
	 * Sends the stack trace of an internal failure under the "sdkcatch" tag with a 30000 timeout.
	 * Failures while sending are only logged.
	 */
	public static void logException(Exception ex) {
		try {
			JSONObject j = new JSONObject();
			j.put("et", StackTraceUtils.getStackTrace(ex));
			String s = j.toString();
			HttpUtils.post(NetUtils.buildUrl("/cpi/crash"), s, "sdkcatch", 30000);
		} catch (Exception ex1) {
			AgentLog.warn("TesetinCrashHandler", "Exception: " + ex1.toString());
		}
	}

	/**
	 * Blocks the caller, sleeping 1 ms per turn, and returns only after the worker thread has set
	 * reportDone.
	 */
	public void reportAndWait(int type, String title, String detail) {
		if (this.context == null) {
			logException(new Exception("mContext is null"));
		} else {
			StackTraceUtils.updateTime(null);
			new ReportThread(this, type, title, detail).start();
			while (!reportDone) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
					logException(e);
				}
			}
		}
	}

	public void reportAsync(int type, String title, String detail) {
		if (this.context == null)
			return;
		if (crashReported) {
			AgentLog.warn("TesetinCrashHandler", "Exception info is reported");
		} else {
			StackTraceUtils.updateTime(null);
			new AsyncReportThread(this, type, title, detail).start();
		}
	}
}
