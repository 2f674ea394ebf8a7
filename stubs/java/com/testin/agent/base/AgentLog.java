// Stand-in for the TestIn crash agent's log.
package com.testin.agent.base;

import android.util.Log;

public class AgentLog {

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
