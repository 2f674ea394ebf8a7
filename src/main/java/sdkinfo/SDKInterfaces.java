/*
 * Static bridge between the game and the SFPlatform SDK. initActivity stores the host Activity and
 * initializes the SDK with a callback that turns platform result codes into SDKUtils calls. The
 * lifecycle methods forward Activity callbacks to SFPlatform. The role and payment methods read
 * string maps from the game, fill SDK parameter objects and post the SDK call to the UI thread.
 * s_ParentActivity is shared by all of these and must be set before sdklogin, role_entergame or
 * doSDKpay run, because they use it without a null check.
 */
package sdkinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import game.SDKUtils;

import java.util.HashMap;

import net.sifuba.sdk.api.IEventHandler;
import net.sifuba.sdk.api.PayParams;
import net.sifuba.sdk.api.SDKConfig;
import net.sifuba.sdk.api.SFPlatform;
import net.sifuba.sdk.api.UserInfo;

import tools.DLog;
import tools.SystemCommon;
import tools.UrlUtils;

public class SDKInterfaces {

    private static final String TAG = "SDKInterfaces";
    /**
     * Host Activity. It stays null until initActivity or setParentActivity is called, and sdkInit
     * returns early while it is null.
     */
    public static Activity s_ParentActivity = null;
    public static boolean islogin = false;
    public static boolean isChecklogin = false;

    public static void initActivity(Activity parentActivity) {
        s_ParentActivity = parentActivity;
        // Must follow the assignment above, because sdkInit reads s_ParentActivity.
        sdkInit();
    }

    /**
     * Swaps the Activity without initializing the SDK again.
     */
    public static void setParentActivity(Activity activity) {
        s_ParentActivity = activity;
    }

    public static void sdkInit() {
        DLog.i(TAG, "SDK 准备初始化");
        if (s_ParentActivity == null) {
            DLog.eTips(TAG, "Activity is null,请联系GM");
            return;
        }
        SDKConfig sdkConfig = new SDKConfig();
        sdkConfig.setAppId(0L);
        sdkConfig.setAppKey("YOUR_APP_KEY");
        // 设置屏幕方向
        sdkConfig.setOrientation(0);

        // 开始初始化
        boolean result = SFPlatform.init(s_ParentActivity, sdkConfig, new IEventHandler() {
            // 平台会通过code, data进行回调通知
            // 登录成功: 1
            // 登录失败: 2
            // 支付成功: 3
            // 支付失败: 4
            // 返回游戏: 5
            // 切换账号: 6
            // 重启游戏: 7
            @Override
            public void handleEvent(int code, Bundle data) {
                // Codes outside 1 to 7 match no case and are ignored. Only codes 1 and 3 reach
                // game code through SDKUtils; the others are only logged.
                switch (code) {
                    case 1:
                        // getSerializable returns null when key_user is missing, and getUserName
                        // would then throw inside the SDK callback.
                        UserInfo user = (UserInfo) data.getSerializable("key_user");
                        DLog.i(TAG, "SDK登录成功");
                        SDKUtils.sdkLoginResult(user.getUserName(), user.getUserId());
                        break;
                    case 2:
                        // 登录失败
                        DLog.i(TAG, "SDK登录失败");
                        break;
                    case 3:
                        // 支付成功
                        DLog.i(TAG, "支付成功");
                        SDKUtils.sdkPayResult();
                        break;
                    case 4:
                        // 支付失败
                        DLog.i(TAG, "支付失败");
                        break;
                    case 5:
                        // 返回游戏
                        DLog.i(TAG, "返回游戏");
                        break;
                    case 6:
                        // 切换账号
                        DLog.i(TAG, "切换账号");
                        break;
                    case 7:
                        DLog.i(TAG, "重启游戏");
                        break;
                }
            }
        });
        // Passes SFPlatform.init's boolean result on to SDKUtils; it is not reached when sdkInit
        // returns early on a null Activity.
        SDKUtils.sdkInitResult(result);
    }

    //  生命周期部分

    /**
     * Activity
     */
    public static void onCreate() {
        // Forwards the Activity's onCreate to the SDK; each lifecycle method below forwards the
        // call of the same name in the same way.
        SFPlatform.onCreate();
    }

    /**
     * Activity
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        SFPlatform.onActivityResult(requestCode, resultCode, data);
    }

    public static void ActivityAdPage() {
    }

    public static void onNewIntent(Intent intent) {
        SFPlatform.onNewIntent(intent);
    }

    public static void onStart() {
        SFPlatform.onStart();
    }

    public static void onRestart() {
        SFPlatform.onRestart();
    }

    public static void onStop() {
        SFPlatform.onStop();
    }

    public static void onResume() {
        SFPlatform.onResume();
    }

    public static void onPause() {
        SFPlatform.onPause();
    }

    public static void onDestroy() {
        SFPlatform.onDestroy();
    }

    // 游戏服务器配置部分

    public static void createrole(HashMap<String, String> map) {
    }

    /**
     * Reports a role entering the game to the SDK as game event 1, built from roleid,
     * gamerolename, level and server_num; nothing is sent when roleid is absent.
     */
    public static void role_entergame(HashMap<String, String> map) {

        try {
            String strRole = map.get("roleid");

            if (strRole != null) {
                String strRoleName = map.get("gamerolename");
                String strLevel = map.get("level");
                String strServerID = map.get("server_num");
                // A missing server_num falls back to server 1.
                if (strServerID == null) {
                    strServerID = "1";
                }

                // A missing or non-numeric level makes parseInt throw, and the catch below drops
                // the whole report without logging; for example, level "abc" sends nothing.
                final int nLevel = Integer.parseInt(strLevel);
                int nServerId = Integer.parseInt(strServerID);
                final Bundle extra = new Bundle();
                extra.putString("roleName", strRoleName);
                extra.putInt("roleLevel", nLevel);
                extra.putInt("serverId", nServerId);
                // extra is final so the Runnable can capture it; SFPlatform.onGameEvent runs later
                // on the UI thread, after this method has returned.
                s_ParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SFPlatform.onGameEvent(1, extra);
                    }
                });
            }
        } catch (Exception e) {
            return;
        }
    }

    public static void roleLevelUp(HashMap<String, String> map) {

    }

    public static void sdklogin() {
        // Refuses to log in and shows a tip when SDKUtils reports the SDK as not initialized.
        if (SDKUtils.isSdkInit()) {
            s_ParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //登录
                    SFPlatform.login(s_ParentActivity);
                }
            });
        } else {
            SystemCommon.showTips("SDK未初始化，请重新登录");
        }
    }

    /**
     * First login and relogin both go through sdklogin.
     */
    public static void doSdkLogin() {
        sdklogin();
    }

    public static void doSdkrelogin() {
        sdklogin();
    }

    public static void doSDKcenter() {
        SystemCommon.showTips("亲,该平台暂无用户中心，请点击悬浮窗");
    }

    public static void doSdklogout() {
    }

    public static void doSdkQuit() {
        SDKUtils.sdkQuitConfirm();
    }

    public static void doSdkDestroy() {

    }

    /**
     * Builds PayParams from the game's order map and starts payment on the UI thread.
     */
    public static void doSDKpay(HashMap<String, String> map) {
        String strMoney = map.get("money");
        if(strMoney == null){
            strMoney = "1";
        }
        // A missing money value, or one that UrlUtils.checkNumber rejects, becomes 1 before
        // parsing; checkNumber runs after the null default, so it never receives null.
        if (!UrlUtils.checkNumber(strMoney)) {
            strMoney = "1";
        }
        final int nMoney = Integer.parseInt(strMoney);
        // gamerolename and orderid are passed to PayParams as they are, null included.
        String strRoleName = map.get("gamerolename");
        String strOrderId = map.get("orderid");
        String strServerParameter = map.get("param");
        // Defaults to "1" like role_entergame, but stays a string here because setServerId is
        // given a String.
        String strServerId = (map.get("server_num") != null) ? map.get("server_num") : "1";
        final PayParams payParams = new PayParams();
        payParams.setPrice(nMoney);
        payParams.setOrderId(strOrderId);
        payParams.setRoleName(strRoleName);
        payParams.setExt1(strServerParameter);
        payParams.setServerId(strServerId);
        s_ParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //支付
                SFPlatform.pay(s_ParentActivity, payParams);
            }
        });

    }
}
