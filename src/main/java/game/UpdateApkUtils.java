/*
 * Checks whether a newer APK is available, then downloads and installs it. A listener for
 * EventPtSuccess stores the platform info map and starts the check. The check tests the network,
 * reads the server version and URL from the map and compares the version with the local one. With
 * no update it publishes EventCheckApkEnd; otherwise dialogs offer to install an
 * already-downloaded package or to download. The download runs on a background thread that checks
 * free space, sends progress and errors to a Handler that turns them into events or dialogs, waits
 * for the Downloader, deletes old resources and launches the installer.
 */
package game;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import game.download.Downloader;
import game.event.EventCheckApkEnd;
import game.event.EventDownLoadApkGro;
import game.event.EventPtSuccess;

import java.io.File;
import java.util.Map;

import manager.BaseEvent;
import manager.BaseFunction;
import manager.BaseListener;

import tools.DLog;
import tools.DeviceUtils;
import tools.DynamicCast;
import tools.ExceptionSystem;
import tools.FileUtils;
import tools.SystemCommon;
import tools.SystemDialog;
import tools.UrlUtils;

public class UpdateApkUtils extends BaseFunction {
    private static final String TAG = "UpdateApkUtils";
    private static final String DOWNLOAD_APK_NAME = "Legend.apk";
    private static UpdateApkUtils ourInstance = null;

    private UpdateApkUtils() {

    }

    public static UpdateApkUtils getInstance() {
        if (ourInstance == null) {
            ourInstance = new UpdateApkUtils();
        }
        return ourInstance;
    }

    private static Context s_AppContext = null;

    /**
     * Every call replaces the stored context, even for an existing instance. The installer intents
     * and the delete paths use this context, so this overload must run before any download.
     */
    public static UpdateApkUtils getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new UpdateApkUtils();
            DLog.i("UpdateApkUtils", "UpdateApkUtils Init End");
        }
        UpdateApkUtils.s_AppContext = context;
        return ourInstance;
    }

    @Override
    public void initEvent() {
        // This listener starts the whole check, so nothing happens until an EventPtSuccess is
        // published after registration.
        registerEvent(EventPtSuccess.TagID, new
                CallPlatformSuccessListener());
    }

    private Map<String, String> versionInfoMap = null;

    class CallPlatformSuccessListener extends BaseListener {
        @Override
        public String getTagID() {
            return "CallPlatformSuccessListener";
        }

        @Override
        public void doEvent(BaseEvent baseEvent) {
            EventPtSuccess event =
                    DynamicCast.DynamicCastClass(baseEvent, EventPtSuccess.class);

            if (event != null)
                UpdateApkUtils.this.versionInfoMap = event.platInfoMap;
            UpdateApkUtils.this.checkUpdateApkStart();
        }
    }

    /**
     * Both stay empty until initParams copies a non-empty value; an empty string in either one
     * means no update is offered.
     */
    String mServerApkVersion = "";
    String mServerApkUrl = "";

    /**
     * A missing key or an empty value leaves the previous field value in place. A null map only
     * logs an error and leaves both fields as they were.
     */
    void initParams() {
        if (versionInfoMap == null) {
            DLog.e("UpdateApkUtils", "APK更新参数初始化错误");
            return;
        }
        if (versionInfoMap.containsKey("apkversion_name") &&
                versionInfoMap.get("apkversion_name").length() > 0) {
            mServerApkVersion = versionInfoMap.get("apkversion_name");
        }
        if (versionInfoMap.containsKey("apkversion_url") &&
                versionInfoMap.get("apkversion_url").length() > 0) {
            mServerApkUrl = versionInfoMap.get("apkversion_url");
        }
    }

    /**
     * Any exception from the check goes to ExceptionSystem instead of back into event dispatch.
     */
    private void checkUpdateApkStart() {
        try {
            if (CheckNetInfo()) {
                CheckApkVersionInfo();
            }
        } catch (Exception e) {
            ExceptionSystem.processException(e);
        }
    }

    /**
     * When offline, returns false and shows a dialog: retry runs checkUpdateApkStart again, and
     * cancel exits the app.
     */
    private boolean CheckNetInfo() {
        DLog.i("UpdateApkUtils", "检查网络状态");
        if (!DeviceUtils.isOpenNetwork()) {
            SystemDialog.getInstance().showDialog("当前网络不可用，请连接网络后重试",
                    "温馨提示", "重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkUpdateApkStart();
                        }
                    }, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SystemCommon.exit();
                        }
                    });
            return false;
        }
        return true;
    }

    /**
     * Starts the download thread and returns true at once, without waiting for the download.
     */
    boolean downLoadApk() {
        DownLoadApkthread.start();
        return true;
    }

    /**
     * Looks for a package already downloaded under the SD path. If it has the same package name
     * and checkVersionString(downloaded, server) is false, meaning it is not behind the server
     * version, the dialog offers install or re-download. Otherwise, or if no package info is
     * found, it offers download or exit. Returns true in every case.
     */
    boolean checkHaveDownLoadApk() {
        final String filename = GetDownApkName();
        final String path = FileUtils.getInstance().getSDPath() + "/Legend/" + filename;
        final String serverVersion = mServerApkVersion;
        PackageInfo downloadApkInfo = DeviceUtils.getOtherApkPackInfo(path);
        if (downloadApkInfo != null) {
            if (downloadApkInfo.packageName.equals(GameParamUtils.getPackName())
                    && !SystemCommon.checkVersionString(downloadApkInfo.versionName, serverVersion)) {
                SystemDialog.getInstance().showDialog("最新安装文件已经下载\n版本号:" + serverVersion,
                        "安装提示", "安装", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(new File(path)),
                                        "application/vnd.android.package-archive");
                                s_AppContext.startActivity(intent);
                            }
                        }, "重新下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downLoadApk();
                            }
                        });
            } else {
                SystemDialog.getInstance().showDialog("当前游戏检测到新的版本\n最新版本号:" + serverVersion,
                        "更新提示", "更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                downLoadApk();
                            }
                        }, "暂不更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                SystemCommon.exit();
                            }
                        });
            }
        } else {
            SystemDialog.getInstance().showDialog("当前游戏检测到新的版本\n最新版本号:" + serverVersion,
                    "更新提示", "更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            downLoadApk();
                        }
                    }, "暂不更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SystemCommon.exit();
                        }
                    });
        }
        return true;
    }


    /**
     * An update is needed only when both server values are non-empty and checkVersionString(local,
     * server) returns true, which this class treats as the local version being behind.
     */
    private void CheckApkVersionInfo() {
        DLog.i("UpdateApkUtils", "开始检查APK版本");
        initParams();
        boolean isUpdate = false;
        if (mServerApkVersion.length() > 0
                && mServerApkUrl.length() > 0) {
            String strLocalApkVersion = GameParamUtils.getVersionName();
            if (SystemCommon.checkVersionString(strLocalApkVersion, mServerApkVersion)) {
                DLog.i("UpdateApkUtils", "APK包需要更新");
                isUpdate = true;
            }
        }
        DLog.i("UpdateApkUtils", "结束检查APK版本");
        checkApkEnd(isUpdate);
    }

    /**
     * Only the no-update path publishes EventCheckApkEnd, passing on the same map. The update path
     * goes to the dialogs instead.
     */
    void checkApkEnd(boolean isUpdate) {

        if (isUpdate) {
            checkHaveDownLoadApk();
        } else {
            EventCheckApkEnd eventCheckApkEnd = new EventCheckApkEnd();
            eventCheckApkEnd.platInfoMap = this.versionInfoMap;
            this.onTouchEvent(eventCheckApkEnd);
        }
    }

    /**
     * DOWNLOAD_BEGIN and DOWNLOAD_SPACE carry a size in bytes as a Long in msg.obj. DOWNLOAD_INGEX
     * carries its sizes in a Bundle under Downloader's keys. DOWNLOAD_ING is ignored.
     */
    public static final int DOWNLOAD_ING = 0x00;
    public static final int DOWNLOAD_INGEX = 0x01;
    public static final int DOWNLOAD_SPACE = 0x02;
    public static final int DOWNLOAD_NET = 0x03;
    public static final int DOWNLOAD_BEGIN = 0x04;

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that builds this
     * instance. Messages sent from the download thread are handled on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case DOWNLOAD_BEGIN: {
                        EventDownLoadApkGro eventBegin = new EventDownLoadApkGro();
                        // update() boxes the size into msg.obj as a Long, and this cast unboxes
                        // it.
                        long apkSize = (long) msg.obj;
                        eventBegin.apkMaxSize = apkSize;
                        eventBegin.apkDownLoadSize = 0;
                        eventBegin.isBegin = true;
                        onTouchEvent(eventBegin);
                    }
                    break;
                    case DOWNLOAD_ING:
                        break;
                    case DOWNLOAD_INGEX:
                        Bundle bundle = msg.getData();
                        long apkSize = bundle.getLong(Downloader.FILESIZE);
                        long apkDownLoadSize = bundle.getLong(Downloader.COMPLETESIZE);
                        EventDownLoadApkGro event = new EventDownLoadApkGro();
                        event.apkMaxSize = apkSize;
                        event.apkDownLoadSize = apkDownLoadSize;
                        onTouchEvent(event);
                        break;
                    case DOWNLOAD_SPACE:
                        // Rounds bytes up to whole megabytes: 52428801 bytes is slightly over 50
                        // MB, so ceil reports 51.
                        String tipmsg = "下载文件大小为" +
                                (long) Math.ceil(((long) msg.obj) / 1024.0 / 1024.0)
                                + "M,当前sd卡空间不足，请清空部分数据后再更新；或以其他方式更新";
                        SystemDialog.getInstance().showDialog(tipmsg);
                        break;
                    case DOWNLOAD_NET:
                        String tipmsgEx = "当前网络异常，请检查网络;或者在官网直接下载apk包";
                        SystemDialog.getInstance().showDialog(tipmsgEx);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Built from the package name and the local version code, so package "pkg" with code 12 gives
     * "pkg_12.apk". The download, install and already-downloaded checks all use this name, so they
     * find the same file.
     */
    public String GetDownApkName() {
        String packName = GameParamUtils.getPackName();
        int versionCode = GameParamUtils.getVersionCode();
        return packName + "_" + versionCode + ".apk";
    }

    public class DownLoadApkManager {
        public DownLoadApkManager() {
        }

        /**
         * Runs on the download thread. If the remote size exceeds free storage, it sends
         * DOWNLOAD_SPACE and stops. Otherwise it sends DOWNLOAD_BEGIN and downloads on this same
         * thread.
         */
        public void update() {
            long apk_size = UrlUtils.getUrlSize(mServerApkUrl);
            long sdSpace = FileUtils.getAvailableStore();
            if (apk_size > sdSpace) {

                Message message = Message.obtain();

                message.what = DOWNLOAD_SPACE;
                message.obj = apk_size;

                handler.sendMessage(message);
            } else {
                Message message = Message.obtain();

                message.what = DOWNLOAD_BEGIN;
                message.obj = apk_size;

                handler.sendMessage(message);

                downloadApk();
            }
        }

        /**
         * Creates the target folder if needed, starts the Downloader and blocks this thread until
         * it reports finished. It then deletes old resources before launching the installer.
         */
        private void downloadApk() {
            final String url = mServerApkUrl;
            final String filename = GetDownApkName();
            final String path =
                    FileUtils.getInstance().getSDPath() + "/Legend/";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            DLog.i("UpdateApkUtils", "开始下载APK，文件名称:" + filename + " 路径:" + path);
            Downloader downloader = new Downloader(url,
                    file.getAbsolutePath() + "/" + filename, 4, s_AppContext, handler,
                    mServerApkVersion);
            downloader.download();
            // Polls once per second. An interrupt during the sleep is only printed, and polling
            // continues.
            while (!downloader.isFinish()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //下载完成即安装
            delOldVersionRes();
            install();
        }

        /**
         * Rebuilds the same path as downloadApk and opens it with an ACTION_VIEW intent using the
         * APK MIME type, which hands the file to the system installer.
         */
        private void install() {
            DLog.i("UpdateApkUtils", "开始安装新包");
            final String filename = GetDownApkName();
            final String path =
                    FileUtils.getInstance().getSDPath() + "/Legend/" + filename;
            File file = new File(path);

            if (file != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");
                s_AppContext.startActivity(intent);
            }
        }

        /**
         * Deletes the saved native libraries. Each delete method then sleeps 500 ms on the calling
         * thread.
         */
        public void delLib() {
            DLog.i("UpdateApkUtils", "删除so库");
            //删除so库
            String sofilepath = GameParamUtils.getAllLibsSaveSoPath();
            File so = new File(sofilepath);
            FileUtils.delFile(so);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Both this file and the one delText removes sit in the app's internal files directory,
         * not on the SD path.
         */
        public void delChunk() {
            DLog.i("UpdateApkUtils", "删除补丁文件");
            //删除chunk_001
            String chunkPath = s_AppContext.getFilesDir().getAbsoluteFile() +
                    "/chunk_001";
            FileUtils.delFile(new File(chunkPath));
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void delText() {
            DLog.i("UpdateApkUtils", "删除文本文件");
            //删除version.txt
            String textPath = s_AppContext.getFilesDir().getAbsoluteFile() +
                    "/version.txt";
            FileUtils.delFile(new File(textPath));
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs the three deletions in order, adding about 1.5 s of sleep before the install
         * starts.
         */
        private void delOldVersionRes() {
            delLib();
            delChunk();
            delText();
        }

    }

    /**
     * Created together with the instance and started only by downLoadApk.
     */
    private Thread DownLoadApkthread = new Thread(new Runnable() {
        @Override
        public void run() {
            DownLoadApkManager downloadMgr = new DownLoadApkManager();
            if (downloadMgr != null) {
                downloadMgr.update();
            }
        }
    });
}
