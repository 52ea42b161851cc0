/*
 * Holds one process-wide helper that can wait for an incoming SMS carrying a numeric code, and can
 * also send an SMS. recvAuthCode registers a runtime receiver. It stays registered until a message
 * yields a code, the next recvAuthCode replaces it, or registration fails. Both stopReceiving
 * methods hold the same lock, so a replaced receiver cannot report.
 */
package com.zalrelor.uac.android.common.ws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.zalrelor.uac.android.common.util.LogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信：从下一条收到的短信中取验证码（运行时注册 SMS_RECEIVED 接收器），以及一键注册时发短信。
 */
public class SMSHelper {

	private static final String TAG = "SMSHelper";
	private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	// 验证码：短信中第一串 4 到 8 位数字
	private static final Pattern AUTH_CODE = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

	private static SMSHelper instance = null;

	private Context context = null;
	private BroadcastReceiver receiver = null;

	public interface OnRecvListener {
		void onReceived(String code);
	}

	private SMSHelper(Context context) {
		this.context = null != context.getApplicationContext() ? context.getApplicationContext() : context;
	}

	/**
	 * The first caller's context is kept for good. Later calls return the same instance and ignore
	 * their argument.
	 */
	public static synchronized SMSHelper get(Context context) {
		if (null == instance) {
			instance = new SMSHelper(context);
		}
		return instance;
	}

	/** 等待下一条带验证码的短信，在主线程回调 listener 一次；再次调用时替换前一个等待。 */
	public synchronized boolean recvAuthCode(final OnRecvListener listener) {
		stopReceiving();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
				StringBuilder body = new StringBuilder();
				// A long message arrives as several SmsMessage parts, so the bodies are joined
				// before matching. A null array leaves the body empty, and nothing matches.
				for (int i = 0; null != messages && i < messages.length; i++) {
					body.append(messages[i].getMessageBody());
				}
				// The lookarounds reject digit runs longer than eight rather than taking part of
				// them. In "Code 123456, valid 10 min" the match is 123456, while "10" is too
				// short. A message without a code leaves the receiver waiting for the next one.
				Matcher matcher = AUTH_CODE.matcher(body);
				// stopReceiving(this) succeeds only while this receiver is still the current one.
				// So the listener fires at most once, and never for a receiver that was replaced.
				if (matcher.find() && stopReceiving(this)) {
					listener.onReceived(matcher.group());
				}
			}
		};
		try {
			context.registerReceiver(receiver, new IntentFilter(ACTION_SMS_RECEIVED));
			return true;
		} catch (Throwable t) {
			LogUtil.e(TAG, "register sms receiver failed(Throwable)", t);
			receiver = null;
			return false;
		}
	}

	private synchronized boolean stopReceiving(BroadcastReceiver current) {
		if (current != receiver) {
			return false;
		}
		stopReceiving();
		return true;
	}

	private synchronized void stopReceiving() {
		if (null != receiver) {
			try {
				context.unregisterReceiver(receiver);
			} catch (Throwable t) {
				LogUtil.e(TAG, "unregister sms receiver failed(Throwable)", t);
			}
			receiver = null;
		}
	}

	/** 从本机 SIM 卡发一条短信。 */
	public boolean send(String number, String text) {
		try {
			// No sent or delivery intents are passed, so true only means the message was handed to
			// the system.
			SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
			return true;
		} catch (Throwable t) {
			LogUtil.e(TAG, "[number:" + number + "] send sms failed(Throwable)", t);
			return false;
		}
	}
}
