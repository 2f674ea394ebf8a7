// Stand-in for the TestIn crash agent's HTTP client: a plain POST that returns the reply, or "" on failure.
package com.testin.agent.crash;

import com.testin.agent.base.AgentLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

    public static String post(String url, String body, String action, int timeout) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url + "?action=" + action).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            in.transferTo(reply);
            in.close();
            conn.disconnect();
            return reply.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            AgentLog.warn("HttpUtils", "post failed: " + e);
            return "";
        }
    }
}
