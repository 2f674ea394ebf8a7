/*
 * Connects the game's SDK events to crash reporting, analytics and push messages. One instance
 * holds a static reference to the current activity, which getInstance updates on each call.
 * onCreate starts the crash agent, analytics and push library, and registers a receiver that shows
 * pushed messages as tips. The event listeners forward login, server choice, pay request and pay
 * success to analytics, but only once onCreate has set talkingInit. A pay request stores its order
 * id so that the later success event can report it.
 */
package game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.jpush.android.api.JPushInterface;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;
import com.testin.agent.TestinAgent;
import com.alranex.zf.R;

import game.event.EventSdkEnterGame;
import game.event.EventSdkLoginSuccess;
import game.event.EventSdkPayRequest;
import game.event.EventSdkPaySuccess;

import jpush.JpushUtil;

import manager.BaseEvent;
import manager.BaseFunction;
import manager.BaseListener;

import tools.DLog;
import tools.DeviceUtils;
import tools.DynamicCast;
import tools.SystemCommon;
import tools.UrlUtils;

public class GameOtherTools extends BaseFunction {
	/**
	 * Set true in onResume and false in onPause.
	 */
	public static boolean isForeground = false;
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	private final String TAG = "GameOtherTools";
	private static final String TagID = "SystemCommon";
	private static GameOtherTools ourInstance = null;
	private static Activity s_AppContext = null;
	/**
	 * Built from the package name when the class is first loaded.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = DeviceUtils.packName + ".MESSAGE_RECEIVED_ACTION";
	private MessageReceiver mMessageReceiver;
	/**
	 * Holds only the latest requested order id; a second request before the first succeeds
	 * overwrites it.
	 */
	private static String payOrderID = "";
	/**
	 * Guards every analytics call, so events that arrive before onCreate finishes are dropped.
	 */
	private boolean talkingInit = false;

	private GameOtherTools() {
	}

	private GameOtherTools(Activity context) {
		s_AppContext = context;
	}

	public static GameOtherTools getInstance(Activity context) {
		if (ourInstance == null) {
			ourInstance = new GameOtherTools(context);
			DLog.i(TagID, "GameOtherTools Init End");
		} else {
			// Later calls replace the stored activity, so the receiver and analytics use the
			// newest one.
			s_AppContext = context;
		}
		return ourInstance;
	}

	@Override
	public void initEvent() {

		registerEvent(EventSdkLoginSuccess.TagID, new CallLoginResultListener());
		registerEvent(EventSdkPaySuccess.TagID, new CallPayResultListener());
		registerEvent(EventSdkEnterGame.TagID, new CallEnterGameListener());
		registerEvent(EventSdkPayRequest.TagID, new CallPayRequestListener());
	}

	public void init() {

	}

	public void onCreate() {
		// Without an activity nothing is initialized, and talkingInit stays false.
		if (s_AppContext == null) {
			DLog.eTips("GameOtherTools", "Content is null");
			return;
		}
		String strTestInAppID = SystemCommon.getString(R.string.TestInAppKey);
		// The channel passed to both the crash agent and analytics is the spid resource string.
		String strChannelID = GameParamUtils.getSPID();
		TestinAgent.init(s_AppContext, strTestInAppID, strChannelID);

		String strSpid = GameParamUtils.getSPID();
		String talkID = SystemCommon.getString(R.string.talk_data_appId);
		TalkingDataGA.init(s_AppContext, talkID, strSpid);
		talkingInit = true;
		// 极光推送sdk
		JPushInterface.init(s_AppContext.getApplicationContext());
		registerMessageReceiver(); // used for receive msg

	}

	public void onStart() {

	}

	public void onRestart() {

	}

	public void onStop() {

	}

	public void onResume() {
		isForeground = true;
		if (s_AppContext != null && talkingInit) {
			TalkingDataGA.onResume(s_AppContext);
		}
	}

	public void onPause() {
		isForeground = false;
		if (s_AppContext != null && talkingInit) {
			TalkingDataGA.onPause(s_AppContext);
		}

	}

	protected void onDestroy() {
		if (mMessageReceiver != null) {
			// The field is cleared after unregistering, so a second onDestroy does nothing.
			s_AppContext.unregisterReceiver(mMessageReceiver);
			mMessageReceiver = null;
		}
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String message = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				// Produces "message : <text>\n", and adds an extras line only when extras is not
				// empty.
				showMsg.append(KEY_MESSAGE + " : " + message + "\n");
				if (!JpushUtil.isEmpty(extras)) {
					showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
				}
				SystemCommon.showTips(showMsg.toString());
			}
		}
	}

	public void registerMessageReceiver() {
		// Each call creates a new receiver and overwrites the field, so only the last one is
		// unregistered in onDestroy.
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority 1000 orders this receiver ahead of lower-priority receivers of the same
		// broadcast.
		filter.setPriority(1000);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		s_AppContext.registerReceiver(mMessageReceiver, filter);
	}
	
	// 登录成功回调
	class CallLoginResultListener extends BaseListener {
		@Override
		public String getTagID() {
			return "CallLoginResultListener";
		}

		@Override
		public void doEvent(BaseEvent baseEvent) {
			EventSdkLoginSuccess event = DynamicCast.DynamicCastClass(baseEvent, EventSdkLoginSuccess.class);
			if (event == null) {
				return;
			}

			if (talkingInit) {
				TDGAAccount.setAccount(event.strUserID);
				// The account name is set through TDGAAccount.a, while the id goes through the
				// static setAccount.
				TDGAAccount.a.setAccountName(event.strUserName);
			}

		}
	}

	// 选服
	class CallEnterGameListener extends BaseListener {
		@Override
		public String getTagID() {
			return "CallEnterGameListener";
		}

		@Override
		public void doEvent(BaseEvent baseEvent) {
			EventSdkEnterGame event = DynamicCast.DynamicCastClass(baseEvent, EventSdkEnterGame.class);
			if (event == null) {
				return;
			}

			if (talkingInit) {
				TDGAAccount.a.setGameServer(event.serverId);
			}

		}
	}

	// 支付请求
	class CallPayRequestListener extends BaseListener {
		@Override
		public String getTagID() {
			return "CallPayRequestListener";
		}

		@Override
		public void doEvent(BaseEvent baseEvent) {
			EventSdkPayRequest event = DynamicCast.DynamicCastClass(baseEvent, EventSdkPayRequest.class);
			if (event == null) {
				return;
			}

			if (!talkingInit) {
				return;
			}

			if (event.info == null) {
				return;
			}

			// A missing or non-numeric money value falls back to "1".
			String rmb = "1";
			String yb = "1";
			if (event.info.get("money") == null) {
				rmb = "1";
			} else {
				rmb = event.info.get("money");
			}

			if (!UrlUtils.checkNumber(rmb)) {
				rmb = "1";
			}

			int irmb = Integer.parseInt(rmb);
			// Virtual currency is 100 times the yuan amount. For money "6": irmb is 6, yb is
			// "600", and iapID is "6RMB".
			yb = (irmb * 100) + "";

			// Channel and currency are fixed values; the event does not supply them.
			String payChannel = "AliPay";
			String platform = "CNY";
			String orderid = event.info.get("orderid");
			String iapID = rmb + "RMB";
			payOrderID = orderid;
			TDGAVirtualCurrency.onChargeRequest(orderid, iapID, irmb, platform, Integer.parseInt(yb), payChannel);

		}
	}

	// 支付回调
	class CallPayResultListener extends BaseListener {
		@Override
		public String getTagID() {
			return "CallPayResultListener";
		}

		@Override
		public void doEvent(BaseEvent baseEvent) {
			EventSdkPaySuccess event = DynamicCast.DynamicCastClass(baseEvent, EventSdkPaySuccess.class);
			if (event == null) {
				return;
			}
			if (talkingInit) {
				// Reports the order id saved by the last pay request, not anything carried in this
				// event.
				TDGAVirtualCurrency.onChargeSuccess(payOrderID);
			}
		}
	}

}
