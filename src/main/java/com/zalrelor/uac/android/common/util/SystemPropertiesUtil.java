/*
 * Looks up system properties, vendor parameters, a feature flag and whether packages or activities
 * are installed. The property and parameter reads reach platform classes by reflection, so each
 * catches every Throwable and falls back to null or the given default. isTheftMode builds on
 * getYLParam. The install checks ask the given context's PackageManager.
 */
package com.zalrelor.uac.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.lang.reflect.Method;
import java.util.List;

public class SystemPropertiesUtil {
	
	private static final String TAG = "SystemPropertiesUtil";
	
	/**
	 * Calls the static get(String) of android.os.SystemProperties. The varargs array becomes
	 * invoke's argument list, so exactly one String key must be passed. Any other count or type
	 * throws inside the try and yields null.
	 */
	public static Object get(Object... parameter){
		Object value  = null;
		try {
			Class systemProperties = Class.forName("android.os.SystemProperties");
			Method method = systemProperties.getMethod("get", String.class);
			value = method.invoke(null, parameter);
		} catch (Throwable e) {
			LogUtil.e(TAG, "get android.os.SystemProperties parameter : " + parameter + " (Throwable): ", e);
			return null;
		}
		return value;
	}
	
	/**
	 * If the class or method can't be found or the call throws, defaultValue is returned. A
	 * successful call that returns null gives null, not the default.
	 */
	public static String getYLParam(String key, String defaultValue){
		String value = defaultValue;
		try{
			Class<?> clazz = Class.forName("com.zenlalio.android.server.systeminterface.util.SystemUtil");
			Method method = clazz.getMethod("getYLParam", String.class);
			value = (String)method.invoke(null, key);
		}catch (Throwable t) {
			LogUtil.e(TAG, "[key:" + key + "][default:" + defaultValue + "] get ylparam failed(Throwable)" + t);
		}
		return value;
	}
	
	/**
	 * True only when the GUARD parameter starts with "1" or "2", for example "1" or "20". A failed
	 * lookup gives "" and so false.
	 */
	public static boolean isTheftMode() {
		String value = getYLParam("GUARD", "");
		LogUtil.d(TAG, "get guard param: " + value);
		return (null!=value && (value.startsWith("1") || value.startsWith("2")));
	}
	
	/**
	 * Any failure of the lookup, such as an unknown package, counts as not installed. Flags 0 asks
	 * for no extra package details.
	 */
	public static boolean isAPKInstalled(Context context, final String packageName){
		PackageInfo packageInfo = null;
		try{
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		}catch (Throwable e) {
			packageInfo = null;
			LogUtil.w(TAG, " [packageName :"+packageName+"] isAPKInstalled error (Throwable)" + e);
		}
		if(packageInfo == null){
			LogUtil.w(TAG, "[packageName :"+packageName+"] isAPKInstalled not installed");
			return false;
		}else{
			LogUtil.w(TAG, "[packageName :"+packageName+"] isAPKInstalled installed");
			return true;
		}		
	}
	
	public static boolean isSupprotFingerEnable(){
		return Feature.getBooleanValue("is_support_fingerprints");
	}
	
	/**
	 * MATCH_DEFAULT_ONLY counts only activities that accept the default category, so an action
	 * handled only by activities without it reports false.
	 */
	public static boolean isActionInstalled(Context context,String action){
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	
	/**
	 * An explicit component resolves only when that exact activity exists in that package, so the
	 * list is empty otherwise.
	 */
	public static boolean isActivityInstalled(Context context,String pkgName,String activityName){
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent();
	    intent.setClassName(pkgName, activityName);
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
}
