package com.zalrelor.uac.android.common.ws;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.SystemUtils.SimInfo;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.ws.BasicWsApi.OnActivateListener;
import com.zalrelor.uac.android.common.ws.BasicWsApi.OnArrayListener;
import com.zalrelor.uac.android.common.ws.BasicWsApi.OnCheckActivateListener;

/**
 * 一键注册：取短信通道 -> 查本机 SIM 是否已注册（1002 带手机号）-> 本机向通道发一条带 SIM 标识的短信
 * -> 轮询注册结果（0 带手机号、uid、rtkt）。结果经 handler 回调一次。
 */
public class EasyActivateHelper {

	private static final String TAG = "EasyActivateHelper";
	// 服务器还没收到本机短信，稍后再轮询
	private static final int RCODE_WAIT_SMS = 1060;
	private static final int MAX_POLLING = 10;
	private static final long POLLING_INTERVAL = 3000L;

	private Context context;
	private String appId;
	private SMSHelper smsHelper;
	private WsApi wsApi;
	private Handler handler;
	private OnActivateListener listener;

	private EasyActivateHelper(Context context, String appId, SMSHelper smsHelper, WsApi wsApi, Handler handler,
			OnActivateListener listener) {
		this.context = context;
		this.appId = appId;
		this.smsHelper = smsHelper;
		this.wsApi = wsApi;
		this.handler = handler;
		this.listener = listener;
	}

	public static EasyActivateHelper get(Context context, String appId, SMSHelper smsHelper, WsApi wsApi,
			Handler handler, OnActivateListener listener) {
		return new EasyActivateHelper(context, appId, smsHelper, wsApi, handler, listener);
	}

	public void execute() {
		wsApi.getSMSChannels(appId, new OnArrayListener<String>() {
			@Override
			public void onDone(int rcode, String[] channels) {
				if (0 != rcode || null == channels || TextUtils.isEmpty(channels[0])) {
					done(0 != rcode ? rcode : 1, null, null, null);
				} else {
					checkPresent(channels[0]);
				}
			}
		});
	}

	private void checkPresent(final String channel) {
		SimInfo sim = SystemUtils.getDefaultSimInfo(context);
		final String ccid = null != sim ? sim.getCCID() : "";
		final String imsi = null != sim ? sim.getIMSI() : "";
		wsApi.checkPresentOnActivate(ccid, imsi, SystemUtils.getDeviceId(context), SystemUtils.getDeviceModel(), appId,
				new OnCheckActivateListener() {
					@Override
					public void onDone(int rcode, String phone) {
						String simId = TextUtils.isEmpty(imsi) ? ccid : imsi;
						if (0 != rcode) {
							done(rcode, phone, null, null);
						} else if (!smsHelper.send(channel, simId)) {
							done(1, phone, null, null);
						} else {
							poll(simId, 1);
						}
					}
				});
	}

	private void poll(final String simId, final int times) {
		wsApi.pollingOnActivate(simId, SystemUtils.getDeviceId(context), SystemUtils.getDeviceModel(), appId,
				new OnActivateListener() {
					@Override
					public void onDone(int rcode, String phone, String uid, String rtkt) {
						if (RCODE_WAIT_SMS == rcode && times < MAX_POLLING) {
							SystemClock.sleep(POLLING_INTERVAL);
							poll(simId, times + 1);
						} else {
							done(rcode, phone, uid, rtkt);
						}
					}
				});
	}

	private void done(final int rcode, final String phone, final String uid, final String rtkt) {
		LogUtil.i(TAG, "[appId:" + appId + "] activate done(" + rcode + "," + phone + "," + uid + ")");
		if (null == listener) {
			return;
		}
		Runnable callback = new Runnable() {
			@Override
			public void run() {
				listener.onDone(rcode, phone, uid, rtkt);
			}
		};
		if (null == handler) {
			callback.run();
		} else {
			handler.post(callback);
		}
	}
}
