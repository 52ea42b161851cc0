/*
 * Builds request agents for the account server without sending them. Each public builder names a
 * server method and passes its arguments as alternating key and value strings to the varargs post.
 * That post prefixes uac/m/, packs the pairs into a JSON body through the inherited append and
 * HTTPAgent.Builder, and wraps the result in a PostAgent for the Passport hosts. The Bundle
 * overload of post instead takes its path as given and serializes a Bundle. The captcha image
 * request is the one exception: it puts its arguments in the query string of an ImageAgent.
 */
package com.zalrelor.uac.android.common.ws;

import android.content.Context;
import android.os.Bundle;

import com.zalrelor.uac.android.common.http.HTTPAgent;
import com.zalrelor.uac.android.common.http.Host;
import com.zalrelor.uac.android.common.http.ImageAgent;
import com.zalrelor.uac.android.common.http.PostAgent;
import com.zalrelor.uac.android.common.http.ProtocolBuilder;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;

/**
 * 账号服务器的请求：路径为 uac/m/ 加 BasicWsApi 中调用它的方法名，请求体为参数名组成的 JSON，
 * 密码为 MD5。
 */
public class RequestBuilder extends ProtocolBuilder {

	private static final String TAG = "RequestBuilder";
	/**
	 * Only the varargs post and the captcha request prepend this prefix. The Bundle overload sends
	 * its path without it, so callers of buildDoPostHttp must pass the whole relative path
	 * themselves.
	 */
	private static final String PATH = "uac/m/";

	private RequestBuilder(Context context) {
		super(context);
	}

	/**
	 * Returns a new builder on every call. The class has no fields of its own, so nothing is
	 * shared between instances.
	 */
	public static RequestBuilder create(Context context) {
		return new RequestBuilder(context);
	}

	/**
	 * Pairs are read two at a time: keyValues[0] with [1], [2] with [3], and so on. With an odd
	 * count the last key is dropped. For example, three strings give one pair, because at i = 2
	 * the test 3 < 3 fails. Values, null included, go to append exactly as passed.
	 */
	private HTTPAgent post(String method, String... keyValues) {
		HTTPAgent.Builder hb = new HTTPAgent.Builder();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			append(hb, keyValues[i], keyValues[i + 1]);
		}
		return new PostAgent(getBuilder(PATH + method).build(), Host.Passport.getHosts(), hb.buildJSON());
	}

	/**
	 * If the Bundle cannot be turned into JSON, the failure is only logged. The request is still
	 * built, with an empty body, so the caller learns of the problem only from the server's reply.
	 */
	private HTTPAgent post(String path, Bundle input) {
		String reqb = "";
		try {
			reqb = KVUtils.bundle2JSON(input);
		} catch (Exception e) {
			LogUtil.e(TAG, "[path:" + path + "] bundle to json failed(Exception)", e);
		}
		return new PostAgent(getBuilder(path).build(), Host.Passport.getHosts(), reqb);
	}

	// ////////////////////////////////////////////////////////////////// 登录与票据

	public HTTPAgent buildLogin(String account, String pwd, String appId) {
		return post("login", "account", account, "pwd", pwd, "appid", appId);
	}

	public HTTPAgent buildDynamicLogin(String phone, String code, String appId) {
		return post("dynamicLogin", "phone", phone, "code", code, "appid", appId);
	}

	public HTTPAgent buildDynamicLoginGetActivateCode(String phone, String appId, String sign) {
		return post("dynamicLoginGetActivateCode", "phone", phone, "appid", appId, "sign", sign);
	}

	public HTTPAgent buildRelogin(String uid, String pwd, String appId) {
		return post("relogin", "uid", uid, "pwd", pwd, "appid", appId);
	}

	public HTTPAgent buildLogin4app(String uid, String rtkt, String appId) {
		return post("login4app", "uid", uid, "rtkt", rtkt, "appid", appId);
	}

	public HTTPAgent buildLoginThird(String thirdId, String thirdToken, String appId) {
		// The JSON keys differ from the parameter names: thirdId goes out as thirdid and
		// thirdToken as access_token.
		return post("loginThird", "thirdid", thirdId, "access_token", thirdToken, "appid", appId);
	}

	public HTTPAgent buildCheckPassword(String uid, String account, String pwd, String appId) {
		return post("checkPassword", "uid", uid, "account", account, "pwd", pwd, "appid", appId);
	}

	public HTTPAgent buildCheckTKT(String uid, String account, String tkt, String appId) {
		return post("checkTKT", "uid", uid, "account", account, "tkt", tkt, "appid", appId);
	}

	public HTTPAgent buildCheckTKT(String openId, String token, String appId) {
		// This has the same Java name as the four-argument overload but calls a different server
		// method, checkToken, keyed by openid and access_token. Which overload runs depends only
		// on the argument count.
		return post("checkToken", "openid", openId, "access_token", token, "appid", appId);
	}

	public HTTPAgent buildLogout(String uid, String tkt, String pwd, String appId) {
		// Carries a pwd field next to the ticket. WsApi.logout4app passes an empty string for it.
		return post("logout", "uid", uid, "tkt", tkt, "pwd", pwd, "appid", appId);
	}

	// ////////////////////////////////////////////////////////////////// 应用与用户信息

	public HTTPAgent buildGetAppInfo(String appId) {
		return post("getAppInfo", "appid", appId);
	}

	public HTTPAgent buildGetBasicUserInfo(String uid, String tkt, String appId) {
		return post("getBasicUserInfo", "uid", uid, "tkt", tkt, "appid", appId);
	}

	public HTTPAgent buildGetDetailUserInfo(String uid, String tkt, String appId) {
		return post("getDetailUserInfo", "uid", uid, "tkt", tkt, "appid", appId);
	}

	public HTTPAgent buildUpdateHeadImage(String uid, String tkt, String key, String value, String appId) {
		return post("updateHeadImage", "uid", uid, "tkt", tkt, "key", key, "value", value, "appid", appId);
	}

	public HTTPAgent buildUpdateUserItem(String uid, String tkt, String key, String value, String appId) {
		// Sends the same fields as buildUpdateHeadImage, but to the server method updateUserItem.
		return post("updateUserItem", "uid", uid, "tkt", tkt, "key", key, "value", value, "appid", appId);
	}

	public HTTPAgent buildChangeNickname(String appid, String uid, String tkt, String nickname) {
		// Posts to the server method named changNickname, exactly as spelled in this literal. The
		// appid pair comes first here, unlike most builders above.
		return post("changNickname", "appid", appid, "uid", uid, "tkt", tkt, "nickname", nickname);
	}

	public HTTPAgent buildSetPwd(String uid, String tkt, String oldpwd, String newpwd, String appId) {
		// The Java name and the server method differ: this posts to changePassword and sends both
		// oldpwd and newpwd.
		return post("changePassword", "uid", uid, "tkt", tkt, "oldpwd", oldpwd, "newpwd", newpwd, "appid", appId);
	}

	public HTTPAgent buildupdateDeviceId(String uid, String tkt, String newdevid, String olddevid, String appid) {
		// The parameter order is new device id, then old. Both are plain strings, so swapping them
		// at a call site would compile without complaint.
		return post("updateDeviceId", "uid", uid, "tkt", tkt, "newdevid", newdevid, "olddevid", olddevid, "appid", appid);
	}

	// ////////////////////////////////////////////////////////////////// 授权与实名

	public HTTPAgent buildCheckAuthorized(String uid, String appId, String scope) {
		return post("checkAuthorized", "uid", uid, "appid", appId, "scope", scope);
	}

	public HTTPAgent buildGetTokenImplicit(String uid, String tkt, String appId, String scope) {
		return post("getTokenImplicit", "uid", uid, "tkt", tkt, "appid", appId, "scope", scope);
	}

	public HTTPAgent buildGetAuthCode(String uid, String tkt, String appId, String scope) {
		// Sends the same four fields as buildGetTokenImplicit; only the server method differs.
		return post("getAuthCode", "uid", uid, "tkt", tkt, "appid", appId, "scope", scope);
	}

	public HTTPAgent buildBindIdCard(String uid, String tkt, String devid, String idcard, String name) {
		// The only builder in this group without an appid field; devid is sent instead.
		return post("bindIdCard", "uid", uid, "tkt", tkt, "devid", devid, "idcard", idcard, "name", name);
	}

	public HTTPAgent buildCheckBindCard(String uid, String tkt, String appid) {
		// Posts to the all-lowercase server method docheckbindcard, not to a name derived from the
		// Java method.
		return post("docheckbindcard", "uid", uid, "tkt", tkt, "appid", appid);
	}

	// ////////////////////////////////////////////////////////////////// 一键注册

	public HTTPAgent buildGetSMSChannels(String ccid, String imsi, String appId) {
		return post("getSMSChannels", "ccid", ccid, "imsi", imsi, "appid", appId);
	}

	public HTTPAgent buildCheckPresentOnActivate(String ccid, String imsi, String appId) {
		// Sends the same three fields as buildGetSMSChannels; only the server method differs.
		return post("checkPresentOnActivate", "ccid", ccid, "imsi", imsi, "appid", appId);
	}

	public HTTPAgent buildPollingOnActivate(String simId, String appId) {
		// Keyed by simid instead of the ccid and imsi that the two builders above send.
		return post("pollingOnActivate", "simid", simId, "appid", appId);
	}

	public HTTPAgent buildQuickRegister(String appId) {
		// The Java name and the server method differ: this posts to registerQuickly with nothing
		// but the appid.
		return post("registerQuickly", "appid", appId);
	}

	// ////////////////////////////////////////////////////////////////// 注册、转正、绑定

	public HTTPAgent buildRegisterPhoneGetActivateCode(String phone, String appId) {
		return post("registerPhoneGetActivateCode", "phone", phone, "appid", appId);
	}

	public HTTPAgent buildRegisterPhoneGetActivateCodeSafe(String phone, String appId, String captchakey, String captchacode) {
		// Each Safe variant, here and in the forward, bind and findpwd groups, posts to the same
		// server method as its plain twin and only adds captchakey and captchacode. The image for
		// a captcha key comes from buildGetCaptchaImg.
		return post("registerPhoneGetActivateCode", "phone", phone, "appid", appId, "captchakey", captchakey, "captchacode", captchacode);
	}

	public HTTPAgent buildRegisterPhone(String phone, String code, String pwd, String nickname, String appId) {
		return post("registerPhone", "phone", phone, "code", code, "pwd", pwd, "nickname", nickname, "appid", appId);
	}

	public HTTPAgent buildRegisterEmail(String email, String pwd, String nickname, String appId) {
		return post("registerEmail", "email", email, "pwd", pwd, "nickname", nickname, "appid", appId);
	}

	public HTTPAgent buildForwardPhoneGetActivateCode(String phone, String appId) {
		return post("forwardPhoneGetActivateCode", "phone", phone, "appid", appId);
	}

	public HTTPAgent buildForwardPhoneGetActivateCodeSafe(String phone, String appId, String captchakey, String captchacode) {
		return post("forwardPhoneGetActivateCode", "phone", phone, "appid", appId, "captchakey", captchakey, "captchacode", captchacode);
	}

	public HTTPAgent buildForwardPhone(String phone, String code, String uid, String pwd, String appId) {
		// No ticket is sent. The account is given by uid and pwd next to the phone and code.
		return post("forwardPhone", "phone", phone, "code", code, "uid", uid, "pwd", pwd, "appid", appId);
	}

	public HTTPAgent buildForwardThird(String thirdid, String account, String pwd, String appId) {
		return post("forwardThird", "thirdid", thirdid, "account", account, "pwd", pwd, "appid", appId);
	}

	public HTTPAgent buildBindPhoneGetActivateCode(String phone, String appId) {
		return post("bindPhoneGetActivateCode", "phone", phone, "appid", appId);
	}

	public HTTPAgent buildBindPhoneGetActivateCodeSafe(String phone, String appId, String captchakey, String captchacode) {
		return post("bindPhoneGetActivateCode", "phone", phone, "appid", appId, "captchakey", captchakey, "captchacode", captchacode);
	}

	public HTTPAgent buildBindPhone(String phone, String rtkt, String code, String uid, String pwd, String appId) {
		// The only builder in this group that also sends rtkt, alongside uid and pwd.
		return post("bindPhone", "phone", phone, "rtkt", rtkt, "code", code, "uid", uid, "pwd", pwd, "appid", appId);
	}

	public HTTPAgent buildBindEmail(String email, String tkt, String uid, String pwd, String appId) {
		// Unlike buildBindPhone, this sends tkt instead of rtkt and carries no verification code.
		return post("bindEmail", "email", email, "tkt", tkt, "uid", uid, "pwd", pwd, "appid", appId);
	}

	// ////////////////////////////////////////////////////////////////// 重设密码

	public HTTPAgent buildFindpwdPhoneGetActivateCode(String phone, String appId) {
		return post("findpwdPhoneGetActivateCode", "phone", phone, "appid", appId);
	}

	public HTTPAgent buildFindpwdPhoneGetActivateCodeSafe(String phone, String appId, String captchakey, String captchacode) {
		return post("findpwdPhoneGetActivateCode", "phone", phone, "appid", appId, "captchakey", captchakey, "captchacode", captchacode);
	}

	public HTTPAgent buildFindpwdPhoneSetPwd(String phone, String code, String pwd, String appId) {
		return post("findpwdPhoneSetPwd", "phone", phone, "code", code, "pwd", pwd, "appid", appId);
	}

	public HTTPAgent buildFindpwdEmail(String email, String appId) {
		// Only the email and appid are sent; the request has no code and no new password.
		return post("findpwdEmail", "email", email, "appid", appId);
	}

	public HTTPAgent buildGetCaptchaImg(String appid, String captchakey, String width, String height, String length) {
		// Uses ImageAgent instead of PostAgent. All five values, the sizes included as strings, go
		// into the query string of uac/m/getCaptchaImg, and no JSON body is built.
		return new ImageAgent(getBuilder(PATH + "getCaptchaImg").appendQueryParameter("appid", appid)
				.appendQueryParameter("captchakey", captchakey).appendQueryParameter("width", width)
				.appendQueryParameter("height", height).appendQueryParameter("length", length).build(),
				Host.Passport.getHosts());
	}

	// ////////////////////////////////////////////////////////////////// 积分

	public HTTPAgent buildGetTotalScore(String uid, String tkt, String appId) {
		return post("getTotalScore", "uid", uid, "tkt", tkt, "appid", appId);
	}

	public HTTPAgent buildGetDetailScoreInfo(String uid, String tkt, String appId) {
		return post("getDetailScoreInfo", "uid", uid, "tkt", tkt, "appid", appId);
	}

	public HTTPAgent buildGetExchangeRecords(String uid, String tkt, String appId, String startDate, int pageOffset, int pageSize, int pageNum) {
		// The three int paging values become decimal strings through string concatenation, so
		// pageSize 20 is appended as "20", like every other field. startDate is passed as given.
		return post("getExchangeRecords", "uid", uid, "tkt", tkt, "appid", appId, "start_date", startDate,
				"page_offset", "" + pageOffset, "page_size", "" + pageSize, "page_num", "" + pageNum);
	}

	public HTTPAgent buildGetConsumeRecords(String uid, String tkt, String appId, String startDate, int pageOffset, int pageSize, int pageNum) {
		// Sends the same fields, converted the same way, as buildGetExchangeRecords; only the
		// server method differs.
		return post("getConsumeRecords", "uid", uid, "tkt", tkt, "appid", appId, "start_date", startDate,
				"page_offset", "" + pageOffset, "page_size", "" + pageSize, "page_num", "" + pageNum);
	}

	// ////////////////////////////////////////////////////////////////// 第三方账号

	public HTTPAgent buildThidOauth(String appid, String tappname, String tappid, String ttoken) {
		// The Java name reads Thid, but the server method is thirdOauth.
		return post("thirdOauth", "appid", appid, "tappname", tappname, "tappid", tappid, "ttoken", ttoken);
	}

	public HTTPAgent buildThirdLoginAndCreateTemp(String appid, String tappname, String tappid, String tuid, String tnickname, String ttoken) {
		return post("thirdLoginAndCreateTemp", "appid", appid, "tappname", tappname, "tappid", tappid, "tuid", tuid,
				"tnickname", tnickname, "ttoken", ttoken);
	}

	public HTTPAgent buildThidLoginAndBind(String appid, String account, String pwd, String tappname, String tappid, String tuid,
			String tnickname, String ttoken) {
		// Combines account and pwd with tappname, tappid, tuid, tnickname and ttoken in one
		// request, eight pairs in all.
		return post("thirdLoginAndBind", "appid", appid, "account", account, "pwd", pwd, "tappname", tappname, "tappid", tappid,
				"tuid", tuid, "tnickname", tnickname, "ttoken", ttoken);
	}

	public HTTPAgent buildThidBind(String appid, String uid, String tkt, String tappname, String tappid, String ttoken) {
		return post("thirdBind", "appid", appid, "uid", uid, "tkt", tkt, "tappname", tappname, "tappid", tappid, "ttoken", ttoken);
	}

	public HTTPAgent buildGetBindInfo(String appid, String uid, String tkt) {
		return post("getBindInfo", "appid", appid, "uid", uid, "tkt", tkt);
	}

	public HTTPAgent buildUnBindThird(String appid, String uid, String tkt, String tname, String tid) {
		// This server method name starts with a capital U, unlike every other method name in this
		// class. The literal is sent as written.
		return post("UnBindThird", "appid", appid, "uid", uid, "tkt", tkt, "tname", tname, "tid", tid);
	}

	public HTTPAgent buildGetFreeCall(String appid, String uid, String tkt, String type, String phone, String loginSource) {
		// Posts to getFreeCallInfo. loginSource goes out under the all-lowercase key loginsource.
		return post("getFreeCallInfo", "appid", appid, "uid", uid, "tkt", tkt, "type", type, "phone", phone, "loginsource", loginSource);
	}

	// ////////////////////////////////////////////////////////////////// 设备与登录应用

	public HTTPAgent buildGetBindDevice(String appid, String uid, String tkt, String version) {
		return post("getBindDevice", "appid", appid, "uid", uid, "tkt", tkt, "version", version);
	}

	public HTTPAgent buildUnBindDevice(String appid, String uid, String tkt, String devlist, String version) {
		// devlist is a single string field. How several devices are packed into it is up to the
		// caller.
		return post("unbindDevice", "appid", appid, "uid", uid, "tkt", tkt, "devlist", devlist, "version", version);
	}

	public HTTPAgent buildGetLoginApp(String appid, String uid, String tkt) {
		return post("getLoginApp", "appid", appid, "uid", uid, "tkt", tkt);
	}

	// ////////////////////////////////////////////////////////////////// 通用接口（methodUrl 为相对路径）

	public HTTPAgent buildDoPostHttp(String methodUrl, Bundle input) {
		// Uses the Bundle overload. methodUrl therefore gets no uac/m/ prefix, and a Bundle that
		// fails to convert yields an empty body.
		return post(methodUrl, input);
	}

	public HTTPAgent buildDoThirdPostHttp(String methodUrl, Bundle input) {
		// Identical to buildDoPostHttp: same overload and same Passport hosts. The two differ only
		// in name.
		return post(methodUrl, input);
	}
}
