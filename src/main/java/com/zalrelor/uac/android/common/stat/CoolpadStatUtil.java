/*
 * Sends account-flow analytics to an external analytics agent that is reached only through
 * reflection, so a missing library shows up as a logged warning rather than a crash. Every public
 * method first checks the isAppDataCount switch. It then looks up the agent and event classes by
 * name, builds an event object, fills it through setter calls and passes it to the agent's static
 * onEvent. Exceptions from these reflective steps are logged as warnings and not rethrown. Page
 * tracking is split across calls that share the static pageAppEvent and pageAppData, so
 * resumeNewAppEvent must run before pauseNewAppEvent, which stamps the end time and submits the
 * same object. The nested Constants class supplies the numeric ids and description strings that
 * the report methods compare against to choose ids and event types.
 */
package com.zalrelor.uac.android.common.stat;

import android.content.Context;

import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Every member is static, and the class keeps mutable static state (the page event and the
 * fallback account). Calls from different threads therefore share that state without any
 * synchronization.
 */
public class CoolpadStatUtil {
	
	public static final String TAG = "CoolpadStatUtil";
	/**
	 * Passed as the second argument of initSDK in resumeCoolpadStat; APPDATA_CHANNEL below is the
	 * third.
	 */
	public static final String APPDATA_APPKEY = "YOUR_APPDATA_APPKEY";
	public static final String APPDATA_CHANNEL = "Coolpad-SDK3.0";
	
	/**
	 * Global switch read at the top of every public method. Setting it to false turns each of them
	 * into a debug log and an early return, before any class lookup.
	 */
	public static boolean isAppDataCount = true;
	public static String sdkId = "01";

	/**
	 * Invokes the agent's static onResume, then setDebugMode(true), then initSDK with the key and
	 * channel constants. The three calls run in sequence inside one try, so a missing method or a
	 * throwing call skips the later ones. initSDK is invoked again on every resume, not only the
	 * first.
	 */
	public static void resumeCoolpadStat(Context context) {
		if (!isAppDataCount) {
			LogUtil.d(TAG, "The AppData count needn't upload");
			return;
		}
		try {
			Class<?> ClazzAppAgent;
			Method onResume;
			Method setDebugMode;
			Method initSDK;
			
			// Looking the agent up by name means that, without the library, this line throws
			// ClassNotFoundException, which the catch below turns into a warning.
			ClazzAppAgent = Class.forName("com.zenlalio.appdata.AppDataAgent");
			onResume = ClazzAppAgent.getMethod("onResume", Context.class);
			setDebugMode = ClazzAppAgent.getMethod("setDebugMode", boolean.class);
			initSDK = ClazzAppAgent.getMethod("initSDK", Context.class, String.class, String.class);
			
			// A null receiver is valid only because these methods are static. For an instance
			// method, Method.invoke would throw NullPointerException, which the catch would log.
			onResume.invoke(null, context);
			setDebugMode.invoke(null, true);
			initSDK.invoke(null, context, APPDATA_APPKEY, APPDATA_CHANNEL);
		} catch (Exception e) {
			LogUtil.w(TAG, "[DataEye resume fail and exception=]"+e.toString());
		}
	}
	
	//new appData event method
	public static final String APPDATA_SDKEVENT = "com.zenlalio.appdata.object.SdkEvent";
	/**
	 * Event class resolved by the last resumeNewAppEvent. pauseNewAppEvent uses it to find
	 * setEndTime and the parameter type of onEvent, so it stays null until a resume has loaded the
	 * class.
	 */
	public static Class<?> pageAppEvent = null; //页面appEvent
	/**
	 * The single page event in progress, created on resume and submitted on pause. A second resume
	 * before a pause replaces it, so only one page can be tracked at a time.
	 */
	public static Object pageAppData = null;  //页面appdata对象
	
	//resume时需要此处需要创建SdkEventAppEvent对象
	public static void resumeNewAppEvent(Context context, String uuid, String pageName) {
		if (!isAppDataCount) {
			LogUtil.d(TAG, "The AppData count needn't upload");
			return;
		}
		try {
			Field eventType;
			pageAppEvent = Class.forName(APPDATA_SDKEVENT);
			// The parameter types must match a public constructor exactly, including primitive
			// long and int, because getConstructor does no widening or boxing when it matches.
			Constructor<?> constructor = pageAppEvent.getConstructor(Context.class, String.class, long.class, String.class, String.class, String.class, int.class);
			// getField finds only public fields, inherited ones included. Passing the class as
			// receiver to Field.get works because the receiver is ignored for a static field.
			eventType = pageAppEvent.getField("EVENT_TYPE_ACCOUNT_SDK");
			pageAppData = constructor.newInstance(context, uuid, Constants.EVENTID_PAGE_TRACK, Constants.DESCRIPTION_PAGE_TRACK, "3.1.6", pageName, eventType.get(pageAppEvent));
			
			Method setStartTime;
			setStartTime = pageAppEvent.getMethod("setStartTime", long.class);
			setStartTime.invoke(pageAppData, System.currentTimeMillis());
		} catch (Exception e) {
			LogUtil.w(TAG, "[AppData resume fail and exception=]" + e.toString());
		}
	}
	
	//pause 时需要给SdkEventAppEvent对象添加上报内容
	public static void pauseNewAppEvent(Context context, String uuid, String pageName) {
		if (!isAppDataCount) {
			LogUtil.d(TAG, "The AppData count needn't upload");
			return;
		}
		try {
			Class<?> ClazzAppAgent = Class.forName("com.zenlalio.appdata.AppDataAgent");
			// If no resume has loaded the class, pageAppEvent is null here. The resulting
			// NullPointerException is caught below and logged, and nothing is submitted.
			Method setEndTime = pageAppEvent.getMethod("setEndTime", long.class);
			
			// The end time is taken now, so the submitted event spans the interval between the
			// resume and pause calls.
			setEndTime.invoke(pageAppData, System.currentTimeMillis());
			//appdata
			Method onEvent = ClazzAppAgent.getMethod("onEvent", Context.class, pageAppEvent.getSuperclass());
			onEvent.invoke(null, context, pageAppData);
		} catch (Exception e) {
			LogUtil.w(TAG, "[AppData pause fail and exception=]" + e.toString());
		}
	}

	/**
	 * Asks the agent to send queued events at once through its static flushImmediately.
	 * pageAppEvent and pageAppData are left untouched, so a page event that has not been paused is
	 * not submitted by this call.
	 */
	public static void destroyNewAppEvent(Context context) {
		if (!isAppDataCount) {
			LogUtil.d(TAG, "The AppData count needn't upload");
			return;
		}
		
		try {
			Class<?> ClazzAppAgent = Class.forName("com.zenlalio.appdata.AppDataAgent");
			Method flushImmediately = ClazzAppAgent.getMethod("flushImmediately", Context.class);
			flushImmediately.invoke(null, context);
		} catch (Exception e) {
			LogUtil.w(TAG, "[AppData destroy fail and exception=]" + e.toString());
		}
	}

	/**
	 * Counterpart of resumeCoolpadStat. It invokes only the agent's static onPause and does not
	 * repeat the debug-mode or initSDK calls.
	 */
	public static void pauseCoolpadStat(Context context) {
		if (!isAppDataCount) {
			LogUtil.d(TAG, "The AppData count needn't upload");
			return;
		}
		
		try {
			Class<?> ClazzAppAgent;
			Method onPause;
			
			ClazzAppAgent = Class.forName("com.zenlalio.appdata.AppDataAgent");
			onPause = ClazzAppAgent.getMethod("onPause", Context.class);
			onPause.invoke(null, context);
		} catch (Exception e) {
			LogUtil.w(TAG, "[DataEye resume fail and exception=]"+e.toString());
		}
	}

	/**
	 * Builds an event with the two-argument constructor and the CLICK type from the event-type
	 * class. It then sets the start time, first source (flag), second source (event_id) and
	 * description, and submits the event through onEvent. Nothing is stored in static fields, so
	 * each call stands on its own.
	 */
	public static void reportClickAction(Context context, String flag, String event_id, String description) {
		
		if (!isAppDataCount) {
			LogUtil.d(TAG, "The AppData count needn't upload");
			return;
		}
		try {
			Class<?> ClazzAppEvent = Class.forName("com.zenlalio.appdata.object.AppEvent");
			Class<?> ClazzEventType = Class.forName("com.zenlalio.appdata.object.EventType");
			Class<?> ClazzAppAgent = Class.forName("com.zenlalio.appdata.AppDataAgent");
			
			//new object
			Constructor<?> constructor = ClazzAppEvent.getConstructor(Context.class, int.class);
			// The int read from CLICK becomes the constructor's second argument. Field.get returns
			// it boxed, and newInstance unboxes it for the int parameter.
			Field clickaction = ClazzEventType.getField("CLICK");
			Object appdata = constructor.newInstance(context, clickaction.get(ClazzEventType));
			//setStartTime
			Method setStartTime = ClazzAppEvent.getMethod("setStartTime", long.class);
			// The start time is the moment of reporting; no end time is set on these click events.
			setStartTime.invoke(appdata, System.currentTimeMillis());
			//set1stSource
			Method set1stSource = ClazzAppEvent.getMethod("set1stSource", String.class);
			set1stSource.invoke(appdata, flag);
			//set2ndSource
			Method set2ndSource = ClazzAppEvent.getMethod("set2ndSource", String.class);
			set2ndSource.invoke(appdata, event_id);
			//setDescription
			Method setDescription = ClazzAppEvent.getMethod("setDescription",String.class);
			setDescription.invoke(appdata, description);
			//appdata
			Method onEvent = ClazzAppAgent.getMethod("onEvent", Context.class, ClazzAppEvent.getSuperclass());
			onEvent.invoke(null, context, appdata);
		} catch (ClassNotFoundException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (NoSuchMethodException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (IllegalAccessException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (IllegalArgumentException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (InvocationTargetException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (Throwable e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		}
	}

	/**
	 * Same steps as reportClickAction, plus one addValue name/value pair added just before
	 * submission.
	 */
	public static void report1Extra(Context context,String Extra1Name,String Extra1Value,String flag,String event_id,String description) {
		
		if (!isAppDataCount) {
			LogUtil.d(TAG, "The AppData count needn't upload");
			return;
		}
		try {
			Class<?> ClazzAppEvent = Class.forName("com.zenlalio.appdata.object.AppEvent");
			Class<?> ClazzEventType = Class.forName("com.zenlalio.appdata.object.EventType");
			Class<?> ClazzAppAgent = Class.forName("com.zenlalio.appdata.AppDataAgent");
			
			//new object
			Constructor<?> constructor = ClazzAppEvent.getConstructor(Context.class, int.class);
			// getDeclaredField looks only at fields declared on the event-type class itself, so
			// CLICK must be declared there rather than inherited from a supertype.
			Field clickaction = ClazzEventType.getDeclaredField("CLICK");
			Object appdata = constructor.newInstance(context, clickaction.get(ClazzEventType));
			//setStartTime
			Method setStartTime = ClazzAppEvent.getMethod("setStartTime", long.class);
			setStartTime.invoke(appdata, System.currentTimeMillis());
			//set1stSource
			Method set1stSource = ClazzAppEvent.getMethod("set1stSource", String.class);
			set1stSource.invoke(appdata, flag);
			//set2ndSource
			Method set2ndSource = ClazzAppEvent.getMethod("set2ndSource", String.class);
			set2ndSource.invoke(appdata, event_id);
			//setDescription
			Method setDescription = ClazzAppEvent.getMethod("setDescription",String.class);
			setDescription.invoke(appdata, description);
			//addValue
			Method addValue = ClazzAppEvent.getMethod("addValue", String.class,String.class);
			// The single extra pair is added after the description and before onEvent, so it is
			// part of the submitted event.
			addValue.invoke(appdata, Extra1Name, Extra1Value);
			//appdata
			Method onEvent = ClazzAppAgent.getMethod("onEvent", Context.class, ClazzAppEvent.getSuperclass());
			onEvent.invoke(null, context, appdata);
		} catch (ClassNotFoundException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (NoSuchMethodException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (IllegalAccessException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (IllegalArgumentException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (InvocationTargetException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (Throwable e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		}
	}
	
	/**
	 * Like report1Extra with two value pairs, but the constructor and event type depend on
	 * event_id, which is compared against description constants. Equal to
	 * DESCRIPTION_LOGIN_USETIME: the three-argument constructor with EVENTID_LOGIN_USETIME.
	 * DESCRIPTION_REGISTER: REGISTER. DESCRIPTION_LOGIN or DESCRIPTION_LOGIN_FAIL: LOGIN. Anything
	 * else, including null: CLICK, because constant.equals(null) is false.
	 */
	public static void report2Extra(Context context,String Extra1Name,String Extra1Value,String Extra2Name,String Extra2Value,String flag,String event_id,String description) {
		
		if (!isAppDataCount) {
			LogUtil.d(TAG, "The AppData count needn't upload");
			return;
		}
		try {
			Class<?> ClazzAppEvent = Class.forName("com.zenlalio.appdata.object.AppEvent");
			Class<?> ClazzEventType = Class.forName("com.zenlalio.appdata.object.EventType");
			Class<?> ClazzAppAgent = Class.forName("com.zenlalio.appdata.AppDataAgent");
			
			//new object
			Field clickaction;
			// Assigned by exactly one of the branches below; if that branch throws, control goes
			// to the catch, so no setter ever runs on a null event.
			Object appdata = null;
			if (Constants.DESCRIPTION_LOGIN_USETIME.equals(event_id)) {
				//在登录时，使用新的多参数的SDK事件上报
				Constructor<?> constructor = ClazzAppEvent.getConstructor(Context.class, long.class, String.class);
				appdata = constructor.newInstance(context, Constants.EVENTID_LOGIN_USETIME, Constants.DESCRIPTION_LOGIN_USETIME);
			}else {
				if (Constants.DESCRIPTION_REGISTER.equals(event_id)) {
					clickaction = ClazzEventType.getDeclaredField("REGISTER"); //注册成功事件
				}else if (Constants.DESCRIPTION_LOGIN.equals(event_id)) {
					clickaction = ClazzEventType.getDeclaredField("LOGIN"); //登录成功事件
				}else if(Constants.DESCRIPTION_LOGIN_FAIL.equals(event_id)){
					clickaction = ClazzEventType.getDeclaredField("LOGIN");//登录失败事件（没有单独类型，按登录事件上报，src2区分）
				}else {
					clickaction = ClazzEventType.getDeclaredField("CLICK");
				}
				Constructor<?> constructor = ClazzAppEvent.getConstructor(Context.class, int.class);
				// clickaction is always assigned by the if/else chain above, so the read here
				// never sees an unset field reference.
				appdata = constructor.newInstance(context, clickaction.get(ClazzEventType));
			}
			
			//setStartTime
			Method setStartTime = ClazzAppEvent.getMethod("setStartTime", long.class);
			setStartTime.invoke(appdata, System.currentTimeMillis());
			//set1stSource
			Method set1stSource = ClazzAppEvent.getMethod("set1stSource", String.class);
			set1stSource.invoke(appdata, flag);
			//set2ndSource
			Method set2ndSource = ClazzAppEvent.getMethod("set2ndSource", String.class);
			// event_id is also reported as the second source, so the same string that picked the
			// event type travels with the event.
			set2ndSource.invoke(appdata, event_id);
			//setDescription
			Method setDescription = ClazzAppEvent.getMethod("setDescription",String.class);
			setDescription.invoke(appdata, description);
			//addValue
			Method addValue = ClazzAppEvent.getMethod("addValue", String.class,String.class);
			// Both pairs go through the same Method object and are added in argument order: first
			// Extra1, then Extra2.
			addValue.invoke(appdata, Extra1Name, Extra1Value);
			addValue.invoke(appdata, Extra2Name, Extra2Value);
			//appdata
			Method onEvent = ClazzAppAgent.getMethod("onEvent", Context.class, ClazzAppEvent.getSuperclass());
			onEvent.invoke(null, context, appdata);
			
		} catch (ClassNotFoundException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (NoSuchMethodException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (IllegalAccessException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (IllegalArgumentException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (InvocationTargetException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (Throwable e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		}
		
	}

	/**
	 * Declared as a non-static inner class, it can hold these static fields because each one is a
	 * compile-time constant. Callers use them as Constants.NAME without an enclosing instance.
	 */
	public class Constants {
		//手机appdata系统元件事件id
		public static final long EVENTID_DEFAULT = 1000000001001L;
		
	    //Invoke SDK事件
		public static final long EVENTID_INVOKESDK = 1000000001002L; 
		public static final String DESCRIPTION_INVOKESDK = "UAC_SDK-InvokeSDK";
		
		//Click类动作	
		public static final long EVENTID_CLICK = 1000000001017L;
		public static final String DESCRIPTION_CLICK = "UAC_SDK-Click";
		
		//点击找回密码
		public static final String EVENTID_CLICK_FINDPWD = "001";
		public static final String DESCRIPTION_CLICK_FINDPWD = "UAC_SDK-ClickFindPwd";
		//点击快速登录
		public static final String EVENTID_CLICK_SMSLOGIN = "002";
		public static final String DESCRIPTION_CLICK_SMSLOGIN = "UAC_SDK-ClickSmsLogin";
		//点击图片验证码
		public static final String EVENTID_CLICK_CAPTCHA = "003";
		public static final String DESCRIPTION_CLICK_CAPTCHA = "UAC_SDK-ClickCaptcha";
		//点击登录
		public static final String EVENTID_CLICK_LOGIN = "004";
		public static final String DESCRIPTION_CLICK_LOGIN = "UAC_SDK-ClickLogin";
		//点击注册
		public static final String EVENTID_CLICK_REGISTER = "005";
		public static final String DESCRIPTION_CLICK_REGISTER = "UAC_SDK-ClickRegister";
		//点击短信验证码
		public static final String EVENTID_CLICK_SMSCODE = "006";
		public static final String DESCRIPTION_CLICK_SMSCODE = "UAC_SDK-ClickSmsCode";
		//点击oauth第三方登录按钮
		public static final String EVENTID_CLICK_OAUTH = "007";
		public static final String DESCRIPTION_CLICK_OAUTH = "UAC_SDK-ClickOauth";
		//点击按用户名和密码登录
		public static final String EVENTID_CLICK_USERPWDLOGIN = "008";
		public static final String DESCRIPTION_CLICK_USERPWDLOGIN = "UAC_SDK-ClickUserPwdLogin";
		//点击立即注册
		public static final String EVENTID_CLICK_REGISTERNOW = "009";
		public static final String DESCRIPTION_CLICK_REGISTERNOW = "UAC_SDK-ClickRegisterNow";
		//点击一键快速注册
		public static final String EVENTID_CLICK_FASTREGISTER = "010";
		public static final String DESCRIPTION_CLICK_FASTREGISTER = "UAC_SDK-ClickFastRegister";
		//点击找回密码提交
		public static final String EVENTID_CLICK_FINDPWDSUBMIT = "011";
		public static final String DESCRIPTION_CLICK_FINDPWDSUBMIT = "UAC_SDK-ClickFindPwdSubmit";
		//点击退出登出
		public static final String EVENTID_CLICK_LOGOUT = "012";
		public static final String DESCRIPTION_CLICK_LOGOUT = "UAC_SDK-ClickLogout";
		//填写身份证绑定
		public static final String EVENTID_CLICK_BINDIDCARD = "013";
		public static final String DESCRIPTION_CLICK_BINDIDCARD = "UAC_SDK-ClickBindIdCard";
		
		//页面跳转
		public static final long EVENTID_PAGE_TRACK = 1000000001018L;
		public static final String DESCRIPTION_PAGE_TRACK = "UAC_SDK-PageTrack";
		
		//获取激活链接
		public static final String DESCRIPTION_GET_ACTIVATE_CODE = "UAC_SDK-GetActivateCode";
		//邮箱找回密码事件
		public static final String DESCRIPTION_FIND_PWD_BY_EMAIL_RESET_PWD = "UAC_SDK-FindPwdByEmailResetPwd";
		//电话号找回密码事件
		public static final String DESCRIPTION_FIND_PWD_BY_PHONE_RESET_PWD = "UAC_SDK-FindPwdByPhoneResetPwd";
		
		//注册成功
		public static final long EVENTID_REGISTER = 1000000001050L;
		public static final String DESCRIPTION_REGISTER = "UAC_SDK-Register";
		//注册失败
		public static final long EVENTID_REGISTER_FAIL = 1000000001051L;
		public static final String DESCRIPTION_REGISTER_FAIL = "UAC_SDK-RegisterFail";
		//快速注册成功
		public static final long EVENTID_FASTREGISTER = 1000000001052L;
		public static final String DESCRIPTION_FASTREGISTER = "UAC_SDK-FastRegister";
		//快速注册失败
		public static final long EVENTID_FASTREGISTER_FAIL = 1000000001053L;
		public static final String DESCRIPTION_FASTREGISTER_FAIL = "UAC_SDK-FastRegisterFail";
		//登录成功
		public static final long EVENTID_LOGIN = 1000000001054L;
		public static final String DESCRIPTION_LOGIN = "UAC_SDK-Login";
		//登录失败
		public static final long EVENTID_LOGIN_FAIL = 1000000001055L;
		public static final String DESCRIPTION_LOGIN_FAIL = "UAC_SDK-LoginFail";
		
		//使用时间上报
		//登录
		public static final long EVENTID_LOGIN_USETIME = 1000000001056L;
		public static final String DESCRIPTION_LOGIN_USETIME = "UAC_SDK-LoginUseTime";
		public static final String EVENTID_LOGIN_USETIME_TIMEUSE = "1001";
		public static final String DESCRIPTION_LOGIN_TIME_TIMEUSE = "UAC_SDK-LoginUseTime_TimeUse";
		public static final String EVENTID_LOGIN_USETIME_APITIME = "1002";
		public static final String DESCRIPTION_LOGIN_TIME_APITIME = "UAC_SDK-LoginUseTime_ApiTime";
		//注册
		public static final long EVENTID_REGISTER_USETIME = 1000000001057L;
		public static final String DESCRIPTION_REGISTER_USETIME = "UAC_SDK-RegisterUseTime";
		public static final String EVENTID_FASTREGISTER_USETIME_APITIME = "1003";
		public static final String DESCRIPTION_FASTREGISTER_TIME_APITIME = "UAC_SDK-FastResgiterUseTime_ApiTime";
		public static final String EVENTID_REGISTER_USETIME_TIMEUSE = "1004";
		public static final String DESCRIPTION_REGISTER_TIME_TIMEUSE = "UAC_SDK-RegisterUseTime_TimeUse";
		public static final String EVENTID_REGISTER_USETIME_APITIME = "1005";
		public static final String DESCRIPTION_REGISTER_TIME_APITIME = "UAC_SDK-RegisterUseTime_ApiTime";
		
		//oauth三方登录(自动登录)
		public static final long EVENTID_OAUTH_AUTO = 1000000001058L;
		public static final String DESCRIPTION_OAUTH_AUTO = "UAC_SDK-OAuthAuto";		
		//获取图片验证码失败
		public static final long EVENTID_CAPTCHACODE_FAIL = 1000000001059L;
		public static final String DESCRIPTION_CAPTCHACODE_FAIL = "UAC_SDK-CaptchaCodeFail";
		//获取短信验证码失败
		public static final long EVENTID_SMSCODE_FAIL = 1000000001060L;
		public static final String DESCRIPTION_SMSCODE_FAIL = "UAC_SDK-SmsCodeFail";
		//oauth三方登录授权失败
		public static final long EVENTID_OAUTH_FAIL = 1000000001061L;
		public static final String DESCRIPTION_OAUTH_FAIL = "UAC_SDK-OAuthFail";
		
		//找回密码
		public static final long EVENTID_FINDPWD = 1000000001062L; 
		public static final String DESCRIPTION_FINDPWD = "UAC_SDK-FindPwd";
		//找回密码失败
		public static final long EVENTID_FINDPWD_FAIL = 1000000001063L; 
		public static final String DESCRIPTION_FINDPWD_FAIL = "UAC_SDK-FindPwdFail";
		
		//身份绑定
		public static final long EVENTID_BINDIDCARD = 1000000001064L; 
		public static final String DESCRIPTION_BINDIDCARD = "UAC_SDK-BindIdCard";
		//身份绑定失败
		public static final long EVENTID_BINDIDCARD_FAIL = 1000000001065L; 
		public static final String DESCRIPTION_BINDIDCARD_FAIL = "UAC_SDK-BindIdCardFail";
		
		public static final String OPETATION = "Operation";
		public static final int OPERATION_SUCCESS = 0; //0表示用户操作成功
		public static final int OPERATION_FAILURE = -1; //-1表示用户操作失败
	}
	
	public static boolean showDefaultMenu = true;
	/**
	 * Fallback account for the two SdkEvent-based reports when the caller's account is empty. It
	 * starts as an empty string, so the fallback is itself empty until some code assigns it.
	 */
	public static String UserAccount = "", UserUid = "";
	public static boolean isDownGameDialoShow = false;
	 
	/**
	 * Map keys written by the SdkEvent-based reports. They are mutable statics, so reassigning one
	 * changes the key used by every later report.
	 */
	public static String Account = "Account";
	public static String ClickType = "clickType";
	public static String ClientType = "clientType";
	 
	/**
	 * Reports a click through the SdkEvent class with the fixed click id and description, a
	 * clickType code derived from eventid, and the user account. The description is given twice:
	 * DESCRIPTION_CLICK to the constructor, then the caller's eventid through setDescription.
	 */
	public static void reportNewAppEventClick(Context context, String uid, String eventid, String packageName, String useraccount) {
		
		if (!isAppDataCount) {
			LogUtil.d(TAG, "The AppData count needn't upload");
			return;
		}
		
		long appdataid = Constants.EVENTID_CLICK; //appdata 事件id
		String appdatadesc = Constants.DESCRIPTION_CLICK; //app描述
		// Kept when eventid matches none of the click descriptions below. An unknown or null
		// eventid therefore reports clickType 000.
		String eventid_val = "000";
		
		//根据eventid, 设置对应的eventid_val，下面是对应的值
		if (Constants.DESCRIPTION_CLICK_FINDPWD.equals(eventid)) {
			eventid_val = Constants.EVENTID_CLICK_FINDPWD;
		} else if (Constants.DESCRIPTION_CLICK_SMSLOGIN.equals(eventid)) {
			eventid_val = Constants.EVENTID_CLICK_SMSLOGIN;
		} else if (Constants.DESCRIPTION_CLICK_CAPTCHA.equals(eventid)) {
			eventid_val = Constants.EVENTID_CLICK_CAPTCHA;
		} else if (Constants.DESCRIPTION_CLICK_LOGIN.equals(eventid)) {
			eventid_val = Constants.EVENTID_CLICK_LOGIN;
		} else if (Constants.DESCRIPTION_CLICK_REGISTER.equals(eventid)) {
			eventid_val = Constants.EVENTID_CLICK_REGISTER;
		} else if (Constants.DESCRIPTION_CLICK_SMSCODE.equals(eventid)) {
			eventid_val = Constants.EVENTID_CLICK_SMSCODE;
		} else if (Constants.DESCRIPTION_CLICK_OAUTH.equals(eventid)) {
			eventid_val = Constants.EVENTID_CLICK_OAUTH;
		} else if (Constants.DESCRIPTION_CLICK_USERPWDLOGIN.equals(eventid)) {
			eventid_val = Constants.EVENTID_CLICK_USERPWDLOGIN;
		} else if (Constants.DESCRIPTION_CLICK_REGISTERNOW.equals(eventid)) {
			eventid_val = Constants.EVENTID_CLICK_REGISTERNOW;
		} else if (Constants.DESCRIPTION_CLICK_FASTREGISTER.equals(eventid)) {
			eventid_val = Constants.EVENTID_CLICK_FASTREGISTER;
		} else if (Constants.DESCRIPTION_CLICK_FINDPWDSUBMIT.equals(eventid)) {
			eventid_val = Constants.EVENTID_CLICK_FINDPWDSUBMIT;
		} else if (Constants.DESCRIPTION_CLICK_LOGOUT.equals(eventid)) {
			eventid_val = Constants.EVENTID_CLICK_LOGOUT;
		} else if (Constants.DESCRIPTION_CLICK_BINDIDCARD.equals(eventid)) {
			eventid_val = Constants.EVENTID_CLICK_BINDIDCARD;
		}
		
		//设置map
		HashMap<String, String> extramap = new HashMap<String, String>();
		extramap.put(ClickType, eventid_val);
		// An empty account falls back to the static UserAccount. Only the local parameter is
		// reassigned; the caller's variable is unchanged.
		if (TextUtils.isEmpty(useraccount)) {
			useraccount = UserAccount;
		}
		extramap.put(Account, useraccount);
		
		try {
			Class<?> ClazzAppEvent = Class.forName(APPDATA_SDKEVENT);
			Class<?> ClazzAppAgent = Class.forName("com.zenlalio.appdata.AppDataAgent");
			
			//new object
			Constructor<?> constructor = ClazzAppEvent.getConstructor(Context.class, String.class, long.class, String.class, String.class, String.class, int.class);
			Field eventType = ClazzAppEvent.getField("EVENT_TYPE_ACCOUNT_SDK");
			// uid and packageName fill the second and sixth constructor slots, where
			// resumeNewAppEvent passes uuid and the page name.
			Object appdata = constructor.newInstance(context, uid, appdataid, appdatadesc, "3.1.6", packageName, eventType.get(ClazzAppEvent));
			//setStartTime
			Method setStartTime = ClazzAppEvent.getMethod("setStartTime", long.class);
			setStartTime.invoke(appdata, System.currentTimeMillis());
			//setDescription
			Method setDescription = ClazzAppEvent.getMethod("setDescription", String.class);
			setDescription.invoke(appdata, eventid);
			
			//addValueSet
			Method addValueSet = ClazzAppEvent.getMethod("addValueSet", HashMap.class);
			addValueSet.invoke(appdata, extramap);
			//appdata
			Method onEvent = ClazzAppAgent.getMethod("onEvent", Context.class, ClazzAppEvent.getSuperclass());
			onEvent.invoke(null, context, appdata);
		} catch (ClassNotFoundException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (NoSuchMethodException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (IllegalAccessException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (IllegalArgumentException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (InvocationTargetException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (Exception e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		}
		
	}
	 
	/**
	 * Reports an outcome event through the SdkEvent class. It normalizes the extra map, maps
	 * eventid to a numeric id, then builds, stamps and submits the event as reportNewAppEventClick
	 * does.
	 */
	public static void reportNewAppEventAddValue(Context context, String uid, String eventid, String packageName, HashMap<String, String> extramap) {
		
		if (!isAppDataCount) {
			LogUtil.d(TAG, "The AppData count needn't upload");
			return;
		}
		
		long appdataid = Constants.EVENTID_DEFAULT; //appdata 事件id
		String appdatadesc = eventid; //app描述
		
		try {
			// A non-null map belongs to the caller and is changed in place. clientType is always
			// set to app, overwriting any caller value, while Account is filled from UserAccount
			// only when it is absent or empty. A null map is replaced by a new one holding just
			// those two keys.
			if (extramap != null) {
				extramap.put(ClientType, "app");
				if (!extramap.containsKey(Account) || TextUtils.isEmpty(extramap.get(Account))) {
					extramap.put(Account, UserAccount);
				}
			} else {
				extramap = new HashMap<String, String>();
				extramap.put(ClientType, "app");
				extramap.put(Account, UserAccount);
			}
			
			Class<?> ClazzAppEvent = Class.forName(APPDATA_SDKEVENT);
			Class<?> ClazzAppAgent = Class.forName("com.zenlalio.appdata.AppDataAgent");
			
			// Example: eventid equal to DESCRIPTION_LOGIN_FAIL gives 1000000001055L. An unmatched
			// eventid keeps EVENTID_DEFAULT, 1000000001001L, and is still used as the description.
			if (Constants.DESCRIPTION_LOGIN.equals(eventid)) {
				appdataid = Constants.EVENTID_LOGIN;
			} else if (Constants.DESCRIPTION_LOGIN_FAIL.equals(eventid)) {
				appdataid = Constants.EVENTID_LOGIN_FAIL;
			} else if (Constants.DESCRIPTION_REGISTER.equals(eventid)) {
				appdataid = Constants.EVENTID_REGISTER;
			} else if (Constants.DESCRIPTION_REGISTER_FAIL.equals(eventid)) {
				appdataid = Constants.EVENTID_REGISTER_FAIL;
			} else if (Constants.DESCRIPTION_FASTREGISTER.equals(eventid)) {
				appdataid = Constants.EVENTID_FASTREGISTER;
			} else if (Constants.DESCRIPTION_FASTREGISTER_FAIL.equals(eventid)) {
				appdataid = Constants.EVENTID_FASTREGISTER_FAIL;
			} else if (Constants.DESCRIPTION_LOGIN_USETIME.equals(eventid)) {
				appdataid = Constants.EVENTID_LOGIN_USETIME;
			} else if (Constants.DESCRIPTION_REGISTER_USETIME.equals(eventid)) {
				appdataid = Constants.EVENTID_REGISTER_USETIME;
			} else if (Constants.DESCRIPTION_OAUTH_AUTO.equals(eventid)) {
				appdataid = Constants.EVENTID_OAUTH_AUTO;
			} else if (Constants.DESCRIPTION_OAUTH_FAIL.equals(eventid)) {
				appdataid = Constants.EVENTID_OAUTH_FAIL;			
			} else if (Constants.DESCRIPTION_CAPTCHACODE_FAIL.equals(eventid)) {
				appdataid = Constants.EVENTID_CAPTCHACODE_FAIL;
			} else if (Constants.DESCRIPTION_SMSCODE_FAIL.equals(eventid)) {
				appdataid = Constants.EVENTID_SMSCODE_FAIL;
			} else if (Constants.DESCRIPTION_FINDPWD.equals(eventid)) {
				appdataid = Constants.EVENTID_FINDPWD;
			} else if (Constants.DESCRIPTION_FINDPWD_FAIL.equals(eventid)) {
				appdataid = Constants.EVENTID_FINDPWD_FAIL;	
			} else if (Constants.DESCRIPTION_BINDIDCARD.equals(eventid)) {
				appdataid = Constants.EVENTID_BINDIDCARD;
			} else if (Constants.DESCRIPTION_BINDIDCARD_FAIL.equals(eventid)) {
				appdataid = Constants.EVENTID_BINDIDCARD_FAIL;	
			}

			
			//new object
			Constructor<?> constructor = ClazzAppEvent.getConstructor(Context.class, String.class, long.class, String.class, String.class, String.class, int.class);
			Field eventType = ClazzAppEvent.getField("EVENT_TYPE_ACCOUNT_SDK");
			// Unlike the click report, the constructor's description here is the caller's eventid
			// itself, the same value that setDescription sets below.
			Object appdata = constructor.newInstance(context, uid, appdataid, appdatadesc, "3.1.6", packageName, eventType.get(ClazzAppEvent));
			//setStartTime
			Method setStartTime = ClazzAppEvent.getMethod("setStartTime", long.class);
			setStartTime.invoke(appdata, System.currentTimeMillis());
			//setDescription
			Method setDescription = ClazzAppEvent.getMethod("setDescription", String.class);
			setDescription.invoke(appdata, eventid);
			
			Method addValueSet = ClazzAppEvent.getMethod("addValueSet", HashMap.class);
			// The map holds the normalized extras, including the clientType and Account entries
			// added above.
			addValueSet.invoke(appdata, extramap);
			//appdata
			Method onEvent = ClazzAppAgent.getMethod("onEvent", Context.class, ClazzAppEvent.getSuperclass());
			onEvent.invoke(null, context, appdata);
		} catch (ClassNotFoundException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]" + e.toString());
		} catch (NoSuchMethodException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]" + e.toString());
		} catch (IllegalAccessException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]" + e.toString());
		} catch (IllegalArgumentException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]" + e.toString());
		} catch (InvocationTargetException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]" + e.toString());
		} catch (Exception e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]" + e.toString());
		}
	}
		
	/**
	 * Same sequence as report1Extra with three addValue pairs, always with the CLICK type. The
	 * pairs are added in argument order before onEvent submits the event.
	 */
	public static void report3Extra(Context context,String Extra1Name,String Extra1Value,String Extra2Name,String Extra2Value,String Extra3Name,String Extra3Value,String flag,String event_id,String description) {
		
		if (!isAppDataCount) {
			LogUtil.d(TAG, "The AppData count needn't upload");
			return;
		}
		try {
			Class<?> ClazzAppEvent = Class.forName("com.zenlalio.appdata.object.AppEvent");
			Class<?> ClazzEventType = Class.forName("com.zenlalio.appdata.object.EventType");
			Class<?> ClazzAppAgent = Class.forName("com.zenlalio.appdata.AppDataAgent");
			
			//new object
			Constructor<?> constructor = ClazzAppEvent.getConstructor(Context.class, int.class);
			Field clickaction = ClazzEventType.getDeclaredField("CLICK");
			// As in report1Extra, CLICK is read with getDeclaredField, so it must be declared on
			// the event-type class itself.
			Object appdata = constructor.newInstance(context, clickaction.get(ClazzEventType));
			//setStartTime
			Method setStartTime = ClazzAppEvent.getMethod("setStartTime", long.class);
			setStartTime.invoke(appdata, System.currentTimeMillis());
			//set1stSource
			Method set1stSource = ClazzAppEvent.getMethod("set1stSource", String.class);
			set1stSource.invoke(appdata, flag);
			//set2ndSource
			Method set2ndSource = ClazzAppEvent.getMethod("set2ndSource", String.class);
			set2ndSource.invoke(appdata, event_id);
			//setDescription
			Method setDescription = ClazzAppEvent.getMethod("setDescription",String.class);
			setDescription.invoke(appdata, description);
			//addValue
			Method addValue = ClazzAppEvent.getMethod("addValue", String.class,String.class);
			addValue.invoke(appdata, Extra1Name, Extra1Value);
			addValue.invoke(appdata, Extra2Name, Extra2Value);
			// The third pair is added last, so all three extras are on the event before it is
			// handed to the agent.
			addValue.invoke(appdata, Extra3Name, Extra3Value);
			//appdata
			Method onEvent = ClazzAppAgent.getMethod("onEvent", Context.class, ClazzAppEvent.getSuperclass());
			onEvent.invoke(null, context, appdata);
		} catch (ClassNotFoundException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (NoSuchMethodException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (IllegalAccessException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (IllegalArgumentException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (InvocationTargetException e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		} catch (Throwable e) {
			LogUtil.w(TAG, "[AppData upload static failed and the exception]"+e.toString());
		}
		
	}
}
