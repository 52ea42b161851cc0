/*
 * Builds the HTTP requests for the assistant message service. Each build method starts a Uri from
 * a fixed path and appends a bussCode, uid, appid and device fields. It returns a PostAgent that
 * posts those fields as JSON to the AssistMsgHost hosts. The receipt and count requests share one
 * path and differ in bussCode and their extra fields.
 */
package com.zalrelor.uac.android.gameassistplug.message;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.zalrelor.uac.android.common.http.HTTPAgent;
import com.zalrelor.uac.android.common.http.Host;
import com.zalrelor.uac.android.common.http.PostAgent;
import com.zalrelor.uac.android.common.http.ProtocolBuilder;
import com.zalrelor.uac.android.common.util.Device;

public class MsgRequestBuilder extends ProtocolBuilder {

	private static final String TAG = "MsgRequestBuilder";
	private Context context;
	
	private MsgRequestBuilder(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Returns a new builder on each call; nothing is cached.
	 */
	public static MsgRequestBuilder create(Context context) {
		return new MsgRequestBuilder(context);
	}
	
	/**
	 * 获取游戏配置信息
	 */
	public HTTPAgent buildGetAssistConfig(String uid, String appId) {
		// Config request; brand comes from Device.getBrand here, while the receipt and count
		// requests use Build.BRAND.
		Uri.Builder ub = getBuilder("uacassist/message/getconfig");
		HTTPAgent.Builder hb = new HTTPAgent.Builder();
		append(hb, "bussCode", "1010004");
		append(hb, "clientVersion", "3.1.6");
		append(hb, "uid", uid);
		append(hb, "appid", appId);
		append(hb, "devid", Device.getDeviceId(context));
		append(hb, "brand", Device.getBrand());
		append(hb, "devModel", Device.getDeviceModel());
		return new PostAgent(ub.build(), Host.AssistMsgHost.getHosts(), hb.buildJSON());
	}
	
	/**
	 * 获取游戏自动消息通知
	 */
	public HTTPAgent buildGetAssistMsg(String uid, String appId) {
		// Pull request, the only one sent without a brand field.
		Uri.Builder ub = getBuilder("uacassist/message/pull");
		HTTPAgent.Builder hb = new HTTPAgent.Builder();
		append(hb, "bussCode", "1010001");
		append(hb, "clientVersion", "3.1.6");
		append(hb, "uid", uid);
		append(hb, "appid", appId);
		append(hb, "devid", Device.getDeviceId(context));
		append(hb, "devModel", Device.getDeviceModel());
		return new PostAgent(ub.build(), Host.AssistMsgHost.getHosts(), hb.buildJSON());
	}
	
	/**
	 * 提交到达回执
	 */
	public HTTPAgent buildAssistMsgReceipt(String uid, String appId, String msgIds) {
		Uri.Builder ub = getBuilder("uacassist/message/count");
		HTTPAgent.Builder hb = new HTTPAgent.Builder();
		append(hb, "bussCode", "1010002");
		append(hb, "clientVersion", "3.1.6");
		append(hb, "uid", uid);
		append(hb, "appid", appId);
		append(hb, "devid", Device.getDeviceId(context));
		append(hb, "devModel", Device.getDeviceModel());
		// reportTime is the current epoch milliseconds as text, fixed when the request is built.
		append(hb, "reportTime", System.currentTimeMillis() + "");
		append(hb, "msgId", msgIds);
		append(hb, "brand", Build.BRAND);
		return new PostAgent(ub.build(), Host.AssistMsgHost.getHosts(), hb.buildJSON());
	}
	
	/**
	 * 提交消息状态
	 */
	public HTTPAgent buildAssistMsgCount(String uid, String appId, String msgIds, int msgType, int exposure, int review) {
		// exposure and review are sent as the strings of the ints passed in; the helper passes 1
		// and 0 for an exposure report and 1 and 1 for a review report.
		Uri.Builder ub = getBuilder("uacassist/message/count");
		HTTPAgent.Builder hb = new HTTPAgent.Builder();
		append(hb, "bussCode", "1010003");
		append(hb, "clientVersion", "3.1.6");
		append(hb, "uid", uid);
		append(hb, "appid", appId);
		append(hb, "devid", Device.getDeviceId(context));
		append(hb, "devModel", Device.getDeviceModel());
		append(hb, "brand", Build.BRAND);
		append(hb, "reportTime", System.currentTimeMillis() + "");
		append(hb, "msgId", msgIds);
		append(hb, "msgType", msgType + "");
		append(hb, "exposure", exposure + "");
		append(hb, "review", review + "");
		return new PostAgent(ub.build(), Host.AssistMsgHost.getHosts(), hb.buildJSON());
	}
	
}
