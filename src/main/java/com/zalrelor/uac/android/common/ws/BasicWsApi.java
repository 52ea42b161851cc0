/*
 * Wraps each account-service request in a background task and reports the outcome through one of
 * the listener interfaces declared here. Most public methods follow the same path: they build a
 * log prefix, hand a task to Executor.execute, have the shared RequestBuilder make an HTTPAgent,
 * call execute(), read named fields from the response and call the listener from a finally block.
 * The status code rcode is 0 on success and agent.getRcode() when the server refuses. It usually
 * stays at its starting value 1 when an exception interrupts the task. Passwords are MD5-hashed on
 * the caller's thread before the task starts. Logo upload and download go through HTTPTransporter
 * directly rather than through RequestBuilder.
 */
package com.zalrelor.uac.android.common.ws;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.zalrelor.uac.android.common.http.HTTPAgent;
import com.zalrelor.uac.android.common.http.HTTPTransporter;
import com.zalrelor.uac.android.common.http.HTTPTransporter.OnRequestListener;
import com.zalrelor.uac.android.common.http.Host;
import com.zalrelor.uac.android.common.util.Base64;
import com.zalrelor.uac.android.common.util.EncryptUtils;
import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.Executor.RunNoThrowable;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.PhotoUtil;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.SystemUtils.SimInfo;
import com.zalrelor.uac.android.common.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only the Context, the Handler and the RequestBuilder given at construction, so one
 * instance can serve many concurrent requests. Each request keeps its own state in locals inside
 * its task.
 */
public class BasicWsApi {
	
	private final static String TAG = "BasicWsApi";
	
	/**
	 * Has no methods. It exists so CallbackHandler can hold any of the listener types below in a
	 * single field.
	 */
	public interface OnListener {
	}

	/**
	 * Used by requests whose only result is a status. The listener gets 0 when agent.ok() held and
	 * the agent's code otherwise. It gets 1 when an exception was thrown before any code was
	 * assigned.
	 */
	public interface OnCommonListener extends OnListener {
		public void onDone(int rcode);
	};

	/**
	 * Generic over the element type. getSMSChannels uses it with String and passes a null array
	 * whenever rcode is not 0.
	 */
	public interface OnArrayListener<V> extends OnListener {
		public void onDone(int rcode, V[] value);
	};

	/**
	 * uid and rtkt are read from the response only on success. On any failure both arrive as null.
	 */
	public interface OnLoginListener extends OnListener{
		public void onDone(int rcode, String uid, String rtkt);
	};
	
	/**
	 * isSetPwd comes from agent.getBoolean and stays false unless the request succeeded.
	 */
	public interface OnDynamicLoginListener extends OnListener {
		public void onDone(int rcode, String uid, String rtkt, boolean isSetPwd);
	};

	/**
	 * Only the refreshed rtkt is returned. The uid is already known to the caller, who passed it
	 * in.
	 */
	public interface OnReloginListener extends OnListener{
		public void onDone(int rcode, String rtkt);
	};

	/**
	 * tkt is the per-app ticket that login4app obtains from a uid and rtkt pair. It is null on
	 * failure.
	 */
	public interface OnLogin4appListener extends OnListener{
		public void onDone(int rcode, String tkt);
	};

	public interface OnBindAndAuthListener extends OnListener{
		public void onDone(int rcode, String openid, String access_token, String refresh_token, long expires_in);
	};

	/**
	 * Argument order is thirdid, access_token, uid, account. loginThird passes its locals in
	 * exactly this order.
	 */
	public interface OnLoginThirdListener extends OnListener{
		public void onDone(int rcode, String thirdid, String access_token, String uid, String account);
	};

	/**
	 * phone can be non-null even when rcode is not 0, because checkPresentOnActivate reads it on
	 * both branches.
	 */
	public interface OnCheckActivateListener extends OnListener{
		public void onDone(int rcode, String phone);
	};

	/**
	 * Same rule as the check listener: phone may be filled on failure, while uid and rtkt are
	 * filled only on success.
	 */
	public interface OnActivateListener extends OnListener{
		public void onDone(int rcode, String phone, String uid, String rtkt);
	};

	public interface OnRegisterListener extends OnListener{
		public void onDone(int rcode, String uid);
	};

	/**
	 * password here is the value the server generated for the new account, as returned under
	 * "pwd".
	 */
	public interface OnRegisterQuicklyListener extends OnListener{
		public void onDone(int rcode, String uid, String account, String password, String nickname);
	};

	/**
	 * expires_in is parsed from a string field. setidcard and setidcardskip default to 0 and 1
	 * when the server omits them or sends non-numeric text.
	 */
	public interface OnTokenListener extends OnListener{
		public void onDone(int rcode, String openid, String access_token, String refresh_token, long expires_in, int setidcard, int setidcardskip);
	};
	
	/**
	 * code is the authorization code. An empty code turns a server success into rcode 5001.
	 */
	public interface OnAuthCodeListener extends OnListener{
		public void onDone(int rcode, String code, int setidcard, int setidcardskip);
	};
	
	/**
	 * isSetIdCard is -1 when the flag could not be parsed, and idCard is then "" because it is
	 * read only after a successful parse.
	 */
	public interface OnIdCardListener extends OnListener{
		public void onDone(int rcode, String code, int isSetIdCard, String idCard);
	};
	
	/**
	 * The two flags keep their defaults of 0 and 1 unless both parse. A partial parse keeps the
	 * first value and the default for the second.
	 */
	public interface OnCheckBindCardListener extends OnListener{
		public void onDone(int rcode, int setidcard, int setidcardskip);
	};
	
	public interface OnTotalScoreListener extends OnListener{
		public void onDone(int rcode, int totalScore);
	};

	public interface OnDetailScoreInfoListener extends OnListener{
		public void onDone(int rcode, int total_score, int exchanged_score, int exchangable_score);
	};

	public interface OnExchangeRateListener extends OnListener{
		public void onDone(int rcode, int exchanged_rate);
	};

	/**
	 * The list is whatever agent.getBundles() produced, or null when the request failed or threw.
	 */
	public interface OnBundlesListener extends OnListener{
		public void onDone(int rcode, List<Bundle> bundles);
	};

	/**
	 * content is the raw body handed over by HTTPTransporter's download callback. It is null when
	 * the download could not even be started.
	 */
	public interface OnDownLogoListener extends OnListener{
		public void onDone(int rcode, byte[] content);
	};
	
	/**
	 * photoPath points into the local photo cache on success and is null when the download failed.
	 */
	public interface OnGetUserLogoListener extends OnListener{
		public void onDone(int rcode, String photoPath);
	};
	
	/**
	 * msg carries the uploaded file's URL from the server's "detail" field on success. It is ""
	 * when the server answered but rejected the file, and null when reading or sending threw.
	 */
	public interface OnUploadLogoListener extends OnListener{
		public void onDone(int rcode, String msg);
	};
	
	public interface OnBundleListener extends OnListener {
		public void onDone(int rcode, Bundle bundle);
	}

	public interface OnCheckPwdListener extends OnListener {
		public void onDone(int rcode,String pwd);
	}

	/**
	 * Besides 0, thirdOauth also delivers rcode 7004 together with filled fields, so
	 * implementations must treat both codes as success.
	 */
	public interface OnThirdLoginOauthListener extends OnListener{
		public void onDone(int rcode, String ruid, String raccount,String rtkt, String tuid, String tnickname);
		
	};
	
	public interface OnQihooLoginListener extends OnListener{
		public void onDone(int rcode, String ruid, String rtkt,String tuid);
		
	};
	
	public interface OnThirdLoginAndCreateTempListener extends OnListener{
		public void onDone(int rcode, String uid, String account, String rtkt);
		
	};
	
	public interface OnThirdLoginAndBindListener extends OnListener{
		public void onDone(int rcode, String uid, String rtkt);
		
	};
	
	/**
	 * isSupportUnbind is copied verbatim from the response field "istmp", as a string rather than
	 * a boolean.
	 */
	public interface OnThirdBindListener extends OnListener{
		public void onDone(int rcode, String tuid, String tnickname,String isSupportUnbind);
		
	};
	
	public interface OnGetBindInfoListener extends OnListener{
		public void onDone(int rcode, List<Bundle> bindInfoList);
	};
	
	public interface OnGetFreeCallListener extends OnListener{
		public void onDone(int rcode, String uid, String phone, String jid, String pwd);
	};

	public interface OnGetBindDeviceListener extends OnListener{
		public void onDone(int rcode, List<Bundle> bundles);
	};

	public interface OnUnBindDeviceListener extends OnListener{
		public void onDone(int rcode);
	};

	public interface OnGetLoginAppListener extends OnListener{
		public void onDone(int rcode, List<Bundle> bundles);
	};

	public interface OnCaptchaListener extends OnListener {
		public void onDone(int rcode, byte[] img);
	}
	
	/**
	 * Lets a subclass run its callback either inline or on a Handler's thread. The prefix labels
	 * the posted RunNoThrowable. exec() decides where callback() runs, and the listener field only
	 * gates whether it runs at all.
	 */
	public static abstract class CallbackHandler {
		private String prefix = null;
		private Handler handler = null;
		/**
		 * Only tested for null here; subclasses invoke the concrete listener themselves inside
		 * callback().
		 */
		private OnListener listener = null;

		public CallbackHandler(String prefix, Handler handler,
				OnListener listener) {
			this.handler = handler;
			this.prefix = prefix;
			this.listener = listener;
		}

		/**
		 * With a null handler the callback runs synchronously on the calling thread. Otherwise it
		 * is posted and runs later on the handler's looper. In both cases a null listener means
		 * callback() is never invoked.
		 */
		public void exec() {
			if (null == handler) {
				if (null != listener) {
					callback();
				}
			} else {
				// The listener check is repeated inside the posted task, so the decision is made
				// at run time on the handler thread.
				handler.post(new Executor.RunNoThrowable(prefix) {

					@Override
					public void rundo() {
						if (null != listener) {
							callback();
						}
					}
				});
			}
		}

		/**
		 * Invoked only when listener is non-null, so implementations may use it without checking
		 * again.
		 */
		protected abstract void callback();
	}

	/**
	 * Stored for callers of this class. The request methods below invoke their listeners directly
	 * from inside the Executor task rather than posting to this handler.
	 */
	public Handler handler = null;
	/**
	 * Created once per instance and shared by every request task. Each build call returns a fresh
	 * HTTPAgent, so concurrent requests do not share response state.
	 */
	public RequestBuilder requestBuilder = null;
	public Context context = null;

	/**
	 * RequestBuilder.create runs here, on the constructing thread, before any request can be
	 * issued.
	 */
	public BasicWsApi(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.requestBuilder = RequestBuilder.create(context);
	}

	/**
	 * Looks up the default SIM's CCID and IMSI and asks the server for SMS channels. The
	 * semicolon-separated answer is delivered as an array.
	 */
	public boolean getSMSChannels(final String appId,
			final OnArrayListener<String> listener) {
		final String prefix = "[getSMSChannels]" + "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " get sms channels ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				String[] smschannel = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				
				try {
					// Done inside the task, so a slow or failing SIM lookup is caught by the catch
					// below instead of reaching the caller.
					SimInfo defaultSimInfo = SystemUtils
							.getDefaultSimInfo(context);
					// With no SIM info, both CCID and IMSI are sent as empty strings rather than
					// skipped.
					String ccid = (null != defaultSimInfo ? defaultSimInfo
							.getCCID() : "");
					String imsi = (null != defaultSimInfo ? defaultSimInfo
							.getIMSI() : "");

					HTTPAgent agent = requestBuilder.buildGetSMSChannels(ccid,
							imsi, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] get sms channels failed(" + rcode + ")");

					} else {
						// A missing field would make the replace call below throw, which lands in
						// the catch with rcode still 1.
						String smsChannel = agent.getString("smschannel");
						// Spaces are removed before splitting, e.g. "a; b ;c" becomes "a;b;c" and
						// then {"a","b","c"}. A trailing ";" adds no empty element, but an empty
						// string yields a one-element array holding "".
						smschannel = smsChannel.replace(" ", "").split(";");
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] get sms channels ok(" + smsChannel + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] get sms channels failed(Exception)", e);
				} finally {
					// The finally block guarantees exactly one listener call per task, whether the
					// request succeeded, was refused or threw.
					if (null != listener) {
						listener.onDone(rcode, smschannel);
					}
				}
			}

		});

		return true;
	};

	/**
	 * Logs in with an account name and password. The uid and rtkt come back through
	 * OnLoginListener.
	 */
	public boolean login(final String account, final String pwd,
			final String appId, final OnLoginListener listener) {

		// Hashing runs on the caller's thread, so anything EncryptUtils throws reaches the caller
		// and not the listener. Only the hash is captured by the task.
		final String md5 = EncryptUtils.getMD5String(pwd);
		// The password is shown as "..." so neither it nor its hash enters the log.
		final String prefix = "[login]" + "[account:" + account + "]"
				+ "[pwd:" + "..." + "]" + "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " login ...");

		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				// 1 is the generic failure code, reported if the agent call throws before rcode is
				// reassigned.
				int rcode = 1;
				String uid = null;
				String rtkt = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildLogin(account, md5,
							appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] login failed(" + rcode + ")");

					} else {

						uid = agent.getString("uid");
						rtkt = agent.getString("rtkt");
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] login ok(" + uid + "," + rtkt + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] login failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, uid, rtkt);
					}
				}
			}

		});

		return true;
	}


	/**
	 * Logs in with a phone number and a one-time code. Unlike login, the code is sent unhashed and
	 * appears in the log prefix.
	 */
	public boolean dynamicLogin(final String phone, final String code,
			final String appId, final OnDynamicLoginListener listener) {
		final String prefix = "[dynamicLogin]" + "[account:" + phone + "]"
				+ "[code:" + code + "]" + "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " dynamicLogin ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				String uid = null;
				String rtkt = null;
				boolean isSetPwd = false;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				
				try {
					HTTPAgent agent = requestBuilder.buildDynamicLogin(phone,
							code, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] login failed(" + rcode + ")");

					} else {
						uid = agent.getString("uid");
						rtkt = agent.getString("rtkt");
						// Read alongside uid and rtkt. If this lookup throws, uid and rtkt are
						// already set but rcode stays 1, so callers must check rcode before
						// trusting them.
						isSetPwd = agent.getBoolean("isSetPwd");
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] login ok(" + uid + "," + rtkt + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] login failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, uid, rtkt, isSetPwd);
					}
				}
			}

		});
		return true;
	}

	/**
	 * Renews the rtkt for a known uid by re-sending the password hash. Only the new ticket is
	 * returned.
	 */
	public boolean relogin(final String uid, final String pwd,
			final String appId, final OnReloginListener listener) {

		final String md5 = EncryptUtils.getMD5String(pwd);
		final String prefix = "[relogin]" + "[uid:" + uid + "]" + "[pwd:" + "..."
				+ "]" + "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " relogin ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				String rtkt = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildRelogin(uid, md5,
							appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;
					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] relogin failed(" + rcode + ")");

					} else {
						rtkt = agent.getString("rtkt");
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] relogin ok(" + rtkt + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] relogin failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, rtkt);
					}
				}
			}

		});

		return true;

	}

	/**
	 * Sends uid, ticket, device id, ID number and name to the server. The ID number itself is left
	 * out of the log prefix.
	 */
	public boolean bindIdCard(final String uid, final String tkt,
			final String devid, final String idcard, final String name,
			final OnCommonListener listener) {
		final String prefix = "[uid:" + uid + "]" + "[tkt:" + tkt + "]"
				+ "[devid:" + devid + "]"
				+ "[name:" + "\" + name + \"" + "]";
		LogUtil.d(TAG, prefix + " bindIdCard   ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildBindIdCard(uid, tkt,
							devid, idcard, name);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] bindIdCard failed(" + rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] bindIdCard code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] bindIdCard failed(Exception)", e);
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
	 * Trades the account-level uid and rtkt for an application-level tkt for appId.
	 */
	public boolean login4app(final String uid, final String rtkt,
			final String appId, final OnLogin4appListener listener) {

		final String prefix = "[login4app]" + "[uid:" + uid + "]" + "[rtkt:"
				+ rtkt + "]" + "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " login4app ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				String tkt = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildLogin4app(uid, rtkt,
							appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] login4app failed(" + rcode + ")");

					} else {
						// Read under the key "tkt", while the incoming ticket parameter is the
						// rtkt.
						tkt = agent.getString("tkt");
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] login4app ok(" + uid + "," + tkt + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] login4app failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, tkt);
					}
				}
			}

		});

		return true;
	}

	/**
	 * Logs in with a third-party id and token. The token is masked as "..." in the prefix, and the
	 * thirdid is logged under "account".
	 */
	public boolean loginThird(final String thirdId, final String thirdToken,
			final String appId, final OnLoginThirdListener listener) {

		final String prefix = "[loginThird]" + "[account:" + thirdId + "]"
				+ "[pwd:" + "..." + "]" + "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " login third ...");

		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				String tid = null;
				String accessToken = null;
				String uid = null;
				String account = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildLoginThird(thirdId,
							thirdToken, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] login third failed(" + rcode + ")");

					} else {
						// All four fields are read only on success. A failure leaves every one of
						// them null for the listener.
						tid = agent.getString("thirdid");
						uid = agent.getString("uid");
						accessToken = agent.getString("access_token");
						account = agent.getString("account");
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] login third ok(" + tid + "," + accessToken
								+ "," + uid + "," + account + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] login third failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, tid, accessToken, uid, account);
					}
				}
			}

		});

		return true;
	}

	/**
	 * Verifies an account's password by sending its MD5 hash. The outcome is only the status code.
	 */
	public boolean checkPassword(final String uid, final String account,
			final String pwd, final String appId, final OnCommonListener listener) {
		final String md5 = EncryptUtils.getMD5String(pwd);
		final String prefix = "[checkPassword]" + "[uid:" + uid + "]"
				+ "[account:" + account + "]" + "[pwd:" + "..." + "]"
				+ "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " check password ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildCheckPassword(uid,
							account, md5, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] check password failed(" + rcode + ")");

					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] check password ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] check password failed(Exception)", e);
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
	 * Asks the server whether tkt is still valid for this uid, account and appId. Only the status
	 * is reported.
	 */
	public boolean checkTKT(final String uid, final String account,
			final String tkt, final String appId,
			final OnCommonListener listener) {

		final String prefix = "[checkTKT]" + "[uid:" + uid + "]"
				+ "[account:" + account + "]" + "[tkt:" + tkt + "]"
				+ "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " check tkt ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildCheckTKT(uid,
							account, tkt, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] check tkt failed(" + rcode + ")");

					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] check tkt ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] check tkt failed(Exception)", e);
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
	 * Validates an openid and access token pair with the same kind of status-only answer.
	 */
	public boolean checkToken(final String openId, final String token,
			final String appId, final OnCommonListener listener) {
		final String prefix = "[checkToken]" + "[openid:" + openId + "]"
				+ "[access_token:" + token + "]" + "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " check token ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					// Uses the three-argument buildCheckTKT overload with openId and token in
					// place of the uid, account and tkt taken by checkTKT.
					HTTPAgent agent = requestBuilder.buildCheckTKT(openId,
							token, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] check token failed(" + rcode + ")");

					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] check token ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] check token failed(Exception)", e);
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
	 * Ends a session. It sends the uid, the ticket and the password hash, so the caller must still
	 * hold the plain password.
	 */
	public boolean logout(final String uid, final String tkt,
			final String pwd, final String appId,
			final OnCommonListener listener) {

		// Computed before Executor.execute, like the other hashed methods, so only the hash
		// crosses into the task.
		final String md5 = EncryptUtils.getMD5String(pwd);
		final String prefix = "[logout]" + "[uid:" + uid + "]" + "[tkt:" + tkt
				+ "]" + "[pwd:" + "..." + "]" + "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " logout ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildLogout(uid, tkt,
							md5, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] logout failed(" + rcode + ")");

					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] logout ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] logout failed(Exception)", e);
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
	 * Fetches an application's description and hands over the full response Bundle without picking
	 * fields.
	 */
	public boolean getAppInfo(final String appId,
			final OnBundleListener listener) {

		final String prefix = "[getAppInfo]" + "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " get appInfo ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				Bundle bundle = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildGetAppInfo(appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] get app info failed(" + rcode + ")");

					} else {
						// The whole parsed response is passed on, so keys depend entirely on the
						// server's reply.
						bundle = agent.getBundle();
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] get app info ok(" + bundle + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] get app info failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, bundle);
					}
				}
			}

		});

		return true;
	}

	/**
	 * Same flow as getAppInfo but scoped to a user. It needs uid and tkt and returns the whole
	 * response Bundle.
	 */
	public boolean getBasicUserInfo(final String uid, final String tkt,
			final String appId, final OnBundleListener listener) {

		final String prefix = "[getBasicUserInfo]" + "[uid:" + uid + "]"
				+ "[tkt:" + tkt + "]" + "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " get basic user info ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				Bundle bundle = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildGetBasicUserInfo(uid,
							tkt, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] get basic user info failed(" + rcode + ")");

					} else {
						bundle = agent.getBundle();
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] get basic user info ok(" + bundle + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] get basic user info failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, bundle);
					}
				}
			}

		});

		return true;
	}

	/**
	 * Same flow as getBasicUserInfo with the detailed-info request. The bundle is null unless
	 * rcode is 0.
	 */
	public boolean getDetailUserInfo(final String uid, final String tkt,
			final String appId, final OnBundleListener listener) {

		final String prefix = "[getDetailUserInfo]" + "[uid:" + uid + "]"
				+ "[tkt:" + tkt + "]" + "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " get detail user info ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				Bundle bundle = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildGetDetailUserInfo(
							uid, tkt, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] get detail user info failed(" + rcode
								+ ")");

					} else {
						bundle = agent.getBundle();
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] get detail user info ok(" + bundle + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] get detail user info failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, bundle);
					}
				}
			}

		});

		return true;
	}
	
	/**
	 * Base64-encodes the UTF-8 bytes of in and decodes the result back into a string. It returns
	 * "" if UTF-8 is reported unsupported; a null input throws from getBytes.
	 */
	private String b64(String in) {
		String result = "";
		try {
			// Encoding the bytes rather than the raw name keeps non-ASCII file names intact within
			// the header value.
			byte[] b = Base64.encodeBase64(in.getBytes("UTF-8"));
			result = new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(TAG, "[source:" + in + "] base64 failed(UnsupportedEncodingException)", e);
		}
		return result;
	}

	/**
	 * Reads a local image file into memory and posts it to the file-upload hosts. The URL of the
	 * stored file comes back through OnUploadLogoListener.
	 */
	public boolean uploadLogo(final String uid, final String tkt,
			final String logoUrl, final OnUploadLogoListener listener) {

		final String prefix = "[uid:" + uid + "]" + "[tkt:" + tkt + "]"
				+ "[logoUrl:" + logoUrl + "]";
		LogUtil.d(TAG, prefix + " upload logo ...");
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {
				// tkt and uid are placed into the query string exactly as given, and the channel
				// is fixed to "uac".
				String methodUrl = "/rest/2.0/upload/headimg?method=upload&access_token="
						+ tkt + "&uid=" + uid + "&channel=uac";
				
				long starttime = System.currentTimeMillis();
				RandomAccessFile photoInput = null;
				try {
					File photoFile = new File(logoUrl);
					// The file length is cast to int to size the buffer. A missing file reports
					// length 0, so the RandomAccessFile constructor is what fails, landing in the
					// Throwable catch.
					int length = (int) photoFile.length();
					photoInput = new RandomAccessFile(photoFile, "r");
					byte[] photoBytes = new byte[length];
					// readFully fills the entire buffer or throws, so the upload never sends a
					// partially read file.
					photoInput.readFully(photoBytes);
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Accept-Encoding", "deflate");
					// The file name is sent base64-encoded through b64, wrapped in double quotes.
					headers.put("Content-Disposition", "attachment, filename=\""+b64(photoFile.getName())+"\"");
					// The range covers the whole file in one piece, e.g. a 2048-byte file gives
					// "bytes 0-2047/2048".
					headers.put("Content-Range", "bytes 0-" + (photoFile.length() - 1) + "/" + photoFile.length());
					headers.put("Content-Type", "application/octet-stream");
					headers.put("Charset", "UTF-8");
					// The current time in milliseconds, as text, serves as the session id for this
					// single upload.
					headers.put("Session-ID", System.currentTimeMillis() + "");
					HTTPTransporter transporter = HTTPTransporter.createTransporter();
					// The listener below receives the transport status and raw body. Its rcode
					// parameter is reassigned there to fold the server's own JSON code into the
					// reported status.
					transporter.upload(Host.FileUpload.getHosts(), methodUrl, photoBytes, headers, new OnRequestListener() {
						@Override
						public void onRequest(int rcode, byte[] body) {
							if (null != listener) {
								String fileUrl = "";
								// Only a transport success is parsed. Any other transport code
								// goes straight to the listener with fileUrl "".
								if (rcode == 0) {
									try {
										String jsonStr = new String(body, "UTF-8");
										JSONObject resultJson = new JSONObject(jsonStr);
										int codeInt = resultJson.getInt("code");
										// The body's JSON "code" must be 200. Any other value is
										// logged and downgraded to rcode 1 with an empty URL.
										if(200 == codeInt){
											fileUrl = resultJson.getString("detail");
										}else{
											LogUtil.e(TAG, prefix + "upload file failed! file server rtncode:" + codeInt);
											rcode = 1;
										}
									} catch (Exception e) {
										// Covers a body that is not UTF-8 JSON or lacks "code" or
										// "detail". fileUrl is still "" unless "detail" was read
										// before the failure.
										rcode = 1;
										LogUtil.e(TAG, prefix + "upload file failed! ", e);
									}finally {
										// Fires in every parsing outcome, so a transport success
										// always produces exactly one listener call.
										listener.onDone(rcode, fileUrl);
									}
								}else{
									listener.onDone(rcode, fileUrl);
								}
							}
						}
					});
				} catch (Throwable e) {
					long millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] get logo failed(Throwable)", e);
					// Failures before or during the upload call report null, whereas failures
					// inside the response callback report "". Callers should treat both as no URL.
					if (null != listener) {
						listener.onDone(1, null);
					}
				}finally{
					// The bytes are already in memory, so closing the file here does not affect
					// the upload's data.
					try {
						if (null != photoInput) {
							photoInput.close();
							photoInput = null;
						}
					} catch (IOException e) {
						LogUtil.e(TAG, prefix + "] close file failed(Throwable)", e);
					}
				}
			}
		});

		return true;
	}

	/**
	 * Sends a key and value pair for the user's head image and returns the response Bundle on
	 * success. It runs as a plain Runnable rather than a RunNoThrowable carrying the prefix.
	 */
	public boolean updateHeadImage(final String uid,final String tkt,final String key,final String value,
			final String appId,final OnBundleListener listener) {

		final String prefix = "[updateHeadImage]" + "[uid:" + uid + "]" + "[tkt:"+ tkt + "]"+ "[key:"+ key + "]"+ "[value:"+ value + "]" +"[appId:" + appId + "]";
		LogUtil.d(TAG, prefix +"update user head image...");
		
		Executor.execute(new Runnable() {
			
			@Override
			public void run() {

				int rcode = 1;
				Bundle resp = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildUpdateHeadImage(uid,tkt,key,value,appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] update head image failed(" + rcode + ")");

					} else {
						rcode = 0;
						// The bundle is taken after rcode is set to 0. If getBundle throws, the
						// catch leaves rcode at 0 and resp at null.
						resp = agent.getBundle();
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] update head image ok!");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] update head image failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, resp);
					}
				}
			
		
				
			}
		});
		
		return true;
	}
	
	
	
	/**
	 * Updates one named profile field, key, to value. The outcome is only the status code.
	 */
	public boolean updateUserItem(final String uid,final String tkt, final String key,final String value,
			final String appId,final OnCommonListener listener) {

		final String prefix = "[updateUserItem]" + "[uid:" + uid + "]" + "[tkt:"+ tkt + "]"+ "[key:"+ key + "]"+ "[value:"+ value + "]" +"[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + "] update user item ...");

		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildUpdateUserItem(uid, tkt, key, value, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] update user item failed(" + rcode + ")");

					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] update user item ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] update user item failed(Exception)", e);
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
	 * Asks whether uid has already authorized appId for the given scope. rcode 0 means yes as far
	 * as this code can tell; any other value is the server's or the generic failure code.
	 */
	public boolean checkAuthorized(final String uid, final String appId,final String scope,
			final OnCommonListener listener) {

		final String prefix = "[checkAuthorized]" + "[uid:" + uid + "]"+ "[appId:" + appId + "]"+ "[scope:" + scope + "]";
		LogUtil.d(TAG, prefix + "] check authorized ...");
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildCheckAuthorized(uid, appId,scope);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] check authorized failed(" + rcode + ")");

					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] check authorized ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] check authorized failed(Exception)", e);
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
	 * Requests an access token directly for uid and tkt. It also returns the openid, the refresh
	 * token, the lifetime and the two ID-card flags.
	 */
	public boolean getTokenImplicit(final String uid, final String tkt,
			final String appId, final String scope,
			final OnTokenListener listener) {

		final String prefix = "[uid:" + uid + "]" + "[tkt:" + tkt + "]"
				+ "[appId:" + appId + "]" + "[scope:" + scope + "]";
		LogUtil.d(TAG, prefix + " get token ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				String openId = null;
				String accessToken = null;
				String refreshToken = null;
				long expiresin = 0l;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				// Defaults reported whenever the flags are missing or unparseable: 0 for setidcard
				// and 1 for setidcardskip.
				int setidcard = 0;
				int setidcardskip = 1;

				try {
					HTTPAgent agent = requestBuilder.buildGetTokenImplicit(uid,
							tkt, appId, scope);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] get token implicit failed(" + rcode + ")");

					} else {

						openId = agent.getString("openid");
						accessToken = agent.getString("access_token");
						refreshToken = agent.getString("refresh_token");
						String expire = agent.getString("expires_in");
						// expires_in arrives as a string. If it is not a number, the outer catch
						// runs with rcode still 1, even though openId and the tokens are already
						// filled, so callers must check rcode first.
						expiresin = Long.valueOf(expire);
						
						// 实名标记缺失或为空时保留默认值，不影响已拿到的令牌
						try{
							String setidcardValue = agent.getString("setidcard");
							String setidcardskipValue = agent.getString("setidcardskip");
							setidcard = Integer.parseInt(setidcardValue);
							setidcardskip = Integer.parseInt(setidcardskipValue);
						}catch(NumberFormatException e){}
						
						// A transport success without an openid or an access token is reported as
						// 1007. For example openid "x" with an empty access_token gives 1007, and
						// the values are still passed on.
						if (TextUtils.isEmpty(openId)) {
							rcode = 1007;
							LogUtil.e(TAG, prefix + "[millis:" + millis
									+ "] get token implicit invalid(" + openId
									+ "," + accessToken + "," + refreshToken
									+ "," + expiresin + ")");

						} else if (TextUtils.isEmpty(accessToken)) {
							rcode = 1007;
							LogUtil.e(TAG, prefix + "[millis:" + millis
									+ "] get token implicit invalid(" + openId
									+ "," + accessToken + "," + refreshToken
									+ "," + expiresin + ")");

						} else {
							rcode = 0;
							LogUtil.i(TAG, prefix + "[millis:" + millis
									+ "] get token implicit ok(" + openId + ","
									+ accessToken + "," + refreshToken + ","
									+ expiresin + ")");
						}
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					// The elapsed time is recomputed here but not included in this failure log
					// line.
					LogUtil.e(TAG, prefix + "] get token implicit failed(Exception)", e);
				}finally {
					if (null != listener) {
						listener.onDone(rcode, openId, accessToken,refreshToken, expiresin,setidcard,setidcardskip);
					}
				}

			}
		});
		return true;
	}

	/**
	 * Requests an authorization code for uid, tkt, appId and scope along with the two ID-card
	 * flags. It runs as a plain Runnable.
	 */
	public boolean getAuthCode(final String uid, final String tkt,
			final String appId, final String scope,
			final OnAuthCodeListener listener) {

		final String prefix = "[uid:" + uid + "]" + "[tkt:" + tkt + "]"
				+ "[appId:" + appId + "]" + "[scope:" + scope + "]";
		LogUtil.d(TAG, prefix + " get auth code ...");
		
		Executor.execute(new Runnable() {
			@Override
			public void run() {
				int rcode = 1;
				String code = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				int setidcard = 0;
				int setidcardskip = 1;
				try {
					HTTPAgent agent = requestBuilder.buildGetAuthCode(uid, tkt,
							appId, scope);
					agent.execute();
					millis = System.currentTimeMillis() - starttime;
					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis + "] get auth code failed(" + rcode + ")");
					} else {
						code = agent.getString("code");
						// Integer.parseInt throws NumberFormatException for null or non-numeric
						// text, so a missing flag just keeps the defaults 0 and 1.
						try{
							String setidcardValue = agent.getString("setidcard");
							String setidcardskipValue = agent.getString("setidcardskip");
							setidcard = Integer.parseInt(setidcardValue);
							setidcardskip = Integer.parseInt(setidcardskipValue);
						}catch(NumberFormatException e){}
						// An empty code turns a transport success into 5001, so rcode is 0 only
						// when a non-empty code arrived.
						if (TextUtils.isEmpty(code)) {
							rcode = 5001;
							LogUtil.e(TAG, prefix + "[millis:" + millis+ "] get auth code invalid(" + code + ")");
						} else {
							rcode = 0;
							LogUtil.i(TAG, prefix + "[millis:" + millis+ "] get auth code ok(" + code+ ")");
						}
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "] get auth code failed(Exception)",e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, code, setidcard, setidcardskip);
					}
				}
			
			}
		});
		return true;
	}

	/**
	 * Issues the same auth-code request as getAuthCode but reports whether an ID card is set and
	 * its value, instead of the skip flag.
	 */
	public boolean getIdCard(final String uid, final String tkt,
			final String appId, final String scope,
			final OnIdCardListener listener) {

		final String prefix = "[uid:" + uid + "]" + "[tkt:" + tkt + "]"
				+ "[appId:" + appId + "]" + "[scope:" + scope + "]";
		LogUtil.d(TAG, prefix + " get auth code ...");
		
		Executor.execute(new Runnable() {
			
			@Override
			public void run() {

				int rcode = 1;
				String code = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				// -1 marks that the flag was never parsed, which is distinct from any value the
				// server sends.
				int isSetIdCard = -1;
				String idCard = "";

				try {
					HTTPAgent agent = requestBuilder.buildGetAuthCode(uid, tkt,appId, scope);
					agent.execute();
					millis = System.currentTimeMillis() - starttime;
					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, "[millis:" + millis + "] get auth code failed(" + rcode + ")");
					} else {
						code = agent.getString("code");
						try{
							String set_id_card = agent.getString("setidcard");
							
							isSetIdCard = Integer.parseInt(set_id_card);
							// Read only after the flag parses, so a bad flag leaves idCard as ""
							// even if the response contained one.
							idCard = agent.getString("idcard");
							
							LogUtil.i(TAG, "isSetIdCard:" + isSetIdCard);
						}catch(NumberFormatException e){
							LogUtil.e(TAG, "get auth code failed(NumberFormatException)", e);
						}
						// As in getAuthCode, success requires a non-empty code, whatever the
						// ID-card fields held.
						if (TextUtils.isEmpty(code)) {
							rcode = 5001;
							LogUtil.e(TAG, "[millis:" + millis+ "] get id card invalid(" + code + ")");
						} else {
							rcode = 0;
							LogUtil.i(TAG, "[millis:" + millis+ "] get id card ok(" + code+ ")");
						}
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, "get id card failed(Exception)",e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, code, isSetIdCard, idCard);
					}
				}
			
			}
		});
		return true;
	}
	
	/**
	 * Asks whether the SIM identified by ccid and imsi is already linked to a phone number.
	 * deviceId and deviceModel appear only in the log prefix and are not sent.
	 */
	public boolean checkPresentOnActivate(final String ccid, final String imsi,
			final String deviceId, final String deviceModel,
			final String appId, final OnCheckActivateListener listener) {

		final String prefix = "[ccid:" + ccid + "]" + "[imsi:" + imsi + "]"
				+ "[deviceId:" + deviceId + "]" + "[deviceModel:" + deviceModel
				+ "]" + "[appId:" + appId + "]";

		LogUtil.d(TAG, prefix + " check present on activate ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				String phone = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder
							.buildCheckPresentOnActivate(ccid, imsi, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						// The phone is read on the failure branch too, so a refusal can still
						// carry the number the server associated with the SIM.
						phone = agent.getString("phone");
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] check present on activate failed("
								+ rcode + "," + phone + ")");

					} else {
						rcode = 0;
						phone = agent.getString("phone");
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] check present on activate code ok("
								+ phone + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] check present on activate failed(Exception)",
							e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, phone);
					}
				}
			}

		});

		return true;
	}

	/**
	 * Polls the activation status for simId. A success carries the phone together with the uid and
	 * ticket for it.
	 */
	public boolean pollingOnActivate(final String simId,
			final String deviceId, final String deviceModel,
			final String appId, final OnActivateListener listener) {

		final String prefix = "[simId:" + simId + "]" + "[deviceId:" + deviceId
				+ "]" + "[deviceModel:" + deviceModel + "]" + "[appId:" + appId
				+ "]";

		LogUtil.d(TAG, prefix + " polling on activate ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				String phone = null;
				String uid = null;
				String rtkt = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildPollingOnActivate(
							simId, appId);

					// Each call performs exactly one request. Any repetition has to come from the
					// caller invoking this method again.
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						phone = agent.getString("phone");
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] polling on activate failed(" + rcode
								+ "," + phone + ")");
					} else {
						phone = agent.getString("phone");
						uid = agent.getString("uid");
						// The ticket is read under "tkt" but delivered in the listener's rtkt
						// position.
						rtkt = agent.getString("tkt");
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] polling on activate code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] polling on activate failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, phone, uid, rtkt);
					}
				}
			}

		});

		return true;
	}

	/**
	 * Requests a one-time login code for phone. A hash of the phone joined to a fixed string is
	 * sent with it.
	 */
	public boolean dynamicLoginGetActivateCode(final String phone,
			final String appId, final OnCommonListener listener) {

		// Like the password hashes, this is computed on the caller's thread before the task
		// starts.
		final String md5 = EncryptUtils.getMD5String(phone + "SIGN_SALT_PLACEHOLDER");
		final String prefix = "[phone:" + phone + "]" + "[appId:" + appId
				+ "]";
		LogUtil.d(TAG, prefix + " dynamic login get activate code ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder
							.buildDynamicLoginGetActivateCode(phone, appId, md5);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis + "] dynamic login get activate code failed(" + rcode + "," + phone + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] dynamic login get activate code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(
							TAG,
							prefix
									+ "[millis:"
									+ millis
									+ "] dynamic login get activate code failed(Exception)",
							e);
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
	 * 获取手机注册的验证码
	 * 
	 * @param phone
	 *            用户手机号
	 */
	public boolean registerPhoneGetActivateCode(final String phone,
			final String appId, final OnCommonListener listener) {

		// Requests a registration code for phone. The result is only the status code, so the code
		// itself must arrive by other means.
		final String prefix = "[phone:" + phone + "]" + "[appId:" + appId
				+ "]";
		LogUtil.d(TAG, prefix + " register phone get activate code ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					HTTPAgent agent = requestBuilder
							.buildRegisterPhoneGetActivateCode(phone, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] register phone get activate code failed("
								+ rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] register phone get activate code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(
							TAG,
							prefix
									+ "[millis:"
									+ millis
									+ "] register phone get activate code failed(Exception)",
							e);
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
	 * 
	 * 手机注册
	 * 
	 * @param phone
	 *            用户手机号
	 * @param password
	 *            明文密码
	 * @param nickname
	 *            昵称
	 */
	public boolean registerPhone(final String phone,
			final String activateCode, final String password,
			final String nickname, final String appId,
			final OnRegisterListener listener) {
		// The password is hashed before sending, and only the "..." mask reaches the log.
		final String md5 = EncryptUtils.getMD5String(password);

		final String prefix = "[phone:" + phone + "]" + "[code:"
				+ activateCode + "]" + "[pwd:" + "..." + "]" + "[nickname:"
				+ nickname + "]" + "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " register phone ...");

		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				String uid = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					HTTPAgent agent = requestBuilder.buildRegisterPhone(phone,
							activateCode, md5, nickname, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] register phone failed(" + rcode + ")");
					} else {
						rcode = 0;
						// The new account's id comes from the "accountid" key, not "uid".
						uid = agent.getString("accountid");
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] register phone ok(" + uid + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] register phone failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, uid);
					}
				}
			}

		});

		return true;
	}

	/**
	 * 
	 * 获取转发手机号码的验证码
	 * 
	 * @param phone
	 *            用户手机号
	 */
	public boolean forwardPhoneGetActivateCode(final String phone,
			final String appId, final OnCommonListener listener) {
		// Same status-only flow as the registration code request, but it builds the
		// forwarding-code request.
		final String prefix = "[phone:" + phone + "]" + "[appId:" + appId
				+ "]";
		LogUtil.d(TAG, prefix + " forward phone get activate code ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					HTTPAgent agent = requestBuilder
							.buildForwardPhoneGetActivateCode(phone, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] forward phone get activate code failed("
								+ rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] forward phone get activate code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] forward phone get activate code failed(Exception)",
							e);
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
	 * 
	 * 转发手机号码
	 * 
	 * @param phone  用户手机号
	 * @param activateCode  验证码
	 * @param uid 原始账号
	 * @param password 明文密码
	 */
	public boolean forwardPhone(final String phone, final String activateCode,
			final String uid, final String password, final String appId,
			final OnCommonListener listener) {
		// Sends the phone, its one-time code, the uid and the hashed password together in one
		// request.
		final String md5 = EncryptUtils.getMD5String(password);
		final String prefix = "[phone:" + phone + "]" + "[activateCode:"
				+ activateCode + "]" + "[uid:" + uid + "]" + "[pwd:" + "..."
				+ "]" + "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " forward phone ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildForwardPhone(phone,
							activateCode, uid, md5, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] forward phone failed(" + rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] forward phone code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					// The exception log line is worded as a bind-phone failure, so search the logs
					// under that text as well.
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] bind phone failed(Exception)", e);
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
	 * 
	 * 转发第三方
	 * 
	 * @param thirdid  第三方ID
	 * @param account 账户名称
	 * @param password 明文密码
	 */
	public boolean forwardThird(final String thirdid, final String account,
			final String password, final String appId,
			final OnCommonListener listener) {
		
		// Sends the third-party id with the account name and the password hash. The outcome is
		// only the status code.
		final String md5 = EncryptUtils.getMD5String(password);
		final String prefix = "[tid:" + thirdid + "]" + "[account:" + account
				+ "]" + "[pwd:" + "..." + "]" + "[appId:" + appId + "]";

		LogUtil.d(TAG, prefix + " forward third ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildForwardThird(
							thirdid, account, md5, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] forward third failed(" + rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] forward third code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] forward third failed(Exception)", e);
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
	 * 
	 * 获取绑定手机号码的验证码
	 * 
	 * @param phone 用户手机号
	 */
	public boolean bindPhoneGetActivateCode(final String phone,
			final String appId, final OnCommonListener listener) {
		// Requests a code for binding phone to an account. Only the status is reported.
		final String prefix = "[phone:" + phone + "]" + "[appId:" + appId
				+ "]";

		LogUtil.d(TAG, prefix + " bind phone get activate code ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					HTTPAgent agent = requestBuilder
							.buildBindPhoneGetActivateCode(phone, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] bind phone get activate code failed("
								+ rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] bind phone get activate code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] bind phone get activate code failed(Exception)",
							e);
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
	 * 
	 * 绑定手机号码
	 * 
	 * @param phone 用户手机号
	 * @param activateCode 验证码
	 * @param uid 用户ID
	 * @param password  明文密码
	 */
	public boolean bindPhone(final String phone, final String rtkt, final String activateCode,
			final String uid, final String password, final String appId,
			final OnCommonListener listener) {
		// rtkt is passed to the builder but left out of the log prefix.
		final String md5 = EncryptUtils.getMD5String(password);
		final String prefix = "[phone:" + phone + "]" + "[activateCode:"
				+ activateCode + "]" + "[uid:" + uid + "]" + "[pwd:" + "..."
				+ "]" + "[appId:" + appId + "]";

		LogUtil.d(TAG, prefix + " bind phone ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildBindPhone(phone, rtkt,
							activateCode, uid, md5, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] bind phone failed(" + rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] bind phone code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] bind phone failed(Exception)", e);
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
	 * 
	 * 绑定邮箱
	 * 
	 * @param email 邮箱
	 * @param uid 账户ID
	 * @param password 明文密码
	 */
	public boolean bindEmail(final String email, final String uid, final String tkt,
			final String password, final String appId,
			final OnCommonListener listener) {
		// Binds email to the account after verifying the password hash and ticket.
		final String md5 = EncryptUtils.getMD5String(password);
		final String prefix = "[email:" + email + "]" + "[uid:" + uid + "]"
				+ "[pwd:" + "..." + "]" + "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " bind email ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					// The builder takes tkt before uid, the reverse of this method's own parameter
					// order.
					HTTPAgent agent = requestBuilder.buildBindEmail(email, tkt,
							uid, md5, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] bind email failed(" + rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] bind email code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] bind email failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode);
					}
				}
			}

		});

		return true;
	}

	// ////////////////////////////////////////////////////////////////// 重设密码

	/**
	 * 
	 * 获取重设密码（手机号码）验证码
	 * 
	 * @param phone 用户手机号
	 */
	public boolean findpwdPhoneGetActivateCode(final String phone,
			final String appId, final OnCommonListener listener) {
		// Requests a password-reset code for phone with the usual status-only result.
		final String prefix = "[phone:" + phone + "]" + "[appId:" + appId
				+ "]";
		LogUtil.d(TAG, prefix + " findpwd phone get activate code ...");
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					HTTPAgent agent = requestBuilder
							.buildFindpwdPhoneGetActivateCode(phone, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] findpwd phone get activate code failed("
								+ rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] findpwd phone get activate code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] findpwd phone get activate code failed(Exception)",
							e);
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
	 * 
	 * 手机重置密码设置新密码
	 * 
	 * @param phone 用户手机号
	 * @param activateCode 验证码
	 * @param newpassword 明文密码
	 */
	public boolean findpwdPhoneSetPwd(final String phone,
			final String activateCode, final String newpassword,
			final String appId, final OnCommonListener listener) {
		// The new password is hashed before being sent along with the phone and the reset code.
		final String md5 = EncryptUtils.getMD5String(newpassword);
		final String prefix = "[phone:" + phone + "]" + "[activateCode:"
				+ activateCode + "]" + "[pwd:" + "..." + "]" + "[appId:" + appId
				+ "]";
		LogUtil.d(TAG, prefix + " findpwd phone set pwd ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					HTTPAgent agent = requestBuilder.buildFindpwdPhoneSetPwd(
							phone, activateCode, md5, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] findpwd phone set pwd failed(" + rcode
								+ ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] findpwd phone set pwd ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] findpwd phone set pwd failed(Exception)", e);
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
	 * 发送重置密码的邮件
	 * 
	 * @param email 邮箱
	 */
	public boolean findpwdEmail(final String email, final String appId,
			final OnCommonListener listener) {
		// Asks the server to email reset instructions to email. No code or secret comes back.
		final String prefix = "[email:" + email + "]" + "[appId:" + appId
				+ "]";
		LogUtil.d(TAG, prefix + " findpwd email ...");
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					HTTPAgent agent = requestBuilder.buildFindpwdEmail(email,
							appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] findpwd email failed(" + rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] findpwd email ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] findpwd email failed(Exception)", e);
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
	 * 
	 * 一键注册
	 * 
	 * @param appId 应用ID
	 */
	public boolean registerQuickly(final String appId,
			final OnRegisterQuicklyListener listener) {
		// Creates an account with server-chosen credentials. The server's uid, account, password
		// and nickname all go to the listener.
		final String prefix = "[appId:" + appId + "]";
		LogUtil.d(TAG, prefix + " register quickly ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				String uid = null;
				String account = null;
				String password = null;
				String nickname = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					HTTPAgent agent = requestBuilder.buildQuickRegister(appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] register quickly failed(" + rcode + ")");
					} else {
						uid = agent.getString("accountid");
						account = agent.getString("account");
						// The plain password from the response is passed to the listener but shown
						// as "..." in the log.
						password = agent.getString("pwd");
						nickname = agent.getString("nickname");
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] register quickly ok(" + uid + "," + account
								+ "," + "..." + "," + nickname + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] register quickly failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, uid, account, password, nickname);
					}
				}

			}
		});

		return true;
	}

	/**
	 * 修改密码
	 * 
	 * @param uid 用户ID
	 * @param oldPassword 明文旧密码
	 * @param newPassword 明文新密码
	 */
	public boolean changePassword(final String uid, final String tkt,
			final String oldPassword, final String newPassword,
			final String appId, final OnCommonListener listener) {
		// Both passwords are hashed on the caller's thread. Only their hashes are captured by the
		// task.
		final String oldmd5 = EncryptUtils.getMD5String(oldPassword);
		final String newmd5 = EncryptUtils.getMD5String(newPassword);
		final String prefix = "[uid:" + uid + "]" + "[oldpwd:" + "..." + "]"
				+ "[newpwd:" + "..." + "]" + "[appId:" + appId + "]";

		LogUtil.d(TAG, prefix + " change password ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					// The request is built by buildSetPwd, with the old hash before the new one.
					HTTPAgent agent = requestBuilder.buildSetPwd(uid, tkt,
							oldmd5, newmd5, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] change password failed(" + rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] change password result(" + rcode + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] change password failed(Exception)", e);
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
	 * Downloads logoUrl through HTTPTransporter and hands the status and bytes to the listener
	 * from the download callback.
	 */
	public boolean downLogo(final String logoUrl,
			final OnDownLogoListener listener) {
		final String prefix = "[logoUrl:" + logoUrl + "]";
		LogUtil.d(TAG, prefix + " download logo ...");
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {
				final long starttime = System.currentTimeMillis();
				try {
					HTTPTransporter transporter = HTTPTransporter
							.createTransporter();
					// The download listener receives HTTPTransporter's status and body as they
					// are. The elapsed time logged there is measured from when this task started.
					transporter.download(logoUrl,
							new HTTPTransporter.OnDownloadListener() {
								@Override
								public void onDownload(int rcode, byte[] body) {
									long millis = System.currentTimeMillis()
											- starttime;
									LogUtil.i(TAG, prefix + "[millis:" + millis
											+ "] download logo result(" + rcode
											+ ")");
									if (null != listener) {
										listener.onDone(rcode, body);
									}
								}
							}, null);
				} catch (Throwable e) {
					// Reached only if creating the transporter or starting the download throws.
					// The listener then gets 1 and null once.
					long millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] download logo failed(Throwable)", e);
					if (null != listener) {
						listener.onDone(1,
								null);
					}
				}
			}

		});

		return true;
	}

	/**
	 * Returns a local file path for a user photo, downloading it only when no cached copy exists
	 * yet.
	 */
	public boolean getUserLogo(final String uid, final String photoUrl,
			final OnGetUserLogoListener listener) {
		final String prefix = "[logoUrl:" + photoUrl + "]" + "[uid:" + uid
				+ "]";
		LogUtil.d(TAG, prefix + " get User Logo ...");

		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {
				final long starttime = System.currentTimeMillis();
				// 缓存处理
				String filePath = PhotoUtil.createCacheFilepath(photoUrl);
				// The cache location comes from PhotoUtil.createCacheFilepath, so the same
				// photoUrl always maps to the same file.
				final File photoFile = new File(filePath);
				// A cache hit returns immediately with rcode 0 and the existing absolute path,
				// without any network request.
				if (false == photoFile.exists()) {
					// downLogo queues a second task, so on a cache miss the listener is called
					// from that download's callback and not from this task.
					downLogo(photoUrl, new OnDownLogoListener() {
						@Override
						public void onDone(int rcode, byte[] content) {
							// 处理网络响应
							long millis = System.currentTimeMillis() - starttime;
							LogUtil.i(TAG, prefix + "[millis:" + millis
									+ "] get User Logo  result(" + rcode + ")");
							if (null != listener) {
								if (0 == rcode) {
									// The downloaded bytes are written to the cache file, and the
									// path savePhoto returns is passed to the listener.
									String photoPath = PhotoUtil.savePhoto(
											photoFile, content);
									listener.onDone(rcode, photoPath);
								} else {
									listener.onDone(rcode, null);
								}
							}
						}
					});
				} else {
					listener.onDone(0, photoFile.getAbsolutePath());
				}
			}

		});
		return true;
	}

	/**
	 * Fetches the user's total score for appId as a single int, 0 on failure.
	 */
	public boolean getTotalScore(final String uid, final String tkt,
			final String appId, final OnTotalScoreListener listener) {
		final String prefix = "[uid:" + uid + "][tkt:" + tkt + "][appId:"
				+ appId + "]";
		LogUtil.d(TAG, prefix + " get total score ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				int totalScore = 0;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildGetTotalScore(uid,
							tkt, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] get total score failed(" + rcode + ")");

					} else {

						// agent.getInt reads "total_score". If it throws, the catch leaves rcode 1
						// and totalScore 0.
						totalScore = agent.getInt("total_score");

						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] get total score ok(" + totalScore + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] get total score failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, totalScore);
					}
				}
			}

		});
		return true;
	}

	/**
	 * Fetches three score figures in one request: total, already exchanged and still exchangeable.
	 */
	public boolean getDetailScoreInfo(final String uid, final String tkt,
			final String appId, final OnDetailScoreInfoListener listener) {
		final String prefix = "[uid:" + uid + "][tkt:" + tkt + "][appId:"
				+ appId + "]";
		LogUtil.d(TAG, prefix + " get detail score info ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				int total = 0;
				int exchanged = 0;
				int exchangable = 0;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildGetDetailScoreInfo(
							uid, tkt, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] get detail score info failed(" + rcode
								+ ")");

					} else {
						// Each read happens in turn. An exception after the first read leaves
						// rcode 1 even though some figures are already set.
						total = agent.getInt("total_score");
						exchanged = agent.getInt("exchanged_score");
						exchangable = agent.getInt("exchangable_score");

						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] get detail score info ok(" + total + ","
								+ exchanged + "," + exchangable + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] get detail score info failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, total, exchanged, exchangable);
					}
				}
			}

		});
		return true;
	}

	/**
	 * Builds its request with buildGetDetailScoreInfo and reads "exchange_rate" from the reply.
	 */
	public boolean getExchangeRate(final String uid, final String tkt,
			final String appId, final OnExchangeRateListener listener) {
		final String prefix = "[uid:" + uid + "][tkt:" + tkt + "][appId:"
				+ appId + "]";
		LogUtil.d(TAG, prefix + " get exchange rate ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				int rate = 0;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildGetDetailScoreInfo(
							uid, tkt, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] get exchange rate failed(" + rcode + ")");

					} else {
						// rate stays 0 unless this read succeeds. rcode is set to 0 only after it.
						rate = agent.getInt("exchange_rate");

						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] get exchange rate ok(" + rate + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] get exchange rate failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, rate);
					}
				}
			}

		});
		return true;
	}

	/**
	 * Fetches one page of exchange records. pageOffset, pageSize and pageNum are forwarded
	 * unchanged.
	 */
	public boolean getExchangeRecords(final String uid, final String tkt,
			final String appId, final int pageOffset, final int pageSize,
			final int pageNum, final OnBundlesListener listener) {
		final String prefix = "[uid:" + uid + "][tkt:" + tkt + "][appId:"
				+ appId + "][pageOffset:" + pageOffset + "][pageSize:"
				+ pageSize + "][pageNum:" + pageNum + "]";
		LogUtil.d(TAG, prefix + " get exchange records ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				List<Bundle> bundles = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					// An empty string is passed in the fourth builder slot, between appId and the
					// paging values.
					HTTPAgent agent = requestBuilder.buildGetExchangeRecords(
							uid, tkt, appId, "", pageOffset, pageSize, pageNum);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] get exchange records failed(" + rcode
								+ ")");

					} else {

						bundles = agent.getBundles();

						rcode = 0;
						// The log reports how many records arrived by calling bundles.size().
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] get exchange records ok("
								+ bundles.size() + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] get exchange records failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, bundles);
					}
				}
			}

		});
		return true;
	}

	/**
	 * Same paging contract as getExchangeRecords but for consumption records.
	 */
	public boolean getConsumeRecords(final String uid, final String tkt,
			final String appId, final int pageOffset, final int pageSize,
			final int pageNum, final OnBundlesListener listener) {
		final String prefix = "[uid:" + uid + "][tkt:" + tkt + "][appId:"
				+ appId + "][pageOffset:" + pageOffset + "][pageSize:"
				+ pageSize + "][pageNum:" + pageNum + "]";
		LogUtil.d(TAG, prefix + " get consume records ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				List<Bundle> bundles = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					// The fourth builder argument is again "", with the paging values following it
					// unchanged.
					HTTPAgent agent = requestBuilder.buildGetConsumeRecords(
							uid, tkt, appId, "", pageOffset, pageSize, pageNum);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] get consume records failed(" + rcode + ")");

					} else {

						bundles = agent.getBundles();

						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] get consume records ok(" + bundles.size()
								+ ")");
					}
				} catch (Exception e) {
					// Unlike the other catch blocks, this one does not recompute millis, so the
					// logged time is whatever was last measured, possibly 0.
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] get consume records failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, bundles);
					}
				}
			}

		});
		return true;
	}

	/**
	 * Exchanges a third-party app token for a local session. The local uid, account and rtkt come
	 * back with the third party's user id and nickname.
	 */
	public boolean thirdOauth(final String inputaccount, final String appid, final String tappname
			, final String tappid, final String ttoken, final OnThirdLoginOauthListener listener) {
		final String prefix = "[appid:" + appid + "][tappname:" + tappname + "][tappid:"
				+ tappid + "][ttoken:" + ttoken + "]";
		LogUtil.d(TAG, prefix + " third Oauth...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				String ruid= null;
				String raccount = null;
				String rrtkt= null;
				String rtuid= null;
				String rnickname= null; 

				try {
					HTTPAgent agent = requestBuilder.buildThidOauth(appid, tappname, tappid, ttoken);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					// The code is taken from the agent before branching, so the listener sees the
					// server's real code, 0 or 7004 on the success branch.
					rcode = agent.getRcode();
					// 7004 is treated as success as well
					if (rcode == 7004 || rcode == 0) {
						
						ruid = agent.getString("uid");
						raccount = agent.getString("account");
						rrtkt = agent.getString("rtkt");
						rtuid = agent.getString("tuid");
						rnickname = agent.getString("tnickname");

						LogUtil.i(TAG, prefix + "[millis:" + millis+ "] third Oauth code ok");
					} else {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] third Oauth failed(" + rcode + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis + "] third Login Qihoo failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, ruid, raccount, rrtkt, rtuid, rnickname);
					}
				}
			}

		});
		return true;
	}
	/**
	 * Logs in with third-party credentials and creates a temporary local account for them. uid,
	 * account and rtkt come back on success.
	 */
	public boolean thirdLoginAndCreateTemp(final String inputaccount, final String appid, final String tappname, final String tappid
			, final String tuid, final String tnickname, final String ttoken, final OnThirdLoginAndCreateTempListener listener) {
		final String prefix = "[appid:" + appid + "][tappname:" + tappname + "][tappid:"
				+ tappid + "][tuid:" + tuid + "][tnickname:" + tnickname + "][ttoken:" + ttoken + "]";
		LogUtil.d(TAG, prefix + " third Login And Create Temp Account ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				String ruid= null;
				String rrtkt = null;
				String account=null;

				try {
					// All six third-party parameters go to the builder unchanged, and ttoken is
					// also written to the log prefix.
					HTTPAgent agent = requestBuilder.buildThirdLoginAndCreateTemp(appid, tappname,tappid, tuid, tnickname, ttoken);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] third Login And Create Temp Account failed(" + rcode + ")");
					} else {
						rcode = 0;
						ruid= agent.getString("uid");
						account= agent.getString("account");
						rrtkt = agent.getString("rtkt");
						
						
						LogUtil.i(TAG, prefix + "[millis:" + millis+ "] third Login And Create Temp Account code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] third Login And Create Temp Account failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, ruid,account, rrtkt);
					}
				}
			}

		});
		return true;
	}
	
	
	/**
	 * Logs in through a third party and binds it to an existing local account identified by
	 * account and password.
	 */
	public boolean thirdLoginAndBind(final String inputaccount, final String appid,final String account, final String password, final String tappname, final String tappid
			,final String tuid ,final String tnickname, final String ttoken, final OnThirdLoginAndBindListener listener) {
		// Only the hash of password is sent, and the log prefix masks it as "...".
		final String md5 = EncryptUtils.getMD5String(password);
		final String prefix = "[appid:" + appid + "][account:" + account + "][password:" + "..." +
				 "][tappname:" + tappname + "][tappid:"
				 + tappid + "][tuid:" + tuid + "][tnickname:" + tnickname + "][ttoken:" + ttoken + "]";
		LogUtil.d(TAG, prefix + " third Login And Bind  ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				String ruid= null;
				String rrtkt = null;

				

				try {
					HTTPAgent agent = requestBuilder.buildThidLoginAndBind(appid,account, md5,tappname,tappid,tuid,tnickname,ttoken);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] third Login And Bind failed(" + rcode + ")");
					} else {

						rcode = 0;
						ruid= agent.getString("uid");
						rrtkt = agent.getString("rtkt");
						
						LogUtil.i(TAG, prefix + "[millis:" + millis+ "]third Login And Bind code ok");


					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] third Login And Bind failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, ruid,rrtkt);
					}
				}
			}

		});
		return true;
	}
	
	
	/**
	 * Links a third-party account to the user identified by uid and tkt. The third-party id,
	 * nickname and "istmp" flag are returned.
	 */
	public boolean thirdBind(final String appid,final String uid,final String tkt, final String tappname, final String tappid
			, final String ttoken, final OnThirdBindListener listener) {
		
		final String prefix = "[appid:" + appid + "][uid:" + uid + "][tkt:" + tkt +  "][tappname:" + tappname + "][tappid:"
		 + tappid + "][ttoken:" + ttoken + "]";
		LogUtil.d(TAG, prefix + " third Bind  ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				String tuid=null;
				String tnickname=null;
				String isSupportUnbind=null;
				

				try {
					HTTPAgent agent = requestBuilder.buildThidBind(appid,uid,tkt, tappname, tappid,ttoken);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] third Bind failed(" + rcode + ")");
					} else {

						rcode = 0;
						tuid = agent.getString("tuid");
						tnickname= agent.getString("tnickname");
						// Stored as the raw string from "istmp". No conversion is applied.
						isSupportUnbind= agent.getString("istmp");
						LogUtil.i(TAG, prefix + "[millis:" + millis+ "]third Bind code ok");


					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] third Bind failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, tuid,tnickname,isSupportUnbind);
					}
				}
			}

		});
		return true;
	}
	
	/**
	 * Lists the user's third-party bindings as Bundles.
	 */
	public boolean getBindInfo(final String appid,final String uid,final String tkt, final OnGetBindInfoListener listener) {
		
		final String prefix = "[appid:" + appid + "][uid:" + uid + "][tkt:" + tkt + "]";
		LogUtil.d(TAG, prefix + " get Bind Info  ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				List<Bundle> bindInfoList=null;
				
				
				
				try {
					HTTPAgent agent = requestBuilder.buildGetBindInfo(appid,uid,tkt);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] get Bind Info(" + rcode + ")");
					} else {

						// On success the agent's own code is forwarded rather than a fixed 0.
						rcode = agent.getRcode();
						bindInfoList  = agent.getBundles();
						
						
						LogUtil.i(TAG, prefix + "[millis:" + millis+ "]get Bind Info code ok");


					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] get Bind Info failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode,bindInfoList);
					}
				}
			}

		});
		return true;
	}
	
	
	
	/**
	 * Requests calling credentials (uid, phone, jid, pwd) for the user. The type and loginSource
	 * values are forwarded unchanged.
	 */
	public boolean getFreeCallInfo(final String appid,final String uid,final String tkt,
			final String type, final String phone, final String loginSource
			, final OnGetFreeCallListener listener) {
		
		final String prefix = "[appid:" + appid + "][uid:" + uid + "][tkt:" + tkt +  
				"][phone:" + phone + "][loginSource:"+ loginSource + "][type:" +type+"]";
		LogUtil.d(TAG, prefix + " get Free Call Info...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				String tuid=null;
				String tphone=null;
				String tjid=null;
				String tpwd=null;
				try {
					HTTPAgent agent = requestBuilder.buildGetFreeCall(appid,uid,tkt, type, phone,loginSource);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] get Free Call Info(" + rcode + ")");
					} else {

						rcode = 0;
						tuid = agent.getString("uid");
						tphone= agent.getString("phone");
						tjid= agent.getString("jid");
						// The returned pwd is passed to the listener but not logged, since the
						// success log omits all four values.
						tpwd= agent.getString("pwd");
						
						LogUtil.i(TAG, prefix + "[millis:" + millis+ "]get Free Call Info ok");

					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] bind Qihoo failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, tuid,tphone, tjid,tpwd);
					}
				}
			}

		});
		return true;
	}
	
	 /**
	  * Lists the devices bound to the user for the given version as Bundles, null on failure.
	  */
	 public boolean getBindDevice(final String appid,final String uid,final String tkt,final String version, final OnGetBindDeviceListener listener) {
			
			final String prefix = "[appid:" + appid + "][uid:" + uid + "][tkt:" + tkt + "][version:"+version+"]";
			LogUtil.d(TAG, prefix + " get Bind Device  ...");
			
			Executor.execute(new RunNoThrowable(prefix) {

				@Override
				public void rundo() {

					int rcode = 1;
					long millis = 0;
					long starttime = System.currentTimeMillis();
					List<Bundle> rList = null;
					

					try {
						HTTPAgent agent = requestBuilder.buildGetBindDevice(appid,uid,tkt,version);
						agent.execute();

						millis = System.currentTimeMillis() - starttime;

						if (!agent.ok()) {
							rcode = agent.getRcode();
							LogUtil.e(TAG, prefix + "[millis:" + millis+ "] get Bind Device(" + rcode + ")");
						} else {

							rcode = 0;
							
							rList=agent.getBundles();
						
							LogUtil.i(TAG, prefix + "[millis:" + millis+ "] get Bind Device code ok");


						}
					} catch (Exception e) {
						millis = System.currentTimeMillis() - starttime;
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "]  get Bind Device failed(Exception)", e);
					} finally {
						if (null != listener) {
							listener.onDone(rcode,rList);
						}
					}
				}

			});
			return true;
		}
	 
	 /**
	  * devlist is forwarded exactly as given, so its format is whatever the server expects.
	  */
	 public boolean unbindDevice(final String appid,final String uid,final String tkt,final String devlist,final String version, final OnUnBindDeviceListener listener) {
			
			final String prefix = "[appid:" + appid + "][uid:" + uid + "][tkt:" + tkt + "][devlist:" + devlist +"][version:"+version+"]";
			LogUtil.d(TAG, prefix + " unbind Device  ...");
			
			Executor.execute(new RunNoThrowable(prefix) {

				@Override
				public void rundo() {

					int rcode = 1;
					long millis = 0;
					long starttime = System.currentTimeMillis();
					

					try {
						HTTPAgent agent = requestBuilder.buildUnBindDevice(appid,uid,tkt,devlist,version);
						agent.execute();

						millis = System.currentTimeMillis() - starttime;

						if (!agent.ok()) {
							rcode = agent.getRcode();
							LogUtil.e(TAG, prefix + "[millis:" + millis+ "] unbind Device(" + rcode + ")");
						} else {

							rcode = 0;
						
							LogUtil.i(TAG, prefix + "[millis:" + millis+ "] unbind Device code ok");


						}
					} catch (Exception e) {
						millis = System.currentTimeMillis() - starttime;
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "]  unbind Device failed(Exception)", e);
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
	  * Lists the applications the user has logged in to, as Bundles.
	  */
	 public boolean getLoginApp(final String appid,final String uid,final String tkt,final OnGetLoginAppListener listener) {
			
			final String prefix = "[appid:" + appid + "][uid:" + uid + "][tkt:" + tkt +  "]";
			LogUtil.d(TAG, prefix + " get Login App  ...");
			
			Executor.execute(new RunNoThrowable(prefix) {

				@Override
				public void rundo() {

					int rcode = 1;
					long millis = 0;
					long starttime = System.currentTimeMillis();
					List<Bundle> rList =null;

					try {
						HTTPAgent agent = requestBuilder.buildGetLoginApp(appid,uid,tkt);
						agent.execute();

						millis = System.currentTimeMillis() - starttime;

						if (!agent.ok()) {
							rcode = agent.getRcode();
							LogUtil.e(TAG, prefix + "[millis:" + millis+ "] get Login App(" + rcode + ")");
						} else {
							
							rcode = 0;	
							rList = agent.getBundles();
							
							LogUtil.i(TAG, prefix + "[millis:" + millis+ "] get Login App code ok");


						}
					} catch (Exception e) {
						millis = System.currentTimeMillis() - starttime;
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "]  get Login App failed(Exception)", e);
					} finally {
						if (null != listener) {
							listener.onDone(rcode, rList);
						}
					}
				}

			});
			return true;
		} 

	/**
	 * Changes the user's nickname. The new nickname itself is not in the log prefix.
	 */
	public boolean changNickname(final String appid,
			final String uid, final String tkt,  final String nickname,
			final OnCommonListener listener) {

		final String prefix = "[changNickname]" + "[uid:" + uid + "]" + "[tkt:" + tkt + "]" + "[appid:" + appid + "]";
		LogUtil.d(TAG, prefix + "] chang Nickname ...");

		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {
				
				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				
				try{
					HTTPAgent agent = requestBuilder.buildChangeNickname(appid, uid, tkt, nickname);
					agent.execute();
					
					millis = System.currentTimeMillis() - starttime;
					
					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis + "] chang Nickname failed(" + rcode + ")");

					} else {
						
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] chang Nickname ok");
					}
				}catch(Exception e){
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] chang Nickname failed(Exception)", e);
				}finally{
					if(null != listener){
						listener.onDone(rcode);
					}
				}
			}

		});
		return true;
	}

	

	/**
	 * Removes the binding between the user and the third-party app given by tname and tid. Only
	 * the status is reported.
	 */
	public boolean UnBindThird(final String appid,
			final String uid, final String tkt, final String tname,final String tid,
			final OnCommonListener listener) {
		
		final String prefix = "[appid:" + appid + "][uid:" + uid + "][tkt:" + tkt +  
				"][tappname:" + tname + "][tappid:"+ tid + "]";
		LogUtil.d(TAG, prefix + " UnBind Third   ...");
		
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				

				try {
					HTTPAgent agent = requestBuilder.buildUnBindThird(appid,uid,tkt, tname, tid);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] UnBind Third failed(" + rcode + ")");
					} else {

						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis+ "] UnBind Third code ok");

					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] UnBind Third failed(Exception)", e);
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
	 * Posts the input Bundle to an arbitrary methodUrl through RequestBuilder and hands the
	 * response Bundle back.
	 */
	public boolean doPostHttp(final String methodUrl, final Bundle input,
			final OnBundleListener listener) {
		final String prefix = "doPostHttp "+"[method:" + methodUrl + "][input:" + input + "]";
		LogUtil.d(TAG, prefix + " start...");
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				Bundle ret = null;
				

				try {
					HTTPAgent agent = requestBuilder.buildDoPostHttp(methodUrl, input);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						// A refused request yields an empty Bundle, while an exception yields
						// null, so callers can tell the two apart.
						ret = new Bundle();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] doPostHttp failed(" + rcode + ")");
					} else {

						rcode = 0;
						ret=agent.getBundle();
						LogUtil.i(TAG, prefix + "[millis:" + millis+ "] doPostHttp code ok");

					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] doPostHttp failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode,ret);
					}
				}
			}

		});

		return true;
	}
	
	
	/**
	 * Same contract as doPostHttp, but the request comes from buildDoThirdPostHttp.
	 */
	public boolean doPostThirdHttp(final String methodUrl, final Bundle input,
			final OnBundleListener listener) {
		final String prefix = "doPostThirdHttp "+"[method:" + methodUrl + "][input:" + input + "]";
		LogUtil.d(TAG, prefix + " start...");
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				Bundle ret = null;
				

				try {
					HTTPAgent agent = requestBuilder.buildDoThirdPostHttp(methodUrl, input);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						// As in doPostHttp, refusal gives an empty Bundle and an exception gives
						// null.
						ret = new Bundle();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] doPostThirdHttp failed(" + rcode + ")");
					} else {

						rcode = 0;
						ret=agent.getBundle();
						LogUtil.i(TAG, prefix + "[millis:" + millis+ "] doPostThirdHttp code ok");

					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] doPostThirdHttp failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode,ret);
					}
				}
			}

		});

		return true;
	}
	
	/**
	 * Fetches a captcha image for captchakey. The size and length values are forwarded as strings.
	 */
	public boolean getCaptchaImg(final String appid,final String captchakey,final String width,final String height,final String length,
			final OnCaptchaListener listener) {
		final String prefix = "[appid:"+appid+"][captchaKey:"+captchakey+"][width:"+width+"][height:"+height+"][length:"+length+"]";
		LogUtil.d(TAG, prefix + " getCaptchaImg...");
		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				byte[] img =null;
				

				try {
					HTTPAgent agent = requestBuilder.buildGetCaptchaImg(appid, captchakey, width, height, length);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] getCaptchaImg failed(" + rcode + ")");
					} else {

						rcode = 0;
						// The raw response bytes are passed on without decoding, and img stays
						// null unless the request succeeded.
						img=agent.getResponseByte();
						
						LogUtil.i(TAG, prefix + "[millis:" + millis+ "] getCaptchaImg code ok");


					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] getCaptchaImg failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode,img);
					}
				}
			}

		});

		return true;
	}
	
	
	/**
	 * Variant of registerPhoneGetActivateCode that also sends the captcha key and the text the
	 * user typed.
	 */
	public boolean registerPhoneGetActivateCodeSafe(final String phone,
			final String appId,final String captchakey,final String captchacode, final OnCommonListener listener) {

		final String prefix = "[phone:" + phone + "]" + "[appId:" + appId + "]"+"[captchakey:"+captchakey+"]" + "[captchacode:"+captchacode+"]";
		LogUtil.d(TAG, prefix + " register phone get activate code Safe...");

		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					HTTPAgent agent = requestBuilder.buildRegisterPhoneGetActivateCodeSafe(phone, appId,captchakey,captchacode);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] register phone get activate Safe code failed(" + rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis+ "] register phone get activate Safe code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] register phone get activate code Safe failed(Exception)", e);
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
	 * Replaces olddevid with newdevid for the user. Both ids are written to the log prefix.
	 */
	public boolean updateDeviceId(final String uid, final String tkt,final String newdevid, final String olddevid,final String appid,
			final OnCommonListener listener) {
		final String prefix = "[uid:" + uid + "]" + "[appid:" + appid + "]" + "[tkt:" + tkt+"]"
				+ "[newdevid:" + newdevid+"][olddevid:"+olddevid+"]";
		LogUtil.d(TAG, prefix + " update DeviceId...");

		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {
					HTTPAgent agent = requestBuilder.buildupdateDeviceId(uid, tkt, newdevid, olddevid, appid);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] update DeviceId code failed(" + rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] update DeviceId code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] update DeviceId failed(Exception)", e);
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
	 * Variant of forwardPhoneGetActivateCode that carries the captcha key and code.
	 */
	public boolean forwardPhoneGetActivateCodeSafe(final String phone,
			final String appId,final String captchakey,final String captchacode, final OnCommonListener listener) {

		final String prefix = "[phone:" + phone + "]" + "[appId:" + appId + "]"+"[captchakey:"+captchakey+"]" + "[captchacode:"+captchacode+"]";
		LogUtil.d(TAG, prefix + " forward phone get activate code Safe...");

		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					HTTPAgent agent = requestBuilder.buildForwardPhoneGetActivateCodeSafe(phone, appId,captchakey,captchacode);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] forward phone get activate Safe code failed(" + rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis+ "] forward phone get activate Safe code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] forward phone get activate code Safe failed(Exception)", e);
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
	 * Variant of findpwdPhoneGetActivateCode that carries the captcha key and code.
	 */
	public boolean findpwdPhoneGetActivateCodeSafe(final String phone,
			final String appId,final String captchakey,final String captchacode, final OnCommonListener listener) {

		final String prefix = "[phone:" + phone + "]" + "[appId:" + appId + "]"+"[captchakey:"+captchakey+"]" + "[captchacode:"+captchacode+"]";
		LogUtil.d(TAG, prefix + " findpwd phone get activate code Safe...");

		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					HTTPAgent agent = requestBuilder.buildFindpwdPhoneGetActivateCodeSafe(phone, appId,captchakey,captchacode);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] findpwd phone get activate Safe code failed(" + rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis+ "] findpwd phone get activate Safe code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] findpwd phone get activate code Safe failed(Exception)", e);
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
	 * Variant of bindPhoneGetActivateCode that carries the captcha key and code.
	 */
	public boolean bindPhoneGetActivateCodeSafe(final String phone,
			final String appId,final String captchakey,final String captchacode, final OnCommonListener listener) {

		final String prefix = "[phone:" + phone + "]" + "[appId:" + appId + "]"+"[captchakey:"+captchakey+"]" + "[captchacode:"+captchacode+"]";
		LogUtil.d(TAG, prefix + " bind phone get activate code Safe...");

		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					HTTPAgent agent = requestBuilder.buildBindPhoneGetActivateCodeSafe(phone, appId,captchakey,captchacode);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis+ "] bind phone get activate Safe code failed(" + rcode + ")");
					} else {
						rcode = 0;
						LogUtil.i(TAG, prefix + "[millis:" + millis+ "] bind phone get activate Safe code ok");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis+ "] bind phone get activate code Safe failed(Exception)", e);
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
	 * Registers an account by email with a hashed password and returns the new "accountid" as uid.
	 */
	public boolean registerEmail(final String email,
			final String password, final String nickname, final String appId,
			final OnRegisterListener listener) {

		final String md5 = EncryptUtils.getMD5String(password);
		final String prefix = "[email:" + email + "]" + "[pwd:" + "..." + "]"
				+ "[nickname:" + nickname + "]" + "[appId:" + appId
				+ "]";
		LogUtil.d(TAG, prefix + " register Email ...");

		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {

				int rcode = 1;
				String uid = null;
				long millis = 0;
				long starttime = System.currentTimeMillis();

				try {

					HTTPAgent agent = requestBuilder.buildRegisterEmail(email,
							md5, nickname, appId);
					agent.execute();

					millis = System.currentTimeMillis() - starttime;

					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis
								+ "] register Email failed(" + rcode + ")");
					} else {
						rcode = 0;
						uid = agent.getString("accountid");
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] register Email ok(" + uid + ")");
					}
				} catch (Exception e) {
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "[millis:" + millis
							+ "] register Email failed(Exception)", e);
				} finally {
					if (null != listener) {
						listener.onDone(rcode, uid);
					}
				}
			}

		});

		return true;
	}

	/**
	 * Asks the server for the two ID-card flags of the user. The status and both flags go to the
	 * listener.
	 */
	public boolean docheckbindcard(final String uid, final String tkt,
			final String appid, final OnCheckBindCardListener listener) {

		final String prefix = "[changNickname]" + "[uid:" + uid + "]" + "[tkt:" + tkt + "]" + "[appid:" + appid + "]";
		LogUtil.d(TAG, prefix + "] chang Nickname ...");

		Executor.execute(new RunNoThrowable(prefix) {

			@Override
			public void rundo() {
				
				int rcode = 1;
				long millis = 0;
				long starttime = System.currentTimeMillis();
				
				int setidcard = 0;
				int setidcardskip = 1;
				
				try{
					HTTPAgent agent = requestBuilder.buildCheckBindCard(uid, tkt, appid);
					agent.execute();
					
					millis = System.currentTimeMillis() - starttime;
					if (!agent.ok()) {
						rcode = agent.getRcode();
						LogUtil.e(TAG, prefix + "[millis:" + millis + "] get auth code failed(" + rcode + ")");

					} else {
						// rcode becomes 0 before the flags are parsed, so a successful request
						// with unparseable flags still reports success with the defaults 0 and 1.
						rcode = 0;
						try{
							String setidcardValue = agent.getString("setidcard");
							String setidcardskipValue = agent.getString("setidcardskip");
							
							// Parsed in order. If setidcard parses but setidcardskip does not, the
							// first value is kept and the skip flag stays 1.
							setidcard = Integer.parseInt(setidcardValue);
							setidcardskip = Integer.parseInt(setidcardskipValue);
							
							LogUtil.d(TAG, "CheckBindOk and idcard=" + setidcardValue + ",idcardskip=" + setidcardskipValue + ",rcode=" + rcode);
							
						}catch(NumberFormatException e){}
					}
				}catch(Exception e){
					millis = System.currentTimeMillis() - starttime;
					LogUtil.e(TAG, prefix + "] get auth code failed(Exception)",
							e);
				}finally{
					if(null != listener){
						listener.onDone(rcode,setidcard,setidcardskip);
					}
				}
			}

		});
		return true;
	}
}
