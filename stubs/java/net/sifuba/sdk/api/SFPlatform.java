// Stand-in for the SFPlatform channel SDK (sign-in and billing), which is not rebuilt here. Sign-in takes the
// account named by the system property sfplatform.user ("name:id"); billing answers unpaid (code 4) unless a
// test's own call to answerPaidForTest(true) says otherwise. Like the real SDK's own screens, each answer comes
// later, on the main thread.
package net.sifuba.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SFPlatform {
    private static final String TAG = "SFPlatform";
    private static IEventHandler eventHandler;
    private static boolean answerPaid = false;

    public static boolean init(Activity activity, SDKConfig config, IEventHandler handler) {
        Log.i(TAG, "init " + config);
        eventHandler = handler;
        return true;
    }

    public static void login(Activity activity) {
        String user = System.getProperty("sfplatform.user", "");
        int split = user.indexOf(':');
        if (split <= 0) {
            Log.i(TAG, "login failed: no account named by sfplatform.user");
            answer(2, new Bundle());
            return;
        }
        Bundle data = new Bundle();
        data.putSerializable("key_user", new UserInfo(user.substring(0, split), user.substring(split + 1)));
        Log.i(TAG, "login " + user);
        answer(1, data);
    }

    public static void pay(Activity activity, PayParams params) {
        Log.i(TAG, "pay " + params + (answerPaid ? " -> paid" : " -> unpaid"));
        answer(answerPaid ? 3 : 4, new Bundle());
    }

    private static void answer(final int code, final Bundle data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventHandler.handleEvent(code, data);
            }
        });
    }

    /** For tests only: whether pay answers paid. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public static void onGameEvent(int event, Bundle extra) {
        Log.i(TAG, "game event " + event + " roleName=" + extra.getString("roleName") + " roleLevel="
                + extra.getInt("roleLevel") + " serverId=" + extra.getInt("serverId"));
    }

    public static void onCreate() {
    }

    public static void onStart() {
    }

    public static void onRestart() {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onStop() {
    }

    public static void onDestroy() {
    }

    public static void onNewIntent(Intent intent) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
