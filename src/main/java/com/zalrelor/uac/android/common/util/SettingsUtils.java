/*
 * Reads and writes string entries in the platform's Settings.System table through the given
 * context's ContentResolver. Both calls check the context and key first, and turn anything thrown
 * into a logged warning and a fallback result.
 */
package com.zalrelor.uac.android.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class SettingsUtils {

	private static final String TAG = "SettingsUtils";
	
	/**
	 * Returns the platform's result for the write. It returns false when context is null, when
	 * name is null or empty, or when the write throws. A null value is stored as an empty string.
	 */
	public static boolean putString(Context context, String name, String value){
		boolean result = false;
		if(null != context && !empty(name)){
			try{
				value = null==value?"":value;
				ContentResolver resolver = context.getContentResolver();
				result = Settings.System.putString(resolver, name, value);
			}catch(Throwable e){
				LogUtil.w(TAG, "[name:" + name + "][value:" + value + "] put string failed(Throwable): " + e.getMessage());
			}
		}else{
			LogUtil.w(TAG, "[name:" + name + "][value:" + value + "] put string failed(illegal paramter)");
		}
		return result;
	}
	
	/**
	 * Returns "" rather than defaultValue for invalid arguments. An absent key yields
	 * defaultValue.
	 */
	public static String getString(Context context, String name, final String defaultValue){
		String value = defaultValue;
		if(null != context && !empty(name)){
			// If the read throws, value keeps defaultValue, so callers get the default rather than
			// "".
			try{
				ContentResolver resolver = context.getContentResolver();
				String stored = Settings.System.getString(resolver, name);
				value = null == stored ? defaultValue : stored; // 未保存过的键返回默认值
			}catch(Throwable e){
				LogUtil.w(TAG, "[name:" + name + "][defaultValue:" + defaultValue + "] put string failed(Throwable): " + e.getMessage());
			}
		}else{
			LogUtil.w(TAG, "[name:" + name + "][defaultValue:" + defaultValue + "] get string failed(illegal paramter)");
			value = "";
		}
		return value;
	}
	
	/**
	 * True for null or zero-length strings; a name made only of spaces counts as present.
	 */
	private static boolean empty(String s){
		return (null==s || s.length()<=0);
	}
}
