/*
 * Fetches platform configuration and a server list over HTTP for one channel id, turns them into
 * string maps and hands the results on as events through onTouchEvent. start reads the server-list
 * URL and, once the network check passes, calls getPlatformInfo. That response is parsed by
 * parseVersionInfo into platformMap and announced as an EventPtSuccess. platformMap and
 * mServerInfoURL are shared state: parsing may replace mServerInfoURL, so a getServerInfo call
 * made after a parse uses the replaced URL. returnPt sends platformMap only once the SDK is
 * initialized; otherwise the listener registered in initEvent sends it later.
 */
package game;

import android.content.Context;
import android.content.DialogInterface;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import game.event.EventCallJniToC;
import game.event.EventPtSuccess;
import game.event.EventSdkInitSuccess;

import java.util.HashMap;

import manager.BaseEvent;
import manager.BaseFunction;
import manager.BaseListener;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.DLog;
import tools.DeviceUtils;
import tools.DynamicCast;
import tools.SystemCommon;
import tools.SystemDialog;
import tools.WebHttp;

/**
 * 平台信息
 */
public class PlatformInfoUtils extends BaseFunction {
	/**日志标签*/
	private static final String TAG = "PlatformInfoUtils";
	/**单例*/
	private static PlatformInfoUtils ourInstance;
	/**context对象*/
	private static Context s_AppContext = null;
	/**
	 * Never changed here; copied into platformMap under "exitcallback" by each successful
	 * parseVersionInfo.
	 */
	private String isExitCallBack = "true";
	/**
	 * Accumulates across parses and is never cleared, so a key set by an earlier response stays
	 * until a later one overwrites it. This same map object is returned by getPlatformMap and
	 * assigned into events.
	 */
	private HashMap<String, String> platformMap = new HashMap<String, String>();
	boolean isGetPtFlag = false;
	private HashMap<String, String> serverInfoMap = new HashMap<String, String>();
	boolean isGetServerFlag = false;
	/**
	 * Set by returnPt so that a later successful SDK init can repeat the delivery.
	 */
	boolean isCallPtFlag = false;
	private JSONObject serverInfoJson;
	private JSONObject platformJson;
	/**
	 * Read from resources in start and possibly replaced by parseDetailPlatformInfo; null until
	 * start runs, which getServerInfo checks.
	 */
	private String mServerInfoURL;
	/**
	 * 返回单例
	 *
	 * @return 工具类
	 */
	
	public static PlatformInfoUtils getInstance() {
		// This overload does not set s_AppContext, so start and the URL lookups need
		// getInstance(Context) to have been called first.
		if(ourInstance == null) {
			ourInstance = new PlatformInfoUtils();
		} 
		return ourInstance;
	}
	
	public static PlatformInfoUtils getInstance(Context appContext) {
		if(ourInstance == null) {
			ourInstance = new PlatformInfoUtils(appContext);
			DLog.i(TAG, "PlatformInfoUtils Init End");
		} 
		// Runs on every call, so the context passed in replaces the application context the
		// constructor stored.
		s_AppContext = appContext;
		return ourInstance;
	}

	private PlatformInfoUtils() {
		
	}

	private PlatformInfoUtils(Context context) {
		s_AppContext = context.getApplicationContext();
	}
	
	
	public HashMap<String, String> getPlatformMap() {
		return platformMap;
	}
	
	public HashMap<String, String> getServerInfoMap() {
		return serverInfoMap;
	}
	
	
	public void start()
	{
		// Resolved by resource name at runtime; read again whenever Retry reruns start.
		mServerInfoURL = SystemCommon.getString(s_AppContext.getResources().getIdentifier(
				"Check_ServerURL", "string", s_AppContext.getPackageName()));
		
		// When offline, Retry checks the network again before getPlatformInfo, and Cancel exits
		// the app.
		if(CheckNetInfo()){
			getPlatformInfo();
		}
	}
	
	private boolean CheckNetInfo(){
		
		DLog.i(TAG, "检查网络状态");
		
		boolean result = true;
		if(!DeviceUtils.isOpenNetwork()){ //未连接网络
			SystemDialog.getInstance().showDialog("当前网络不可用，请连接网络后重试", "温馨提示", "重试", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					start();
				}
			}, "取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SystemCommon.exit();
				}
			});
			// false keeps start from sending the request; the dialog buttons decide what happens
			// next.
			result = false;
		}
		return result;
	}
	
	public void returnPt()
	{
		// The flag is set before the checks so that, if the SDK is not yet initialized or
		// platformMap is still empty, CallSDKInitListener calls returnPt again on
		// EventSdkInitSuccess.
		isCallPtFlag = true;
		if(platformMap != null && platformMap.size() > 0 && SDKUtils.isSdkInit()) {
			DLog.i(TAG, "return c++ pt");
			EventCallJniToC event = new EventCallJniToC();
			event.Code = GameParamUtils.PT_CODE;
			event.CodeParams = platformMap;
			onTouchEvent(event);
		}
	}
	
	
	/**
	 * Sends the same request as getPlatformInfo, but problems are only logged and the app keeps
	 * running; on success the refreshed platformMap is posted with code CHECK_UPDATE.
	 */
	public void getCheckUpdate() {
		
		DLog.i(TAG, "开始检查补丁信息");
		
		String strPtUrl = SystemCommon.getString(s_AppContext.getResources().getIdentifier(
				"Check_PlatformURL", "string", s_AppContext.getPackageName()));
		
		String strSpid = GameParamUtils.getSPID();
		
		if(strPtUrl.length() <= 0 || strSpid.length() <= 0) {
			DLog.e(TAG, "平台信息地址错误，请联系GM");
			return;
		}
		
		RequestParams params = new RequestParams();
	    params.put("spid", strSpid);
		
	    WebHttp.get(strPtUrl, params, new TextHttpResponseHandler() {

			@Override
			public void onFailure(String responseData, Throwable error) {
				
			}

			@Override
			public void onSuccess(int Code, Header[] headers, String responseData) {
				// The catch also covers onCheckUpdateSuccess, so an exception raised while the
				// event is handled is logged as bad platform data too.
				try {
					JSONObject json = new JSONObject(responseData);
					onCheckUpdateSuccess(json);
				} catch (Exception e) {
					DLog.e(TAG, "平台数据错误，请联系GM");
					return;
				}

			}
		});
	}
	
	
	private void onCheckUpdateSuccess(JSONObject json) {
		DLog.i(TAG, "补丁信息获取成功");
		boolean isSuccess = parseVersionInfo(json);
		if (isSuccess) {
			EventCallJniToC event = new EventCallJniToC();
			event.Code = GameParamUtils.CHECK_UPDATE;
			event.CodeParams = platformMap;
			onTouchEvent(event);
		}
	}
	
	/**
	 * The request is keyed by the channel id from GameParamUtils.getSPID. An empty URL or id, an
	 * HTTP failure or an unreadable response each ends in an error dialog.
	 */
	public void getPlatformInfo() {
		
		DLog.i(TAG, "开始获取平台信息");
		
		String strPtUrl = SystemCommon.getString(s_AppContext.getResources().getIdentifier(
				"Check_PlatformURL", "string", s_AppContext.getPackageName()));
		
		String strSpid = GameParamUtils.getSPID();
		
		if(strPtUrl.length() <= 0 || strSpid.length() <= 0) {
			SystemDialog.getInstance().showErrorDialog("平台信息地址错误，请联系GM", mErrorDialogCallBack);
			return;
		}
		
		RequestParams params = new RequestParams();
	    params.put("spid", strSpid);
		
	    WebHttp.get(strPtUrl, params, new TextHttpResponseHandler() {

			@Override
			public void onFailure(String responseData, Throwable error) {
				onPtFailure();
			}

			@Override
			public void onSuccess(int Code, Header[] headers, String responseData) {
				// Any exception from onPtSuccess, including its event handling, also lands here
				// and shows the data-error dialog.
				try {
					JSONObject json = new JSONObject(responseData);
					onPtSuccess(json);
				} catch (Exception e) {
					SystemDialog.getInstance().showErrorDialog("平台数据错误，请联系GM", mErrorDialogCallBack);
					return;
				}

			}
		});
	}

	
	private void onPtSuccess(JSONObject json) {
		DLog.i(TAG, "平台信息获取成功");
		// parseVersionInfo returns false when status is not 1 or the conf fields are missing, and
		// that case gets the same dialog as unreadable JSON.
		boolean isSuccess = parseVersionInfo(json);
		if (isSuccess) {
			EventPtSuccess event = new EventPtSuccess();
			event.platInfoMap = platformMap;
			onTouchEvent(event);
		} else {
			SystemDialog.getInstance().showErrorDialog("平台数据错误，请联系GM", mErrorDialogCallBack);
		}
	}
	
	private void onPtFailure(){
		DLog.i(TAG, "平台信息获取失败");
		SystemDialog.getInstance().showErrorDialog("获取平台信息失败，请检查网络或联系GM", mErrorDialogCallBack);
	}
	
	
	/**
	 * Targets mServerInfoURL, so the host depends on whether a parsed platform response matched
	 * the local version name. Failures here do not exit the app; they are posted as NETERROR or
	 * ERROR events.
	 */
	public void getServerInfo() {
		
		DLog.i(TAG, "开始获取服务器列表");
		
		String strSpid = GameParamUtils.getSPID();
		
		// mServerInfoURL is null when start has not run.
		if(mServerInfoURL == null ||mServerInfoURL.length() <= 0 || strSpid.length() <= 0) {
			SystemDialog.getInstance().showErrorDialog("服务器地址错误，请联系GM", mErrorDialogCallBack);
			return;
		}
		
		RequestParams params = new RequestParams();
	    params.put("spid", strSpid);
		
	    WebHttp.get(mServerInfoURL, params, new TextHttpResponseHandler() {

			@Override
			public void onFailure(String responseData, Throwable error) {
				
				onServerFailure(GameParamUtils.CHECK_NET_CODE);

			}

			@Override
			public void onSuccess(int Code, Header[] headers, String responseData) {
				try {
					JSONObject json = new JSONObject(responseData);
					onServerSuccess(json);
				} catch (Exception e) {
					onServerDataError("服务器列表解析数据错误，请联系GM");
					return;
				}
			}
		});
	}
	
	
	private void onServerSuccess(JSONObject json) {
		DLog.i(TAG, "获取服务器信息成功");
		try {
			// getInt also accepts a numeric string, so "status":"1" passes. The data value is
			// forwarded as its string form without being parsed.
			if (!json.isNull("status") && json.getInt("status") == 1 && !json.isNull("data")) {
				String server = json.getString("data");
				HashMap<String, String> serverlist = new HashMap<String, String>();
				// The only key in the map; the receiver gets the raw list text.
				serverlist.put("server_list_data", server);
				EventCallJniToC event = new EventCallJniToC();
				event.Code = GameParamUtils.SERVER_CODE;
				event.CodeParams = serverlist;
				DLog.i(TAG, "服务器信息解析成功");
				onTouchEvent(event);
			} else {
				onServerDataError("服务器信息解析格式错误，请联系GM");
			}
		} catch (JSONException e) {
			onServerDataError("服务器信息解析格式错误，请联系GM");
		}
	}
	
	/**
	 * A server list that cannot be read goes to native code as Code 0 {"6"}, and the player sees the tip.
	 */
	private void onServerDataError(String tips) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("6", "解析json对象失败");
		EventCallJniToC event = new EventCallJniToC();
		event.Code = GameParamUtils.ERROR;
		event.CodeParams = map;
		onTouchEvent(event);
		DLog.eTips(TAG, tips);
	}
	
	private void onServerFailure(int Code){
		DLog.i(TAG, "获取服务器信息失败");
		HashMap<String, String> map = new HashMap<String, String>();
		// A fixed entry whatever caused the failure, posted with NETERROR, while parse problems go
		// through onServerDataError with ERROR.
		map.put("5", "连接网络失败");
		EventCallJniToC event = new EventCallJniToC();
		event.Code = GameParamUtils.NETERROR;
		event.CodeParams = map;
		onTouchEvent(event);
		DLog.eTips(TAG, "网络连接失败，请检查网络或联系GM");
	}
	
	
	/**
	 * Requires status 1 and data.conf.android_info, which holds a JSON object encoded as a string
	 * and is parsed a second time. The channel block conf.<spid>.android_channel_info is parsed
	 * after it, so its keys overwrite the base ones: if android_info sets apkversion_url to A and
	 * the channel block sets B, platformMap keeps B. Any JSONException returns false, but entries
	 * already put stay in platformMap.
	 */
	public boolean parseVersionInfo(JSONObject json) {
		
		boolean result = false;
		try {
			
			if(!json.isNull("status") && 
			   json.getInt("status") == 1 && 
			   !json.isNull("data") && 
			   !json.getJSONObject("data").isNull("conf") &&
			   !json.getJSONObject("data").getJSONObject("conf").isNull("android_info")) {
				   
				// Default route when data.line is absent or JSON null.
				String line = "tel";
				if(!json.getJSONObject("data").isNull("line")) {
					line = json.getJSONObject("data").getString("line");
				}
				
				String android_update = json.getJSONObject("data").getJSONObject("conf").getString("android_info");
				JSONObject cAndroidJsonData = new JSONObject(android_update);
				parseDetailPlatformInfo(cAndroidJsonData);
				
				// The channel id itself is the key looked up under conf.
				String strSpid = GameParamUtils.getSPID();
				if(!json.getJSONObject("data").getJSONObject("conf").isNull(strSpid) &&
						!json.getJSONObject("data").getJSONObject("conf").
						getJSONObject(strSpid).isNull("android_channel_info")) {
					String android_channel = json.getJSONObject("data").getJSONObject("conf").
							getJSONObject(strSpid).getString("android_channel_info");
					// An empty channel string is skipped, leaving only the base values.
					if(android_channel.length() > 0) {
						JSONObject cAndroidChannelJsonData = new JSONObject(android_channel);
						parseDetailPlatformInfo(cAndroidChannelJsonData);
					}
				}
				
				String simSerialNumber = DeviceUtils.getIMEI();
				String os_version = DeviceUtils.getOsVersion();
				// CON_WIFI gives "wifi", CON_3G gives "3G", and any other value gives an empty string.
				int type = DeviceUtils.getNetType();
				String netType = "";

				switch (type) {
					case DeviceUtils.CON_WIFI:
						netType = "wifi";
						break;
					case DeviceUtils.CON_3G:
						netType = "3G";
						break;
					default:
				}

				String strDriverName = DeviceUtils.getModel();
				String strPackName = GameParamUtils.getPackName();
				
				platformMap.put("data_main_line",line);//数据服线路
				platformMap.put("simSerialNumber",simSerialNumber); //IMEI
				platformMap.put("os_version", os_version);//操作系统版本
				platformMap.put("netType", netType); //网络类型
				// The same OS version string is stored twice, under os_version and os_version_new.
				platformMap.put("os_version_new",os_version);
				platformMap.put("driver_name",strDriverName);
				platformMap.put("pack_name",strPackName);
				platformMap.put("driver_type","Android");
				platformMap.put("exitcallback",isExitCallBack);
				// Only the base android_info object is kept here, not the channel block.
				platformJson = cAndroidJsonData;
				DLog.i(TAG, "平台信息解析完成");
				result = true;
			} else {
				DLog.e(TAG, "平台信息解析错误");
				result = false;
			}
		}catch (JSONException e) {
			DLog.eTips(TAG, "解析平台信息错误,请联系GM");
			result = false;
		}

		return result;
	}
	
	/**
	 * Copies known fields into platformMap under renamed keys, for example android_quiet_update
	 * becomes quiet_update. Absent or JSON null fields leave existing entries as they were, so a
	 * later pass only overwrites what it actually carries.
	 */
	private void parseDetailPlatformInfo(JSONObject json) throws JSONException{
		if(json != null) {
			
			if(!json.isNull("android_cocos2d_version")) { //C++框架版本
				String cocos2d_version = json.getString("android_cocos2d_version");
				platformMap.put("conf_cocos2d_version", cocos2d_version);
			}
			
			if(!json.isNull("android_cocos2d_update")) { //C++框架更新地址
				String cocos2d_update = json.getString("android_cocos2d_update");
				platformMap.put("conf_cocos2d_update", cocos2d_update);
			}
			
			if(!json.isNull("android_quiet_update")) {
				String quiet_update = json.getString("android_quiet_update");
				platformMap.put("quiet_update", quiet_update);
			}
			
			String android_spversion = "";
			if(!json.isNull("android_spversion")) { //服务器地址列表版本
				android_spversion = json.getString("android_spversion");
				platformMap.put("android_spversion", android_spversion);
			}
			String spserverlisturl = "";
			if(!json.isNull("android_spserverlisturl")) { //服务器地址列表
				spserverlisturl = json.getString("android_spserverlisturl");
				platformMap.put("spserverlisturl", spserverlisturl);
			}
			
			// The override needs an exact string match: android_spversion v with local version
			// name v and a non-empty list URL sends getServerInfo to that URL, while any other
			// spelling of the version leaves the resource URL in place.
			String localVersion = GameParamUtils.getVersionName();
			if(android_spversion.length() > 0 && localVersion.length() > 0 && 
					android_spversion.equals(localVersion) && spserverlisturl.length() > 0) {
				mServerInfoURL = spserverlisturl;
			}
			
			if(!json.isNull("android_chunkres_url")) { //chunkres补丁地址
				String chunkres_url = json.getString("android_chunkres_url");
				platformMap.put("chunkres_url", chunkres_url);
			}
			
			String strLocalApkVersion = GameParamUtils.getVersionName();
			
			//client_version键中存储版本信息
			if (!json.isNull("client_version")) {
				// The first entry whose apk_version equals the local version name and whose
				// version is non-empty replaces conf_cocos2d_version, e.g. apk_version v with
				// version 5 gives "v|5". An entry lacking either key throws and aborts the whole
				// parse.
				JSONArray cArray = json.getJSONArray("client_version");
				if (cArray != null) {
					for (int i = 0; i < cArray.length(); ++i) {
						String strApkVersion = cArray.getJSONObject(i).getString("apk_version");
						String strSubVersion = cArray.getJSONObject(i).getString("version");
						if (strLocalApkVersion.equals(strApkVersion) && strSubVersion.length() > 0) {
							String cocos2d_version = strApkVersion + "|" + strSubVersion;//格式：apk版本|子版本
							platformMap.put("conf_cocos2d_version", cocos2d_version);
							break;
						}
					}
				}
			}
			//chunkres更新地址
			if (!json.isNull("chunkres_url_array")) { 
				// Same first-match rule, here replacing the chunkres_url taken from
				// android_chunkres_url; the match key in this array is named version, not
				// apk_version.
				JSONArray cArray = json.getJSONArray("chunkres_url_array");
				if (cArray != null) {
					for (int i = 0; i < cArray.length(); ++i) {
						String strApkVersion = cArray.getJSONObject(i).getString("version");
						String strChunkResUrl = cArray.getJSONObject(i).getString("url");
						if (strLocalApkVersion.equals(strApkVersion) && strChunkResUrl.length() > 0) {
							platformMap.put("chunkres_url", strChunkResUrl);
							break;
						}
					}
				}
			}
			
			
			// Runs for each block passed in, so the channel block can override the apk fields as
			// well.
			parseApkVersionInfo(json);
		}
	}
	
	/**
	 * Public, so it can fill the apk keys from any config object. Only the first matching
	 * lib_version_array entry is used: the return skips the rest, and the three lib keys are
	 * always written together.
	 */
	public void parseApkVersionInfo(JSONObject json) throws JSONException{
		if(json != null) {
			
			if(!json.isNull("apkversion_name")) { //主包版本
				String strApkName = json.getString("apkversion_name");
				platformMap.put("apkversion_name", strApkName);
			}
			
			if(!json.isNull("apkversion_url")) { //主包更新地址
				String strApkURL = json.getString("apkversion_url");
				platformMap.put("apkversion_url", strApkURL);
			}
			
			String strLocalApkVersion = GameParamUtils.getVersionName();
			//lib_version_array键中存储版本信息
			if (!json.isNull("lib_version_array")) {
				JSONArray cArray = json.getJSONArray("lib_version_array");
				if (cArray != null) {
					for (int i = 0; i < cArray.length(); ++i) {
						String strApkVersion = cArray.getJSONObject(i).getString("apk_version");
						String strVersion = cArray.getJSONObject(i).getString("version");
						String strDownLoadUrl = cArray.getJSONObject(i).getString("url");
						if (strApkVersion != null && 
							strVersion != null &&
							strDownLoadUrl != null && 
							strLocalApkVersion.equals(strApkVersion) &&
							strVersion.length() > 0 &&
							strDownLoadUrl.length() > 0) {
							platformMap.put("lib_apk_version_name", strApkVersion);
							platformMap.put("libversion_name", strVersion);
							platformMap.put("libversion_url", strDownLoadUrl);
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shared by every showErrorDialog call here, so each such dialog exits the app when its button
	 * is clicked.
	 */
	SystemDialog.SystemDialogInterface mErrorDialogCallBack = new SystemDialog.SystemDialogInterface() {

        @Override
        public void onClick() {
            SystemCommon.exit();
        }
    };
    
    @Override
    public void initEvent() {
    	// Without this registration, a returnPt made before SDK init is never retried.
    	registerEvent(EventSdkInitSuccess.TagID, new CallSDKInitListener());
    }
    
    class CallSDKInitListener extends BaseListener {

		@Override
		public String getTagID() {
			return "CallSDKInitListener";
		}

		@Override
		public void doEvent(BaseEvent baseEvent) {
			EventSdkInitSuccess event = DynamicCast.DynamicCastClass(baseEvent, EventSdkInitSuccess.class);
			// Acts only if returnPt was called earlier; returnPt then checks platformMap and the
			// SDK state itself.
			if(event != null && event.isSuccessFlag && isCallPtFlag) {
				returnPt();
			}
		}    
    }
}
