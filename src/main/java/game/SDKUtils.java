/*
 * Connects the game to the SDK layer in SDKInterfaces. Outgoing calls such as init, login, pay,
 * quit and the activity lifecycle are forwarded to SDKInterfaces. The result callbacks update
 * static flags and publish events through EventManager, and most of them then send an
 * EventCallJniToC carrying a code and a parameter map. All state is static: the parent activity,
 * the init and login flags, and the time of the last quit press. getInstance(Activity) must run
 * before sdkInit, because sdkInit does nothing while no activity is stored, and the init-failure
 * dialog also needs that activity.
 */
package game;

import android.app.Activity;
import android.content.Intent;

import game.event.EventCallJniToC;
import game.event.EventGameExit;
import game.event.EventSdkEnterGame;
import game.event.EventSdkInitSuccess;
import game.event.EventSdkLoginSuccess;
import game.event.EventSdkPayRequest;
import game.event.EventSdkPaySuccess;

import java.util.HashMap;

import manager.BaseFunction;
import manager.EventManager;

import sdkinfo.SDKInterfaces;

import tools.DLog;
import tools.DateTimeUtils;
import tools.SystemCommon;
import tools.SystemDialog;

//SDK相关方法类
public class SDKUtils extends BaseFunction{
    private static final String TAG = "SDKUtils";

    private SDKUtils() {

    }

    public static SDKUtils getInstance() {
        if (ourInstance == null) {
            ourInstance = new SDKUtils();
        }
        return ourInstance;
    }

    /**
     * Set by the first getInstance(Activity) through the constructor and replaced on every later
     * call, so it holds the activity most recently passed in.
     */
    static Activity s_ParentActivity = null;

    /**
     * Unlike the no-argument overload, this one also updates the stored activity when the
     * singleton already exists. The no-argument overload never touches it, so it can still be
     * null.
     */
    public static SDKUtils getInstance(Activity activity) {
        if (ourInstance == null) {
            ourInstance = new SDKUtils(activity);
            DLog.i("BaseFunction", "SDKUtils Init End");
        } else {
            s_ParentActivity = activity;
        }
        return ourInstance;
    }

    private SDKUtils(Activity activity) {
        s_ParentActivity = activity;
    }

    private static SDKUtils ourInstance = null;

    @Override
    public void initEvent() {

    }

    /**
     * isSdkInit is written only by sdkInitResult. islogin is cleared by doSdkLogin and
     * sdkLogoutResult and set by sdkLoginResult.
     */
    private static boolean isSdkInit = false;
    private static boolean islogin = false;

    public static boolean isLogin() {
        return SDKUtils.islogin;
    }

    public static boolean isSdkInit() {
        return isSdkInit;
    }

    /**
     * Does nothing when no activity has been stored. It skips the SDK call once
     * sdkInitResult(true) has marked the SDK as initialised. The outcome arrives later through
     * sdkInitResult.
     */
    public void sdkInit() {
        if (SDKUtils.s_ParentActivity != null) {
            if (SDKUtils.isSdkInit()) {
                DLog.i("SDKUtils", "sdk已经初始化");
            } else {
                SDKInterfaces.initActivity(SDKUtils.s_ParentActivity);
            }
        }
    }

    /**
     * On failure the flag stays false, so a later sdkInit calls the SDK again. The error dialog is
     * posted to the UI thread of the stored activity, and its button exits the app.
     */
    public static void sdkInitResult(boolean isFlag) {
        SDKUtils.isSdkInit = isFlag;
        if (isFlag) {
            EventSdkInitSuccess eventSdkInitSuccess = new EventSdkInitSuccess();
            eventSdkInitSuccess.isSuccessFlag = isFlag;
            EventManager.getInstance().onTouchEvent(eventSdkInitSuccess);
        } else {
            s_ParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SystemDialog.getInstance(s_ParentActivity).showErrorDialog
                            ("SDK初始化错误，请检查网络,重新启动或联系GM",
                                    new SystemDialog.SystemDialogInterface() {
                                        @Override
                                        public void onClick() {
                                            SystemCommon.exit();
                                        }
                                    });
                }
            });
        }
    }

    public static void createrole(HashMap<String, String> info) {
        SDKInterfaces.createrole(info);
    }

    /**
     * The SDK is told first. The enter-game event is published only when the map has a
     * "server_num" entry, and that value becomes the event's serverId.
     */
    public static void role_entergame(HashMap<String, String> info) {
        SDKInterfaces.role_entergame(info);
        String strServerName = info.get("server_num");
        if (strServerName != null) {
            EventSdkEnterGame event = new EventSdkEnterGame();
            event.serverId = strServerName;
            EventManager.getInstance().onTouchEvent(event);
        }
    }

    /**
     * Clears the flag before starting, so isLogin reports false until sdkLoginResult runs.
     */
    public static void doSdkLogin() {
        SDKUtils.islogin = false;
        SDKInterfaces.doSdkLogin();
    }

    /**
     * Sends two events. The login event carries the user id suffixed with the channel id, so
     * userId "1001" with channel "7" gives "1001_7". The native-side map keeps the raw userId
     * under "data_main_gameuser".
     */
    public static void sdkLoginResult(String account, String userId) {
        SDKUtils.islogin = true;
        String strChannelID = GameParamUtils.getSPID();
        String realUserId = userId + "_" + strChannelID;
        EventSdkLoginSuccess eventLogin = new EventSdkLoginSuccess();
        eventLogin.strUserID = realUserId;
        eventLogin.strUserName = account;
        EventManager.getInstance().onTouchEvent(eventLogin);
        EventCallJniToC eventCallJni = new EventCallJniToC();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("data_main_gameuser", userId);
        map.put("data_username", account);
        eventCallJni.Code = GameParamUtils.LOGIN_CODE;
        eventCallJni.CodeParams = map;
        EventManager.getInstance().onTouchEvent(eventCallJni);
    }

    public static void doSdkrelogin() {
        SDKInterfaces.doSdkrelogin();
    }

    public static void doSDKcenter() {
        SDKInterfaces.doSDKcenter();
    }

    public static void doSdklogout() {
        SDKInterfaces.doSdklogout();
    }

    /**
     * Sends the platform callback code to native code with an empty parameter map.
     */
    public static void sdkLogoutResult() {
        SDKUtils.islogin = false;
        EventCallJniToC eventCallJni = new EventCallJniToC();
        HashMap<String, String> map =
                new HashMap<String, String>();
        eventCallJni.Code = GameParamUtils.PLATFORM_CALLBACK;
        eventCallJni.CodeParams = map;
        EventManager.getInstance().onTouchEvent(eventCallJni);
    }


    public static void doSdkQuit() {
        SDKInterfaces.doSdkQuit();
    }

    /**
     * Millisecond time of the previous quit press, starting at 0.
     */
    public static long s_lastQuitTime = 0;

    /**
     * A press more than 3000 ms after the previous one only shows a tip, and a closer press
     * destroys the SDK and exits. Presses at 10000 and 12000 differ by 2000, so the second one
     * exits; at 10000 and 14000 the second only shows the tip again. The time is stored after
     * either branch, so every press restarts the window.
     */
    public static void sdkQuitConfirm() {
        long currentTime = DateTimeUtils.getCurrentTimeMs();
        if (currentTime - s_lastQuitTime > 3000) {
            SystemCommon.showTips("再按一次退出游戏");
        } else {
            SDKInterfaces.doSdkDestroy();
            sdkQuitResult();
        }
        s_lastQuitTime = currentTime;
    }


    /**
     * EventGameExit and then the exit code for native code are published before
     * SystemCommon.exit() is called.
     */
    public static void sdkQuitResult() {
        EventGameExit eventExit = new EventGameExit();
        EventManager.getInstance().onTouchEvent(eventExit);
        EventCallJniToC eventCallJni = new EventCallJniToC();
        HashMap<String, String> map = new HashMap<String, String>();
        eventCallJni.Code = GameParamUtils.PLATFORM_EXIT;
        eventCallJni.CodeParams = map;
        EventManager.getInstance().onTouchEvent(eventCallJni);
        SystemCommon.exit();
    }

    /**
     * The SDK pay call comes first, then EventSdkPayRequest carries the same info map. The result
     * arrives separately through sdkPayResult.
     */
    public static void doSDKpay(HashMap<String, String> info) {
        SDKInterfaces.doSDKpay(info);
        EventSdkPayRequest eventRequest = new EventSdkPayRequest();
        eventRequest.info = info;
        EventManager.getInstance().onTouchEvent(eventRequest);
    }

    public static void selectServer(HashMap<String, String> info) {
    }

    /**
     * Publishes pay success, then sends the pay-OK code to native code with an empty map.
     */
    public static void sdkPayResult() {
        EventSdkPaySuccess eventResult = new EventSdkPaySuccess();
        EventManager.getInstance().onTouchEvent(eventResult);
        EventCallJniToC eventCallJni = new EventCallJniToC();
        HashMap<String, String> map = new HashMap<String, String>();
        eventCallJni.Code = GameParamUtils.PLATFORM_EVENT_PAY_OK;
        eventCallJni.CodeParams = map;
        EventManager.getInstance().onTouchEvent(eventCallJni);
    }

    /**
     * From here down, each activity callback is passed straight to SDKInterfaces, with no state
     * kept here.
     */
    public static void onCreate() {
        SDKInterfaces.onCreate();
    }

    public static void onStart() {
        SDKInterfaces.onStart();
    }

    public static void onRestart() {
        SDKInterfaces.onRestart();
    }

    public static void onPause() {
        SDKInterfaces.onPause();
    }


    public static void onResume() {
        SDKInterfaces.onResume();
    }

    public static void onStop() {
        SDKInterfaces.onStop();
    }

    public static void onDestroy() {
        SDKInterfaces.onDestroy();
    }

    public static void onNewIntent(Intent intent) {
        SDKInterfaces.onNewIntent(intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKInterfaces.onActivityResult(requestCode, resultCode, data);
    }
}
