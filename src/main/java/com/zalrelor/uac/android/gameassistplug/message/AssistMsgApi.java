/*
 * Wraps four calls to the game-assist message service: fetching messages, sending a receipt for
 * message ids, sending a count call with msgId, msgType, exposure and review, and fetching assist
 * config. Each method builds an HTTPAgent through the inherited requestBuilder inside a task given
 * to Executor.execute, then returns true regardless of outcome. The outcome reaches the caller
 * only through the listener's onDone. All four share one result rule: rcode is 0 on the ok path,
 * the agent's own rcode on a non-ok response, and 1 when an exception is thrown. The listener may
 * be null and is called from finally.
 */
package com.zalrelor.uac.android.gameassistplug.message;

import android.content.Context;
import android.os.Bundle;

import com.zalrelor.uac.android.common.http.HTTPAgent;
import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.LogUtil;

import java.util.List;

public class AssistMsgApi extends MsgBasicApi {
	private static final String TAG = "AssistMsgApi";
	
	/**
	 * Private, so instances come only from get.
	 */
	private AssistMsgApi(Context context) {
		super(context);
	}
	
	public static AssistMsgApi get(Context context) {
		
		// Each call returns a new instance, not a shared one. The application context keeps the
		// instance from holding on to an Activity.
		return new AssistMsgApi(context.getApplicationContext());
	}
	
	public boolean getAssistMessage(final String uid,
			               final String appId, final OnGetAssistMsgListener listener) {

		// Tags every log line of this request with uid and appId, so that concurrent requests can
		// be told apart.
		final String prefix = "[pullMessage]"	+ "[uid:" + uid + "]"
				+ "[appId:" + appId + "]";

		LogUtil.d(TAG, prefix + " getAssistMessage ...");

		Executor.execute(new Executor.RunNoThrowable(prefix) {
			@Override
			public void rundo() {

				// 当有网络错误应答返回时表示所请求的操作完成，
				// 但是rcode肯定不为0,因此有网络错误时将rcode初始化为1
				int rcode = 1;
				long millis = 0L;
				long start = System.currentTimeMillis();
				List<Bundle> value = null;
				try {
					HTTPAgent agent = requestBuilder.buildGetAssistMsg(uid, appId);
						
					agent.execute();
					
					// Taken after execute, so millis covers the whole request round trip.
					millis = (System.currentTimeMillis() - start);
					if (!agent.ok()) {
						// A non-ok response passes on the server's code, so listeners can tell a
						// server rejection from the 1 left by an exception.
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] getAssistMessage failed(" + rcode + ")");
					} else {
						// If getBundles returns null, toString throws; the catch block logs it,
						// and the listener sees rcode 1 with a null list.
						value = agent.getBundles();
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] getAssistMessage ok and content:" + value.toString());
						rcode = 0;
					}
				} catch (Exception e) {
					millis = (System.currentTimeMillis() - start);
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] getAssistMessage failed(" + "Exception)", e);
				} finally {
					// Runs on success, on a non-ok response and on an exception alike, so each
					// call gives one onDone. value is non-null only if getBundles returned a list.
					if (null != listener) {
						listener.onDone(rcode, value);
					}
				}
			}
		});

		// Always true; it says nothing about whether the request later succeeds.
		return true;
	}
	
	/**
	 * msgIds goes to the request builder as one string; how several ids are joined is up to the
	 * caller and buildAssistMsgReceipt.
	 */
	public boolean assistMessageReceipt(final String uid, final String appId,
						final String msgIds, final onAssistMsgListener listener) {

		final String prefix = "[assistMessageReceipt]"	+ "[uid:" + uid + "]"+ "[msgIds:" + msgIds + "]"
				+ "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " pull ...");

		Executor.execute(new Executor.RunNoThrowable(prefix) {
			@Override
			public void rundo() {

				// 当有网络错误应答返回时表示所请求的操作完成，
				// 但是rcode肯定不为0,因此有网络错误时将rcode初始化为1
				int rcode = 1;
				long start = System.currentTimeMillis();
				long millis = 0L;
				try {
					HTTPAgent agent = requestBuilder.buildAssistMsgReceipt(uid, appId, msgIds);
						
					agent.execute();
					millis = (System.currentTimeMillis() - start);
					if (!agent.ok()) {
						// The listener receives only a code here, since a receipt has no payload
						// to return.
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] assistMessageReceipt failed(" + rcode + ")");
						
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis + "] assistMessageReceipt ok");
					}
				} catch (Exception e) {
					millis = (System.currentTimeMillis() - start);
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] assistMessageReceipt failed(" + "Exception)", e);
					
				} finally {
					if (null != listener) {
						listener.onDone(rcode);
					}
				}
			}
		});

		return true;
	}

	
	/**
	 * Same flow as assistMessageReceipt, differing only in the request built. Its log prefix
	 * reuses the [pullMessage] tag of getAssistMessage, so search its logs by the
	 * assistMessageCount text.
	 */
	public boolean assistMessageCount(final String uid,
					final String appId, final String msgId, final int msgType,
					final int exposure, final int review, final onAssistMsgListener listener) {

		final String prefix = "[pullMessage]"	+ "[uid:" + uid + "]"+ "[msgIds:" + msgId + "]"
				+ "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " pull ...");

		Executor.execute(new Executor.RunNoThrowable(prefix) {
			@Override
			public void rundo() {

				// 当有网络错误应答返回时表示所请求的操作完成，
				// 但是rcode肯定不为0,因此有网络错误时将rcode初始化为1
				int rcode = 1;
				long start = System.currentTimeMillis();
				long millis = 0L;
				try {
					HTTPAgent agent = requestBuilder.buildAssistMsgCount(uid, appId, msgId,
								msgType, exposure, review);
						
					agent.execute();
					millis = (System.currentTimeMillis() - start);
					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] assistMessageCount failed(" + rcode + ")");
						
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis + "] assistMessageCount ok");
					}
				} catch (Exception e) {
					millis = (System.currentTimeMillis() - start);
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] assistMessageCount failed(" + "Exception)", e);
					
				} finally {
					if (null != listener) {
						listener.onDone(rcode);
					}
				}
			}
		});

		return true;
	}
	
	/**
	 * Works like getAssistMessage but reads a single Bundle through getBundle instead of a list of
	 * bundles.
	 */
	public boolean getAssistConfig(final String uid, final String appId,
			final OnGetAssistConfigListener listener) {

		final String prefix = "[Get assist config]" + "[uid:" + uid + "]"
				+ "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " getAssistConfig ...");

		Executor.execute(new Executor.RunNoThrowable(prefix) {
			@Override
			public void rundo() {

				// 当有网络错误应答返回时表示所请求的操作完成，
				// 但是rcode肯定不为0,因此有网络错误时将rcode初始化为1
				int rcode = 1;
				long start = System.currentTimeMillis();
				long millis = 0L;
				Bundle bundle = null;
				try {
					HTTPAgent agent = requestBuilder.buildGetAssistConfig(uid, appId);
						
					agent.execute();
					millis = (System.currentTimeMillis() - start);
					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] getAssistConfig failed(" + rcode + ")");
					} else {
						// A null bundle makes the next toString throw before rcode is set to 0, so
						// the listener gets 1 with null.
						bundle = agent.getBundle();
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] getAssistConfig ok bundle="+bundle.toString());
						rcode = 0;
					}
				} catch (Exception e) {
					millis = (System.currentTimeMillis() - start);
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] getAssistConfig failed(" + "Exception)", e);
				} finally {
					if (null != listener) {
						// bundle stays null unless the ok path completed, so listeners should
						// check rcode before using it.
						listener.onDone(rcode, bundle);
					}
				}
			}
		});

		return true;
	}

}
