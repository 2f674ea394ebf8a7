/*
 * Sends GET and POST requests through one shared AsyncHttpClient from android-async-http, whose
 * response handlers report the results. Both GET methods log the full URL with its query string
 * once the request has started. Every request registers an idle handler on the calling thread's
 * looper, which keeps the response handler reachable until the request finishes.
 */
package tools;

import android.os.Looper;
import android.os.MessageQueue;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

/**
 *
 * 网址访问引用了第三方框架
 *
 */
public class WebHttp {
    /**
     * One client shared by all requests, so its settings apply to every call.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private static String TAG = "WebHttp";

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        keepUntilHandled(client.get(url, params, responseHandler), responseHandler);
        // Logged after the request has been started, as the URL with its parameters appended.
        DLog.w(TAG, AsyncHttpClient.getUrlWithQueryString(true, url, params));
    }

    /**
     * Sends and logs exactly like get.
     */
    public static void getExget(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        keepUntilHandled(client.get(url, params, responseHandler), responseHandler);
        DLog.w(TAG, AsyncHttpClient.getUrlWithQueryString(true, url, params));
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        keepUntilHandled(client.post(url, params, responseHandler), responseHandler);
    }

    /**
     * The library holds the handler only weakly once the request ends, so a garbage collection before
     * the caller's looper handles the reply would lose it. The looper keeps it until then.
     */
    private static void keepUntilHandled(final RequestHandle request, final AsyncHttpResponseHandler responseHandler) {
        // Threads without a looper register nothing, so no reference is kept for them.
        if (Looper.myLooper() != null) {
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    // Returning true keeps this idle handler registered; once the request
                    // finishes, or if the handler is null, it returns false and the looper drops
                    // it.
                    return responseHandler != null && !request.isFinished();
                }
            });
        }
    }


}
