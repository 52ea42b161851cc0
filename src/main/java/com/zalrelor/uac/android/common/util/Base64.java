/*
 * Decoding uses the DEFAULT flags, which accept line breaks in the input. Malformed Base64 makes
 * android.util.Base64 throw IllegalArgumentException to the caller.
 */
package com.zalrelor.uac.android.common.util;

/**
 * 基于 android.util.Base64，不换行；null 返回 null
 */
public class Base64 {

	public static byte[] encodeBase64(byte[] data) {
		return (null == data) ? null : android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decodeBase64(byte[] data) {
		return (null == data) ? null : android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
