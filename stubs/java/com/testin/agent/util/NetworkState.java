// Stand-in for the TestIn crash agent's report policy: report now (0) with a network, else save (1).
package com.testin.agent.util;

import android.content.Context;

public class NetworkState {

    public static int getReportPolicy(Context context) {
        return NetUtils.isNetworkAvailable(context) ? 0 : 1;
    }

    public static int getTimeout(Context context) {
        return 10000;
    }
}
