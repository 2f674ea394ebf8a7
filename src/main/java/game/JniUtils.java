/*
 * Bridges native code and Android Java in both directions. Native code calls callJava,
 * callJavaByParam, callInt or callString with a method name, and each looks up a public method of
 * this class by reflection and invokes it statically. The target methods either forward to
 * SDKUtils, PlatformInfoUtils, SDKInterfaces, RecordUtils, GameParamUtils and DeviceUtils, or
 * gather device facts from /sys, /proc, StatFs and the clipboard service. For the other direction,
 * initEvent registers a listener that passes each EventCallJniToC's code and parameters to the
 * native callJni. Every reflective dispatcher logs and swallows failures, so native code gets a
 * default value instead of an exception.
 */
package game;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import game.event.EventCallJniToC;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.regex.Pattern;

import manager.BaseEvent;
import manager.BaseFunction;
import manager.BaseListener;

import sdkinfo.SDKInterfaces;

import tools.DLog;
import tools.DeviceUtils;
import tools.DynamicCast;
import tools.ExceptionSystem;

/**
 * Singleton on top of BaseFunction whose members are mostly static; the instance exists for the
 * event registration in initEvent, which uses the inherited registerEvent.
 */
public class JniUtils extends BaseFunction
{
    private final static String TAG = "JniUtils";

    /**
     * Creates the instance on the first call and returns that same instance afterwards; the
     * private constructor keeps other code from making more.
     */
    public static JniUtils getInstance() {
        if (ourInstance == null) {
            ourInstance = new JniUtils();
        }
        return ourInstance;
    }

    private static JniUtils ourInstance = null;

	private JniUtils() {}



    @Override
    public void initEvent() {
        // Subscribes to EventCallJniToC so Java code can reach native code by posting an event
        // instead of calling callJni itself.
        registerEvent(EventCallJniToC.TagID, new CallJniListener());
    }

    /**
     * C++ 通过反射调用的无参 java 方法
     *
     * @param method
     */

    public static void callJava(String method) {

        Method mth;
        try {
            DLog.i(TAG, "jni call function method:%s", method);
            // getMethod finds only public methods with no parameters; a name with no such method
            // throws NoSuchMethodException, which the catch below logs and hands to
            // ExceptionSystem.
            mth = JniUtils.class.getMethod(method);
            if (null == mth) {
                DLog.eTips("BaseFunction", "JniUtils not have method:%s,请联系GM", method);
                return;
            } else {
                // The target is static, so the receiver argument is ignored and passing the class
                // object acts the same as passing null.
                mth.invoke(JniUtils.class);
            }

        } catch (Exception e) {

            DLog.e(TAG, "C++ Call Java Method fail Method:%s", method);
            ExceptionSystem.processException(TAG, e);
        }
    }

    /**
     * Same lookup as callJava, but the target must declare exactly one parameter of type HashMap,
     * so a method declared with Map would not be found; the map is handed to it unchanged.
     */
    public static void callJavaByParam(String method, HashMap<String, String> map) {

        Method mth;
        try {
            DLog.i(TAG, "jni call param function method:%s", method);
            mth = JniUtils.class.getMethod(method, HashMap.class);
            if (null == mth) {
                DLog.eTips(TAG, "JniUtils not have method:%s,请联系GM", method);
                return;
            } else {
                mth.invoke(null, map);
            }

        } catch (Exception e) {

            DLog.e(TAG, "C++ Call Java Method fail Method:%s", method);
            ExceptionSystem.processException(TAG, e);
        }

    }


    /**
     * Returns 0 when anything fails: a missing method, an exception inside the target, or a result
     * that cannot be unboxed to int, such as a String or the null that a void method yields. For
     * example, callInt("phoneNetType") returns whatever DeviceUtils.getNetType reported.
     */
    public static int callInt(String method) {

        Method mth;
        int nInt = 0;
        try {
            DLog.i(TAG, "jni call int function method:%s", method);
            mth = JniUtils.class.getMethod(method);
            if (null == mth) {
                DLog.eTips("BaseFunction", "JniUtils not have method:%s,请联系GM", method);
            } else {
                nInt = (Integer) mth.invoke(JniUtils.class);
            }

        } catch (Exception e) {

            DLog.e(TAG, "C++ Call Java Method fail Method:%s", method);
            ExceptionSystem.processException(TAG, e);
        }
        return nInt;
    }

    /**
     * Like callInt but falls back to the empty string, e.g. callString("phoneModel") returns
     * DeviceUtils.getModel(); a target that returns null passes that null on, since only
     * exceptions trigger the fallback.
     */
    public static String callString(String method) {

        Method mth;
        String strRes = "";
        try {
            DLog.i(TAG, "jni call string function method:%s", method);
            mth = JniUtils.class.getMethod(method);
            if (null == mth) {
                DLog.eTips(TAG, "JniUtils not have method:%s,请联系GM", method);
            } else {
                strRes = (String) mth.invoke(JniUtils.class);
            }

        } catch (Exception e) {

            DLog.e(TAG, "C++ Call Java Method fail Method:%s", method);
            ExceptionSystem.processException(TAG, e);
        }

        return strRes;

    }

    public static void pt() {
        PlatformInfoUtils.getInstance().returnPt();
    }

    /**
     * Reached by callJava("server"); the HashMap overload further down does the same work and is
     * the one callJavaByParam("server", map) resolves.
     */
    public static void server() {
        PlatformInfoUtils.getInstance().getServerInfo();
    }

    public static void getMensFree() {

    }

    public static void login() {

        SDKUtils.doSdkLogin();

    }

    public static void relogin() {
        SDKUtils.doSdkrelogin();
    }

    public static void checkupdate() {
        PlatformInfoUtils.getInstance().getCheckUpdate();
    }

    public static void center() {
        SDKUtils.doSDKcenter();
    }

    public static void logout() {
    }

    public static void exit() {

        SDKUtils.doSdkQuit();

    }

    /**
     * Implemented in native code; calling it before the library that defines it is loaded throws
     * UnsatisfiedLinkError. In this class CallJniListener is its caller.
     */
    public static native void callJni(int Code, HashMap<String, String> params);

    public static void levelchange(HashMap<String, String> info) {
        SDKInterfaces.roleLevelUp(info);
    }

    public static void pay(HashMap<String, String> info) {
        SDKUtils.doSDKpay(info);
    }

    public static void firstpay(HashMap<String, String> info) {

    }

    public static void paymoney(HashMap<String, String> info) {
    }


    public static void selectServer(HashMap<String, String> info) {
        SDKUtils.selectServer(info);
    }


    /**
     * Ignores info; it exists so the parameter-taking dispatcher can also resolve the name server.
     */
    public static void server(HashMap<String, String> info) {
        PlatformInfoUtils.getInstance().getServerInfo();
    }


    public static void role_entergame(HashMap<String, String> info) {
        SDKUtils.role_entergame(info);
    }

    public static void entergame(HashMap<String, String> info) {

    }

    public static void createrole(HashMap<String, String> info) {
        SDKUtils.createrole(info);
    }




    //手机网络类型
    public static int phoneNetType() {
        int net_type = DeviceUtils.getNetType();
        DLog.i("BaseFunction", "网络类型:%d", net_type);
        return net_type;
    }

    /**
     * 开始录音
     */
    public static String startRecording() {
        return RecordUtils.startRecording();
    }


    /**
     * 结束录音
     *
     */
    public static void stopRecording() {
        RecordUtils.stopRecording();
    }

    /**
     * 获取手机型号
     */
    public static String phoneModel() {
        return DeviceUtils.getModel();
    }

    /**
     * 获取CPU 频率（最大/最小/当前，MHz）
     */
    public static long[] getCpuFreq() {
        // Slot 0 is the maximum, slot 1 the minimum and slot 2 the current frequency of cpu0, each
        // in MHz; a slot whose read does not complete stays 0.
        long[] res = new long[3];
        try {
            // Each sysfs file is read by starting cat as a child process and reading its standard
            // output.
            String command = "/system/bin/cat";
            String max_freq = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
            String min_freq = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
            String cur_freq = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";

            String[] max_args = {command, max_freq};
            ProcessBuilder cmd = new ProcessBuilder(max_args);
            // 获取最大频率
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[256];
            while (in.read(re) != -1) {
                String str = new String(re);
                // The value is in kHz and ends with a newline; the text up to the newline is
                // parsed and divided by 1000, so "1800000\n" gives 1800.
                int inx = str.indexOf("\n") == -1 ? str.length() : str
                        .indexOf("\n");
                res[0] = Long.valueOf(str.substring(0, inx)) / 1000;
            }
            in.close();

            // 最小频率
            String[] min_args = {command, min_freq};
            ProcessBuilder cmd1 = new ProcessBuilder(min_args);
            InputStream minin = cmd1.start().getInputStream();
            while (minin.read(re) != -1) {
                String str = new String(re);
                int inx = str.indexOf("\n") == -1 ? str.length() : str
                        .indexOf("\n");
                res[1] = Long.valueOf(str.substring(0, inx)) / 1000;
            }
            minin.close();

            // 当前频率
            String[] cur_args = {command, cur_freq};
            ProcessBuilder cmd2 = new ProcessBuilder(cur_args);
            InputStream curin = cmd2.start().getInputStream();
            re = new byte[256];
            while (curin.read(re) != -1) {
                String str = new String(re);
                int inx = str.indexOf("\n") == -1 ? str.length() : str
                        .indexOf("\n");
                res[2] = Long.valueOf(str.substring(0, inx)) / 1000;
            }
            curin.close();

            return res;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 判断CPU核数
     */
    public static int getNumCores() {
        try {
            File dir = new File("/sys/devices/system/cpu/");

            class CpuFilter implements FileFilter {

                @Override
                public boolean accept(File pathname) {
                    // matches requires the whole name to match, so cpufreq, cpuidle and two-digit
                    // entries such as cpu10 are not counted; a device exposing cpu0 to cpu7 gives
                    // 8.
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            File[] files = dir.listFiles(new CpuFilter());

            return files.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * 获取CPU名称
     */
    public static String getCpuName() {

        FileReader fr = null;
        BufferedReader br = null;
        String cpu = "";
        try {
            fr = new FileReader("/proc/cpuinfo");
            br = new BufferedReader(fr);
            String text = br.readLine();
            // Only the first line is used; splitting at the first colon plus whitespace with limit
            // 2 keeps later colons in the value, so "Name\t: Chip A: rev 1" yields "Chip A: rev
            // 1".
            String[] array = text.split(":\\s+", 2);
            cpu = array[1];
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return cpu;

    }

    /**
     * 获取内存信息（总内存/可用内存）
     */
    public static String[] getMems() {

        // Slot 0 becomes total RAM from /proc/meminfo and slot 1 free memory from DeviceUtils,
        // both as whole megabytes with an M suffix.
        String[] mems = new String[2];
        mems[0] = "";
        mems[1] = "";
        HashMap<String, String> hmMeminfo = new HashMap<String, String>();
        String meminfoPath = "/proc/meminfo";
        BufferedReader br = null;
        try {
            FileReader fr = new FileReader(meminfoPath);
            br = new BufferedReader(fr, 1024 * 4);
            String lineStr = null;
            while ((lineStr = br.readLine()) != null) {
                String[] lineItems = lineStr.split("\\s+");
                // Only lines that split into name, number and unit are kept, e.g. "MemTotal:
                // 2048000 kB"; lines without a unit are skipped.
                if (lineItems != null && lineItems.length == 3) {
                    // Drops the trailing colon and uppercases the key, so MemTotal is stored as
                    // MEMTOTAL for the lookup below.
                    String itemName = lineItems[0].substring(0, lineItems[0].length() - 1);
                    // kB times 1024 gives bytes, then two divisions give truncated megabytes:
                    // 2048000 kB becomes 2000M.
                    long itemMemory = Long.valueOf(lineItems[1]) * 1024;
                    String itemValue = itemMemory / 1024 / 1024 + "M";
                    hmMeminfo.put(itemName.trim().toUpperCase(), itemValue);

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {

                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The free figure is converted the same way, divided by 1024 twice and suffixed with M.
        long memsize = DeviceUtils.getMemsFree();
        String availMem = memsize / 1024 / 1024 + "M";
        // If no MemTotal line was parsed, HashMap.get returns null, so mems[0] ends up null rather
        // than the empty default.
        mems[0] = hmMeminfo.get("MEMTOTAL");
        mems[1] = availMem;

        return mems;

    }

    public static long lastMemsFree = 0;

    public static long getMemsFree() {
        // Also kept in lastMemsFree so the last reading can be read later without querying again.
        lastMemsFree = DeviceUtils.getMemsFree();
        return lastMemsFree;
    }

    /**
     * 获取SD卡空间信息（总量/可用，MB）
     */
    public static long[] getSDinfo() {
        // Slot 0 is total and slot 1 available external storage in MB; both stay 0 unless the
        // storage state is mounted.
        long[] info = new long[2];
        //判断sdcard上的空间
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long availableBlocks = stat.getAvailableBlocks();

            // Multiplication is done in long; e.g. 2621440 blocks of 4096 bytes give 10737418240
            // bytes, which becomes 10240 MB.
            long total = totalBlocks * blockSize;
            long available = availableBlocks * blockSize;
            info[0] = total / 1024 / 1024;
            info[1] = available / 1024 / 1024;
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            info[0] = 0;
            info[1] = 0;
        } else {
            info[0] = 0;
            info[1] = 0;
        }
        return info;
    }

    /**
     * 获取Android手机信息
     */
    public static String getAndroidPhoneInfo() {

        // Builds one line shaped model;cpu*cores;max/min/curMHz;total/free;sdTotal/sdFreeM(sd),
        // for example MODEL;cpu*8;1800/300/1200MHz;2000M/800M;10240/5120M(sd). The call waits for
        // the three cat processes started by getCpuFreq.
        String rInfo = "";


        rInfo += phoneModel() + ";";

        //核数
        int n = getNumCores();

        rInfo += "cpu*" + n + ";";

        long[] cur = getCpuFreq();
        rInfo += cur[0] + "/";
        rInfo += cur[1] + "/";
        rInfo += cur[2] + "MHz;";


        String[] mes = getMems();
        rInfo += mes[0] + "/";
        rInfo += mes[1] + ";";

        long[] sd = getSDinfo();
        rInfo += sd[0] + "/";
        rInfo += sd[1] + "M(sd)";

        return rInfo;

    }

    /**
     * The copy is posted to the UI thread of SDKInterfaces.s_ParentActivity, so this returns
     * before it happens, and that activity must already be set; the clip label is fixed and only
     * str is copied.
     */
    public static void copyStr2Clipboard(final String str) {
        SDKInterfaces.s_ParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) SDKInterfaces.s_ParentActivity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("text", str));
            }
        });
    }

    public static String getSPID() {
        return GameParamUtils.getSPID();
    }

    public static String GetVersion() {
        return GameParamUtils.getVersionName();
    }

    /**
     * Inner listener bound to this instance; events that DynamicCast does not turn into an
     * EventCallJniToC are ignored, and the rest have their Code and CodeParams forwarded to native
     * code.
     */
    class CallJniListener extends BaseListener
    {
        @Override
        public String getTagID() {
            return "CallJniListener";
        }

        @Override
        public void doEvent(BaseEvent baseEvent) {

            EventCallJniToC event = DynamicCast.DynamicCastClass(baseEvent, EventCallJniToC.class);

            if (event != null) {
                JniUtils.callJni(event.Code, event.CodeParams);
            }
        }
    }
}
