/*
 * Decides, after a check-end event, whether a native library zip must be downloaded, then
 * downloads it, unpacks it, records its version and signals that the game can start. The event
 * listener stores the server parameter map and calls checkSoStart. That method compares the server
 * values with the saved preferences and the running app version, and checkSoEnd then either starts
 * the worker thread or fires the start-game event at once. The worker reports size, progress and
 * completion through the handler, whose finish case reaches the same start-game event.
 * getInstance(Context) must have set the context before a download runs, because downloadSo reads
 * it.
 */
package game;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import game.download.Downloader;
import game.event.EventCheckApkEnd;
import game.event.EventDownLoadApkGro;
import game.event.EventStartGameActivity;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipException;

import manager.BaseEvent;
import manager.BaseFunction;
import manager.BaseListener;

import tools.DLog;
import tools.DynamicCast;
import tools.FileUtils;
import tools.SystemCommon;
import tools.SystemDialog;
import tools.UrlUtils;

public class UpdateSoUtils extends BaseFunction {
    private static final String TAG = "UpdateApkUtils";	
	private static UpdateSoUtils instance;
	/**
	 * Null until getInstance(Context) runs, and overwritten on every such call; downloadSo
	 * dereferences it on the worker thread.
	 */
	private  static Context s_AppContext=null;    	
	/**
	 * Message codes shared by the worker and the handler. Progress travels in a Bundle; the space
	 * and begin codes carry the size as a Long in msg.obj.
	 */
	public static  final int DOWNLOAD_ING   = 0x00;
	public static  final  int DOWNLOAD_INGEX =  0x01;
	public static  final  int DOWNLOAD_SPACE  =  0x02;
	public static  final int DOWNLOAD_NET = 0x03;
	public static  final int DOWNLOAD_BEGIN = 0x04;
	public static  final int DOWNLOAD_FINISH  = 0x05;
	
	/**
	 * initParams overwrites these only with non-empty map values, so a missing or empty key leaves
	 * the earlier value (initially empty).
	 */
	String mServerLibVersion ="";
	String mServerLibApkVersion = "";	
	String mServerLibUrl= "";

	private Map<String,String> versionInfoMap = null;

	/**
	 * Lazy and unsynchronized, and unlike the overload it leaves the context unchanged.
	 */
	public static  UpdateSoUtils getInstance()
    {
    	if(instance ==null)
    	{
    		instance=new UpdateSoUtils();    		
    	}
    	
    	return instance;
    }
	
	public static  UpdateSoUtils getInstance(Context context)
    {
		if (instance == null)
        {
			instance = new UpdateSoUtils();
			DLog.i(TAG,"UpdateSoUtils Init End");
        }
    	s_AppContext=context;
    	return instance;
    }

	@Override
	public void initEvent()
	{
		this.registerEvent(EventCheckApkEnd.TagID, new CallCheckApkEndListener());
	}
	class CallCheckApkEndListener extends BaseListener
	{
		@Override
		public String getTagID() {
			return "CallCheckApkEndListener";
		}

		@Override
		public void doEvent(BaseEvent baseEvent) {
			EventCheckApkEnd event = DynamicCast.DynamicCastClass(baseEvent,EventCheckApkEnd.class);
			if(event!= null)
			{
				// If the cast yields null, the previous map is kept; checkSoStart runs either way,
				// so the start-game path is still reached.
				versionInfoMap = event.platInfoMap;
			}
			checkSoStart();
		}
	}


	private UpdateSoUtils ()
	{
	}
	
    /**
	 * 初始参数
	 */
	void initParams() {	
		// With no map the fields keep their values, and while they are empty checkSoStart finds no
		// update.
		if(versionInfoMap == null)
		{
			DLog.e(TAG,"APK更新参数初始化错误");
			return;
		}
		
		if (versionInfoMap.containsKey("libversion_name") && versionInfoMap.get("libversion_name").length() > 0) {
			mServerLibVersion = versionInfoMap.get("libversion_name");
	    }
	    if (versionInfoMap.containsKey("libversion_url") && versionInfoMap.get("libversion_url").length() > 0) {	
	    	mServerLibUrl = versionInfoMap.get("libversion_url");	    	
	    }
	    	
	    if (versionInfoMap.containsKey("lib_apk_version_name") && versionInfoMap.get("lib_apk_version_name").length() > 0) {	    	
	    	mServerLibApkVersion = versionInfoMap.get("lib_apk_version_name");	    	
	      } 		
		
	}
	  
	/**
	 * 开始检查SO文件更新
	 */
	void checkSoStart() 
	{   
		DLog.i(TAG,"开始检查SO文件更新");	    
		boolean isUpdate = false;	
	    initParams();
	    // These keys are written only by saveLibInfo after a successful unzip.
	    String localSaveApkVersion = FileUtils.getInstance().getStringSharedPreferences("lib_apk_version_name");	    
	    String localSaveLibVersion = FileUtils.getInstance().getStringSharedPreferences("libversion_name");	    
	    String localApkVersion = GameParamUtils.getVersionName();
	    	   
	     // Updates are considered only when all three server values are non-empty and the server's
	     // APK version equals the running one. For example, server "1.2" against running "1.3"
	     // leaves isUpdate false and goes straight to SoEnd.
	     if(mServerLibApkVersion !=null  && mServerLibApkVersion.length()>0 && mServerLibVersion != null && mServerLibVersion.length()>0 && localApkVersion.equals(mServerLibApkVersion) && mServerLibUrl.length()>0)
	     {
	    	          
	    	 // A null stored APK version means no unpack has been recorded yet.
	    	 if(localSaveApkVersion== null)//判断是否第一次安装
		     {
				 isUpdate = true ;
		     }   else   if(!mServerLibApkVersion.equals(localSaveApkVersion))//本地保存的安装包版本和远程不一致
	    	 {  
		    	 isUpdate = true;
	    	 }   else   //比较本地与服务器的so版本
	    	 {
	    		    isUpdate =SystemCommon.checkVersionString(localSaveLibVersion, mServerLibVersion); 
	    	 }	        		        
	      }
	    
	     DLog.i(TAG,"结束检查SO文件更新");	    
	     checkSoEnd(isUpdate);
	    
	}
	
	/**
	 * 启动下载so线程
	 */
	void checkDownLoadSo() 
	{
		// The Thread object is created once per instance, so it can be started only once;
		// Thread.start on a started thread throws IllegalThreadStateException.
		DownLoadSothread.start();
	}	

	/**
	 * 检测结束，按需下载更新
	 */
	void checkSoEnd(boolean isUpdate) 
	{		
		if(isUpdate)
		{
			checkDownLoadSo();
		}	else 
		{		
			SoEnd();
		}
		
	}
	
	
	/**
	 * 检测下载so结束
	 */
	void  SoEnd()
	{	       
		 EventStartGameActivity event = new EventStartGameActivity();
		 this.onTouchEvent(event);	 
	}	


	/**
	 * Keeps the size query, the polling wait and the unzip off the caller's thread.
	 */
	private Thread DownLoadSothread = new Thread(new Runnable() {
	@Override
	public void run() { 
		
		DownLoadSoManager  downloadMgr = new DownLoadSoManager();
		if(downloadMgr!= null)
		{
			downloadMgr.update();
		}
   }	
	});
	/**
	 * Example: pack name "p", version "1.0" and server lib version "3" give "p_1.0_3.zip".
	 */
	public String GetDownSoName() {
		String packName =GameParamUtils.getPackName();
		String versionName = GameParamUtils.getVersionName();
		       
		return packName + "_"+versionName+"_" + mServerLibVersion+".zip";		
	}
	public class DownLoadSoManager
	{
		public  void update()
		{
			long apk_size = UrlUtils.getUrlSize(mServerLibUrl);			
			long sdSpace= FileUtils.getAvailableStore();
			
			// On this branch only DOWNLOAD_SPACE is sent and no finish message follows, so SoEnd
			// is not reached.
			if (apk_size > sdSpace)
			{
				Message msg = Message.obtain();
				msg.what =DOWNLOAD_SPACE;	
				msg.obj = apk_size;
				handler.sendMessage(msg);
			} else {
				Message msg1 =Message.obtain();
				msg1.what = DOWNLOAD_BEGIN;		
				msg1.obj = apk_size;
				handler.sendMessage(msg1);
				downloadSo();
			}		
		}
		
		private void downloadSo() {
			String url =  mServerLibUrl;
			String filename = GetDownSoName();// 文件名
			// Deletes the whole libraries directory before the new download.
			delOldVersionRes();
			String path = s_AppContext.getFilesDir().getAbsolutePath();
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			DLog.i(TAG,"开始下载so，文件名称:" + filename + " 下载路径:" + path);
														
			String downloadPath =file.getAbsolutePath()+"/"+filename;
			Downloader downloader = new Downloader(url, downloadPath, 4, s_AppContext, handler,mServerLibVersion);
			downloader.download();// 开始执行下载
			// Polls once a second until the downloader reports finished; an interrupt is only
			// logged and the loop continues.
			while (!downloader.isFinish()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			File downfile = new File(downloadPath);
			
			String libsavePath = GameParamUtils.getLibSaveSoPath();
			File libsaveFile =new File(libsavePath);	
			if(!libsaveFile.exists())
			{
				libsaveFile.mkdirs();
			}
			
			// On a zip or IO failure the unpacked libraries are deleted and saveLibInfo is
			// skipped, so the stored versions do not advance.
			try {
				FileUtils.upZipFile(downfile, libsavePath + File.separator);
				DLog.i(TAG,"解压soZiP，文件:" + downloadPath +" 解压路径:" + libsavePath );
				saveLibInfo();
			} catch (ZipException e) {
				e.printStackTrace();
				delLib();
			} catch (IOException e) {
				e.printStackTrace();
				delLib();
			}	
			// The zip is removed and the finish message sent whether the unzip succeeded or not.
			FileUtils.delFile(downfile);
			Message msg1 = Message.obtain();
			msg1.what = DOWNLOAD_FINISH;
			handler.sendMessage(msg1);
					
		}
		
		public void delLib()
		{
        	DLog.i(TAG,"删除so库");
            // Removes the directory for all libraries, not one version, then pauses for half a
            // second.
            String sofilepath = GameParamUtils.getAllLibsSaveSoPath();
        	File so = new File(sofilepath);	
			FileUtils.delFile(so);
						
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		public void saveLibInfo()
		{	
		   FileUtils.getInstance().setStringSharedPreferences("lib_apk_version_name", mServerLibApkVersion);	   
	       FileUtils.getInstance().setStringSharedPreferences("libversion_name", mServerLibVersion);	  		    
		}
		
		private  void  delOldVersionRes()
		{			
			this.delLib();		
		}
			
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the instance, so
	 * the first getInstance call must come from a thread that has one, such as the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {  
				case DOWNLOAD_INGEX:
					
					Bundle data = msg.getData();
					long apkSize = data.getLong(Downloader.FILESIZE);
					long apkDownLoadSize = data.getLong(Downloader.COMPLETESIZE);
					EventDownLoadApkGro event = new EventDownLoadApkGro();					
					event.apkMaxSize=apkSize;
					event.apkDownLoadSize=apkDownLoadSize;
					UpdateSoUtils.this.onTouchEvent(event);	
					break;
					
				case DOWNLOAD_SPACE:
					long apk_size = (Long)msg.obj;
					// Converts bytes to megabytes and rounds up: 5,500,000 bytes / 1024 / 1024 ≈
					// 5.25, so the dialog shows 6M.
					String tipmsg = "下载文件大小为"+(long)Math.ceil(((double)apk_size/1024/1024))+"M,当前sd卡空间不足，请清空部分数据后再更新；或以其他方式更新"; 	 
					SystemDialog.getInstance().showDialog(tipmsg);	
					break;
				case DOWNLOAD_NET:
					String tipmsgEx = "当前网络异常，请检查网络;或者在官网直接下载apk包";
					SystemDialog.getInstance().showDialog(tipmsgEx);
					break;
				case DOWNLOAD_BEGIN:					
					EventDownLoadApkGro eventBegin = new EventDownLoadApkGro();		
					long apkSizeIn = (Long)msg.obj;
					eventBegin.apkMaxSize=apkSizeIn;
					eventBegin.apkDownLoadSize =0;
					// Marks the first progress event, with zero downloaded bytes.
					eventBegin.isBegin =true;										
					UpdateSoUtils.this.onTouchEvent(eventBegin);				
					break;
				// The only path by which a finished download leads back to SoEnd.
				case DOWNLOAD_FINISH:	
					SoEnd();
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};


}
