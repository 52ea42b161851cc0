/*
 * Computes MD5 digests as hex text.
 */
package com.zalrelor.uac.android.common.util;

import java.security.MessageDigest;

public class EncryptUtils {

	private static final String TAG = "EncryptUtils";

	/**
	 * UTF-8 字节的 MD5，32 位小写十六进制；null 或失败返回 null
	 */
	public static String getMD5String(String s) {
		if (null == s) {
			LogUtil.w(TAG, "md5 of null");
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0-255 so that %02x prints two digits; for
				// example, byte -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			LogUtil.e(TAG, "md5 failed(Exception)", e);
			return null;
		}
	}
}
