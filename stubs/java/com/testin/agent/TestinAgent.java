// Stand-in for the TestIn crash agent's entry point: it makes the project's CrashHandler the default
// uncaught-exception handler.
package com.testin.agent;

import android.content.Context;

import com.testin.agent.base.AgentLog;
import com.testin.agent.crash.CrashHandler;

public class TestinAgent {

    public static void init(Context context, String appKey, String channel) {
        AgentLog.info("TestinAgent", "init appKey=" + appKey + " channel=" + channel);
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(context));
    }
}
