/*
 * Encrypts and decrypts strings with DES, keyed by a password string, and offers Base64-wrapped
 * variants. Each encode or decode call builds a fresh cipher through createCipher, which turns the
 * password into key bytes with to32Bytes. Failures are logged and reported as null rather than
 * thrown, apart from the Base64 methods, which declare Exception.
 */
package com.zalrelor.uac.android.common.util;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

@SuppressLint("TrulyRandom")
public class DESEncoder {

	private static final String TAG = "DESEncoder";

	private static Cipher cipher = null;

	static {
        try {
        	cipher = Cipher.getInstance("DES"); // DES Cipher
        	if (null == cipher) {
        		LogUtil.e(TAG, "get cipher failed");
        	}
		} catch (NoSuchPaddingException e) {
			LogUtil.e(TAG, "get cipher failed(NoSuchPaddingException)", e);
			cipher = null;
		} catch (NoSuchAlgorithmException e) {
			LogUtil.e(TAG, "get cipher failed(NoSuchAlgorithmException)", e);
			cipher = null;
		}
	}

	/**
	 * DES加密
	 * @param plain
	 * @param key
	 * @return 密文
	 */
    public static byte[] encode(String plain, String key) {
    	// Empty or null text is rejected before any cipher is built.
    	if (TextUtils.isEmpty(plain)) {
    		LogUtil.w(TAG, "[plain:"+plain+"] "
    				+"encode failed(illegal parameter)");
    		return null;
    	}

    	Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, key);
    	if (null == cipher) {
    		LogUtil.e(TAG, "create encrypt cipher failed");
    		return null;
    	}

    	byte[] buffer = null;
    	try {
    		// The text is encrypted as UTF-8 bytes. On any caught failure, buffer stays null and
    		// null is returned.
    		buffer = cipher.doFinal(plain.getBytes("UTF-8"));
    	} catch (UnsupportedEncodingException e) {
    		LogUtil.e(TAG, "encode failed(UnsupportedEncodingException)", e);
    	} catch (IllegalBlockSizeException e) {
    		LogUtil.e(TAG, "encode failed(IllegalBlockSizeException)", e);
    	} catch (BadPaddingException e) {
    		LogUtil.e(TAG, "encode failed(BadPaddingException)", e);
    	}
    	return buffer;
    }

    /**
     * Inverse of encode: the same key string must be given, and the result is read back as UTF-8.
     * Null or empty input, or any cipher failure, gives null.
     */
    public static String decode(byte[] cipher, String key) {
    	if (null == cipher || cipher.length <= 0) {
    		LogUtil.w(TAG, "decode failed(illegal parameter)");
    		return null;
    	}

    	Cipher decipher = createCipher(Cipher.DECRYPT_MODE, key);
    	if (null == decipher) {
    		LogUtil.e(TAG, "create decrypt cipher failed while decoding");
    		return null;
    	}

    	String plain = null;
    	try {
    		byte[] buffer = decipher.doFinal(cipher);
    		plain = new String(buffer, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		LogUtil.e(TAG, "decode failed(UnsupportedEncodingException)", e);
    	} catch (IllegalBlockSizeException e) {
    		LogUtil.e(TAG, "decode failed(IllegalBlockSizeException)", e);
    	} catch (BadPaddingException e) {
    		LogUtil.e(TAG, "decode failed(BadPaddingException)", e);
    	}
    	return plain;
    }

	/**
	 * 字段DES加密并使用base64编码，返回经base64编码后的加密字符串
	 * @param field
	 * @param pwd
	 * @return 经base64编码后的加密串
	 * @throws Exception 
	 */
    public static String encB64(String field, String pwd) throws Exception { 
    	// Empty or null input gives an empty string rather than null.
    	if (TextUtils.isEmpty(field)) return "";

    	byte[] buffer = encode(field, pwd); // des加密
    	String base64 = "";
    	byte[] b64 = Base64.encodeBase64(buffer);
    	// If b64 is null, the result stays the empty string.
    	if (null != b64) base64 = new String(b64, "UTF-8");
    	return base64;
    }

	/**
	 * 字段base64解码并DES解密，返回经base64解码、DES解密后的铭文串
	 * @param base64
	 * @param pwd
	 * @return 经base64解码、DES解密后的铭文串
	 * @throws Exception 
	 */
    public static String decB64(String base64, String pwd) throws Exception { 
    	if (TextUtils.isEmpty(base64)) return "";

    	// The Base64 text is decoded back to cipher bytes, which decode then decrypts under the
    	// same key rule that encB64 used.
    	byte[] b64 = Base64.decodeBase64(base64.getBytes("UTF-8"));
    	return decode(b64, pwd); // des解密
    }


    /**
     * Derives the key from pwd through to32Bytes and DESKeySpec, which reads only the first 8 of
     * the 32 bytes. Passwords that agree in their first 8 UTF-8 bytes therefore yield the same
     * key. Returns null when the key or algorithm is rejected.
     */
    private static Cipher createCipher(int opmode, String pwd) {
    	Cipher ecipher = null;
        try {
            SecureRandom random = new SecureRandom();
        	byte[] rawKeyData = to32Bytes(pwd);
            DESKeySpec desKey = new DESKeySpec(rawKeyData);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secureKey = keyFactory.generateSecret(desKey);
            ecipher = Cipher.getInstance("DES");
            ecipher.init(opmode, secureKey, random);
            return ecipher;
		} catch (InvalidKeyException e) {
			LogUtil.e(TAG, "create cipher failed(InvalidKeyException)",
					e);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.e(TAG, "create cipher failed(NoSuchAlgorithmException)",
					e);
		} catch (InvalidKeySpecException e) {
			LogUtil.e(TAG, "create cipher failed(InvalidKeySpecException)",
					e);
		} catch (NoSuchPaddingException e) {
			LogUtil.e(TAG, "create cipher failed(NoSuchPaddingException)",
					e);
		}
		return null;
    }

    /**
     * Copies the password's UTF-8 bytes over the preset fill, stopping at 32 bytes; the remaining
     * positions keep the fill. For "abc", bytes 0 to 2 are replaced and bytes 3 to 31 stay as
     * filled. A null pwd throws inside the try, and the untouched fill is returned.
     */
    private static byte[] to32Bytes(String pwd) {
    	byte[] buffer = {0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
    					 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
    					 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
    					 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
    					}; // '0' padding
    	try {
    		byte[] source = pwd.getBytes("UTF-8");
    		for (int i = 0; i < buffer.length && i < source.length; i++) {
    			buffer[i] = source[i];
    		}
    		return buffer;
    	} catch (Exception e) {
    		LogUtil.e(TAG, "to 32 bytes failed(Exception)",
    				e);
    		return buffer;
    	}
    }

}
