/*
 * Two static helpers: a digits-only string test and a HEAD request that reads the length the
 * server reports.
 */
package tools;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlUtils {

    private static final String TagID = "UrlUtils";

    /**
     * 非空且全为数字
     */
    public static boolean checkNumber(String str) {
        // matches needs the whole string to fit, so "12a" and "" both give false.
        return str != null && str.matches("[0-9]+");
    }

    /**
     * 服务器报告的文件大小（字节），取不到时为 0
     */
    public static long getUrlSize(String url) {
        long size = 0;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // HEAD fetches headers only; getContentLengthLong gives -1 without the header, and a
            // non-200 reply or an IOException leaves 0, so callers treat values of 0 or less as
            // unknown.
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                size = conn.getContentLengthLong();
            }
            conn.disconnect();
        } catch (IOException e) {
            DLog.e(TagID, "获取文件大小失败:" + url, e);
        }
        return size;
    }
}
