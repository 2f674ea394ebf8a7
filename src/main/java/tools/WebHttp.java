package tools;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 *
 * 网址访问引用了第三方框架
 *
 */
public class WebHttp {
    /**
     * One client is shared by every request sent from this class.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private static String TAG = "WebHttp";

    /**
     * Logs the full URL with its query string at warning level after starting the request. post
     * does not log.
     */
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
        DLog.w(TAG, AsyncHttpClient.getUrlWithQueryString(true, url, params));
    }

    public static void getExget(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
        DLog.w(TAG, AsyncHttpClient.getUrlWithQueryString(true, url, params));
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(url, params, responseHandler);
    }


}
