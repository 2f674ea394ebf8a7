/*
 * Reads device, network, telephony, display, memory and own-package facts from Android system
 * services and returns them as plain strings, numbers or flags. Nearly every getter is static and
 * reads the shared mAppContext, which only getInstance(Context) sets, so that call must come
 * first. Until then those getters return "", 0, false, an all-zero array or null, and getIMEI
 * returns a random UUID. Each getter queries its system service afresh on every call. Nothing is
 * cached except packName, which is filled once at construction. Several getters turn a null or
 * empty platform value into "" so callers need not check for null.
 */
package tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {
    /**
     * Created on the first getInstance call of either kind; every later call returns this same
     * object.
     */
    private static DeviceUtils ourInstance = null;
    private static final String TagID = "DeviceUtils";
    /**
     * Shared by all static getters and assigned only in the Context constructor, so it stays null
     * if the first getInstance call had no context.
     */
    protected static Context mAppContext = null;
    /**
     * Set once when the instance is built with a context; later calls never refresh it.
     */
    public static String packName = "";


    /**
     * 获取单例
     *
     * @return
     */
    public static DeviceUtils getInstance() {
        // Building the instance here leaves mAppContext null, and a later getInstance(Context)
        // will then not set it, because the instance already exists.
        if (ourInstance == null) {
            ourInstance = new DeviceUtils();
        }
        return ourInstance;
    }

    /**
     * 获取单例,需要设置
     *
     * @param context
     * @return
     */
    public static DeviceUtils getInstance(Context context) {
        // Only the first call stores a context; contexts passed on later calls are ignored.
        if (ourInstance == null) {
            ourInstance = new DeviceUtils(context);
            Log.i(TagID, "DeviceUtils Init End");
        }
        return ourInstance;
    }

    private DeviceUtils() {
    }

    private DeviceUtils(Context context) {
        // The application context is stored so the static field never holds on to an Activity.
        mAppContext = context.getApplicationContext();
        // Must run after the context is stored, because getPackName reads mAppContext and would
        // otherwise return "".
        packName = getPackName();
    }


    /**
     * 获取摄像头
     *
     * @return 摄像头是否取到
     */
    public boolean checkCamera() {
        boolean bRet = false;
        if (mAppContext == null) {
            // The tip reaches the screen only if SystemCommon already has a context; either way
            // the method returns false.
            SystemCommon.showTips("Content is null");
        } else {
            PackageManager pm = mAppContext.getPackageManager();
            // True when the device reports a rear camera, or, on SDK levels above 9, a front
            // camera.
            bRet = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || (android.os.Build.VERSION.SDK_INT > 9 && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
        }
        return bRet;
    }

    /**
     * 获取摄像头
     *
     * @return 摄像头是否取到
     */
    public boolean checkCamera(String CameraFeature) {
        boolean bRet = false;
        if (mAppContext == null) {
            SystemCommon.showTips("Content is null");
        } else {
            PackageManager pm = mAppContext.getPackageManager();
            // Any feature name PackageManager knows can be passed here, not only a camera one.
            bRet = pm.hasSystemFeature(CameraFeature);
        }
        return bRet;
    }

    /**
     * 获得Sensor列表
     *
     * @return
     */
    public static String getSensorList() {
        String strRet = "";
        if (mAppContext == null) {
            strRet = "";
        } else {
            SensorManager mSensorManager = (SensorManager) mAppContext.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                List<Sensor> msensor = mSensorManager.getSensorList(Sensor.TYPE_ALL);
                StringBuilder sbSensorList = new StringBuilder();
                for (Sensor ms : msensor) {
                    // Each sensor becomes "type,name,vendor|", so two sensors give
                    // "1,Accel,V|4,Gyro,V|" before the trim below.
                    sbSensorList.append(ms.getType() + "," + ms.getName() + "," + ms.getVendor() + "|");
                }
                // Drops the separator after the last entry, e.g. "1,Accel,V|4,Gyro,V|" becomes
                // "1,Accel,V|4,Gyro,V". No sensors leave the empty string.
                if (sbSensorList.length() > 0) {
                    strRet = sbSensorList.toString().substring(0, sbSensorList.toString().length() - 1);
                }
            }
        }
        return strRet;
    }


    /**
     * 判断网络是否可用
     *
     * @return
     */
    public static boolean isOpenNetwork() {
        if (mAppContext != null) {
            ConnectivityManager connManager = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network means no connection, and the method returns false.
            if (connManager.getActiveNetworkInfo() != null) {
                return connManager.getActiveNetworkInfo().isAvailable();
            }
        }
        return false;
    }


    /**
     * 判断Wifi是否可用
     *
     * @return
     */
    public static boolean isWifiConnected() {
        if (mAppContext != null) {
            // The result is isAvailable for the Wi-Fi network type, not whether the device is
            // connected to it. Null info, as on a device without Wi-Fi, gives false.
            NetworkInfo mWiFiNetworkInfo = ((ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    //网络类型：0：无 1：wifi 2：3G
    public static final int CON_3G = 2;
    public static final int CON_WIFI = 1;
    public static final int UN_CON = 0;

    /**
     * Any active network that is neither Wi-Fi nor mobile, and having no active network at all,
     * both give UN_CON. Every mobile connection is reported as CON_3G, whatever its generation.
     */
    public static int getNetType() {
        int net_type = UN_CON;
        if (mAppContext != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    net_type = CON_WIFI;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    net_type = CON_3G;
                }
            }
        }

        // Logs the result on every call, including the UN_CON case.
        DLog.i(TagID, "网络类型:%d", net_type);
        return net_type;
    }


    /**
     * 获取手机型号
     *
     * @return
     */
    public static String getModel() {
        String model = "";
        try {
            Class build_class = Build.class;
            Build build = new Build();
            // Reads Build.MODEL by reflection; any reflection failure prints the stack trace and
            // leaves the result "".
            model = (String) build_class.getField("MODEL").get(build);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * 获取设备的密度
     *
     * @param c
     * @return
     */
    public static float getDensity(Context c) {
        // Uses the passed context rather than mAppContext, so it works before
        // getInstance(Context). A null context gives 0.
        if (c != null) {
            DisplayMetrics metrics = c.getResources().getDisplayMetrics();
            return metrics.density;
        }
        return 0;
    }

    /**
     * 获取Imsi
     *
     * @return
     */
    public static String getIMSI() {
        String strRet = "";
        if (mAppContext != null) {
            TelephonyManager mTelephonyManager = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager == null) {
                strRet = "";
            } else {
                // getSubscriberId can return null, for example when there is no SIM card; that
                // case is normalized to "".
                strRet = mTelephonyManager.getSubscriberId();
                if (StringUtils.isEmpty(strRet)) {
                    strRet = "";
                }
            }
        }
        return strRet;
    }

    /**
     * 获取IMEI号
     *
     * @return
     */
    public static String getIMEI() {
        String strRet = "";
        // The UUID is random per call, so without a device ID two calls return different strings.
        UUID mUUID = UUID.randomUUID();
        if (mAppContext == null) {
            strRet = mUUID.toString();
        } else {
            TelephonyManager mTelephonyManager = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager == null) {
                return mUUID.toString();
            } else {
                String deviceId = mTelephonyManager.getDeviceId();
                if (!StringUtils.isEmpty(deviceId)) {
                    strRet = deviceId;
                } else {
                    strRet = mUUID.toString();
                }
            }
        }
        return strRet;
    }

    /**
     * 获取手机操作系统版本
     *
     * @return
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }


    /**
     * 获取WifiMac
     *
     * @return
     */
    public static String getMac() {
        String strRet = "";
        try {
            if (mAppContext == null) {
                strRet = "";
            } else {
                WifiManager mWifiManager = (WifiManager) mAppContext.getSystemService(Context.WIFI_SERVICE);
                // A null WifiManager or connection info leaves the result "".
                WifiInfo mWifiInfo = mWifiManager == null ? null : mWifiManager.getConnectionInfo();
                if (mWifiInfo != null) {
                    strRet = mWifiInfo.getMacAddress();
                    if (StringUtils.isEmpty(strRet)) {
                        strRet = "";
                    } else {
                        // Normalizes the address, so "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff".
                        // Any exception in this block is caught and ignored.
                        strRet = strRet.replaceAll(":", "");
                        strRet = strRet.toLowerCase(Locale.CHINA);
                    }
                }
            }
        } catch (Exception e) {

        }
        return strRet;
    }


    /**
     * 获取SSID
     * Wi-Fi接入点的名称
     *
     * @return
     */
    public static String getSSIDWithContext() {
        String strRet = "";
        if (mAppContext == null) {
            strRet = "";
        } else {
            WifiManager mWifiMgr = (WifiManager) mAppContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo mWifiInfo = mWifiMgr == null ? null : mWifiMgr.getConnectionInfo();
            if (mWifiInfo == null) {
                strRet = "";
            } else {
                // Returned as the platform gives it, without the colon and case changes applied to
                // the MAC and BSSID.
                strRet = mWifiInfo.getSSID();
                if (StringUtils.isEmpty(strRet)) {
                    strRet = "";
                }
            }
        }
        return strRet;
    }


    /**
     * 获取WifiSSID
     * 获取BSSID–无线路由器的Mac地址
     *
     * @return
     */
    public static String getSSIDWithMac() {
        String strRet = "";

        if (mAppContext == null) {
            strRet = "";
        } else {
            WifiManager mWifiMgr = (WifiManager) mAppContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo mWifiInfo = mWifiMgr == null ? null : mWifiMgr.getConnectionInfo();
            if (mWifiInfo == null) {
                strRet = "";
            } else {
                strRet = mWifiInfo.getBSSID();
                if (StringUtils.isEmpty(strRet)) {
                    strRet = "";
                } else {
                    // Normalized the same way as getMac, e.g. "00:1A:2B:3C:4D:5E" becomes
                    // "001a2b3c4d5e".
                    strRet = strRet.replaceAll(":", "");
                    strRet = strRet.toLowerCase(Locale.CHINA);
                }
            }
        }
        return strRet;
    }

    /**
     * 获取网络运营商
     * 通过Imsi判断是哪个运营商
     *
     * @return
     */
    public static String getPhoneType() {
        String strRet = "";

        if (mAppContext == null) {
            strRet = "";
        } else {
            TelephonyManager mTelephonyMgr = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = mTelephonyMgr.getSubscriberId();
            if (StringUtils.isEmpty(operator)) {
                strRet = "";
            } else {
                // Maps four fixed IMSI prefixes to three fixed operator names. An IMSI with any
                // other prefix, or an empty one, gives "".
                if (operator.startsWith("46000") || operator.startsWith("46002")) {
                    strRet = "中国移动";
                } else if (operator.startsWith("46001")) {
                    strRet = "中国联通";
                } else if (operator.startsWith("46003")) {
                    strRet = "中国电信";
                }
            }
        }
        return strRet;
    }

    /**
     * 获取分辨率
     *
     * @return
     */
    public static int[] getResolution() {
        // Holds {width, height} in pixels; it stays {0, 0} when there is no context.
        int[] resolution = new int[2];

        if (mAppContext != null) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(dm);
            resolution[0] = dm.widthPixels;
            resolution[1] = dm.heightPixels;
        }

        return resolution;
    }

    /**
     * 判断是否是pad
     *
     * @return
     */
    public static boolean isPad() {
        boolean isPad = false;
        if (mAppContext != null) {
            WindowManager wm1 = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm1.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            // Pixels divided by dots per inch give inches. Dividing an int by a float gives a
            // float, so nothing is truncated here. Example: 1080x1920 pixels at 400 dpi on both
            // axes gives 2.7 and 4.8 inches, a diagonal of sqrt(7.29 + 23.04) ≈ 5.5, so this is
            // not a pad.
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            double screenInches = Math.sqrt(x + y);// 屏幕尺寸
            // A diagonal of exactly 6.0 inches counts as a pad.
            if (screenInches >= 6.0) {
                isPad = true;
            }
        }
        return isPad;
    }

    /**
     * 获取PackName
     *
     * @return
     */
    public static String getPackName() {
        String strPackName = "";
        if (mAppContext == null) {
            strPackName = "";
        } else {
            try {
                // Looks up the app's own package; if the lookup fails, the stack trace is printed
                // and "" is returned.
                PackageInfo packageInfo = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0);
                strPackName = packageInfo.packageName;
            } catch (PackageManager.NameNotFoundException e) {

                e.printStackTrace();
            }
        }

        return strPackName;
    }

    /**
     * 获取Pack的VersionName
     *
     * @return
     */
    public static String getPackVersion() {
        String strVersion = "";
        if (mAppContext == null) {
            strVersion = "";
        } else {
            try {
                PackageInfo packageInfo = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0);
                // Uses the same lookup as getPackName; the version name stays "" if the lookup
                // fails.
                strVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {

                e.printStackTrace();
            }
        }

        return strVersion;
    }

    /**
     * 获取Pack的VersionCode
     *
     * @return
     */
    public static int getPackVersionCode() {
        int versionCode = 0;
        if (mAppContext == null) {
            versionCode = 0;
        } else {
            try {
                PackageInfo packageInfo = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0);
                // The version code stays 0 when there is no context or the lookup fails.
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return versionCode;
    }

    /**
     * Parses an APK file at the given path without installing it, and asks for its activities too.
     * Any exception is swallowed and gives null, including the NullPointerException thrown when
     * there is no context.
     */
    public static PackageInfo getOtherApkPackInfo(String strApkPathName) {
        PackageInfo packageInfo = null;
        try {
            PackageManager pm = mAppContext.getPackageManager();
            packageInfo = pm.getPackageArchiveInfo(strApkPathName, PackageManager.GET_ACTIVITIES);
        } catch (Exception ex) {

        }
        return packageInfo;
    }

    public static long getMemsSize() {
        if (mAppContext == null) {
            return 0;
        }
        ActivityManager am = (ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Total device memory in bytes, as ActivityManager.MemoryInfo reports it.
        return mi.totalMem;
    }

    public static long getMemsFree() {
        if (mAppContext == null) {
            return 0;
        }
        ActivityManager am = (ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Memory currently available to the system in bytes; it changes from call to call.
        return mi.availMem;
    }

}
