/*
 * Runs the activation as a chain of asynchronous web calls, each started from the previous call's
 * callback. Any nonzero rcode ends the chain at once, passing on whatever phone value is known.
 * Each path ends in one done call, which posts the listener call to the handler's thread whatever
 * thread the web-service callbacks use. Instances come from get and keep only their constructor
 * arguments.
 */
package com.zalrelor.uac.android.common.ws;

import android.content.Context;
import android.os.Handler;

import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.SystemUtils.SimInfo;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.ws.BasicWsApi.OnActivateListener;
import com.zalrelor.uac.android.common.ws.BasicWsApi.OnArrayListener;
import com.zalrelor.uac.android.common.ws.BasicWsApi.OnCheckActivateListener;

/**
 * 一键注册：取短信通道 -> 查本机 SIM 是否已注册（1002 带手机号）-> 本机向通道发一条带 SIM 标识的短信
 * -> 查询注册结果（0 带手机号、uid、rtkt）。结果经 handler 回调一次。
 */
public class EasyActivateHelper {

	private static final String TAG = "EasyActivateHelper";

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
				if (0 != rcode) {
					done(rcode, null, null, null);
				} else {
					// Only the first channel returned is used.
					checkPresent(channels[0]);
				}
			}
		});
	}

	private void checkPresent(final String channel) {
		SimInfo sim = SystemUtils.getDefaultSimInfo(context);
		// Without a ready SIM, both identifiers are sent as empty strings.
		final String ccid = null != sim ? sim.getCCID() : "";
		final String imsi = null != sim ? sim.getIMSI() : "";
		wsApi.checkPresentOnActivate(ccid, imsi, SystemUtils.getDeviceId(context), SystemUtils.getDeviceModel(), appId,
				new OnCheckActivateListener() {
					@Override
					public void onDone(int rcode, String phone) {
						// The subscriber id is preferred, and the serial is used only when it is
						// empty; this one value goes into the SMS and into the polling call.
						String simId = TextUtils.isEmpty(imsi) ? ccid : imsi;
						if (0 != rcode) {
							// A nonzero rcode here includes the already-registered answer, so the
							// phone the server returned reaches the listener.
							done(rcode, phone, null, null);
						} else if (!smsHelper.send(channel, simId)) {
							// A failed send is reported as rcode 1, with no uid or ticket.
							done(1, phone, null, null);
						} else {
							// Polls with the same simId that was put into the SMS.
							poll(simId);
						}
					}
				});
	}

	private void poll(String simId) {
		wsApi.pollingOnActivate(simId, SystemUtils.getDeviceId(context), SystemUtils.getDeviceModel(), appId,
				new OnActivateListener() {
					@Override
					public void onDone(int rcode, String phone, String uid, String rtkt) {
						done(rcode, phone, uid, rtkt);
					}
				});
	}

	private void done(final int rcode, final String phone, final String uid, final String rtkt) {
		// The ticket is left out of the log line.
		LogUtil.i(TAG, "[appId:" + appId + "] activate done(" + rcode + "," + phone + "," + uid + ")");
		// Posting moves the listener call onto the handler's looper thread; handler and listener
		// must be non-null.
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDone(rcode, phone, uid, rtkt);
			}
		});
	}
}
