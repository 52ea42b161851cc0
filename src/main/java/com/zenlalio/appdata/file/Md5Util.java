/*
 * Computes MD5 digests as hex strings. md5Hex creates its own MessageDigest on each call and gives
 * uppercase hex. md5 and md5OfFile share one static digest, created when the class loads, and give
 * lowercase hex through HEX_CHARS. Both are synchronized because a MessageDigest keeps state
 * between update and digest.
 */
package com.zenlalio.appdata.file;

import com.zenlalio.appdata.EventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要计算工具类
 */
public final class Md5Util {
    /**
     * Shared by the synchronized methods; stays null if MD5 is unavailable.
     */
    private static MessageDigest digest = null;
    private static final char HEX_CHARS[] = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * 对字符串md5加密
     */
    public static String md5Hex(String str, boolean flag) {
        StringBuffer hexString = new StringBuffer();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte[] hash = digest.digest();
            for (byte aHash : hash) {
                // Pads values below 0x10 with a leading zero so each byte becomes two characters,
                // e.g. 0x0a gives "0A".
                if ((0xff & aHash) < 0x10) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(0xFF & aHash).toUpperCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hexString.toString();
    }

    /**
     * get the hex MD5 hash of a string
     *
     * @param full_data string to calculate md5
     * @return md5 in base 16
     */
    public static synchronized String md5(String full_data) {
        // digest(bytes) hashes and resets in one step; getBytes uses the platform default charset.
        return toHexString(digest.digest(full_data.getBytes()));
    }

    /**
     * get the hex MD5 hash of a file.
     *
     * @param file binary file to calculate md5
     * @return md5 in base 16
     */
    public static synchronized String md5OfFile(File file) throws IOException {
        InputStream data = new FileInputStream(file);
        byte[] buffer = new byte[1024];
        int nread = 0;

        try {
            // Feeds each chunk into the shared digest until read returns 0 or -1.
            while ((nread = data.read(buffer)) > 0) {
                digest.update(buffer, 0, nread);
            }
        } catch (IOException e) {
            // 读取中途失败时丢弃已摘要的部分，免得算进下一次的结果
            digest.reset();
            throw e;
        } finally {
            EventHandler.closeQuietly(data);
        }

        // digest() also resets the shared state for the next caller.
        return toHexString(digest.digest());
    }

    private static String toHexString(byte[] bytes) {
        StringBuffer hex = new StringBuffer(bytes.length * 2);
        for (int i = 0, n = bytes.length; i < n; i++) {
            // Writes the high nibble then the low one, e.g. 0xAB gives 'a' then 'b'; masking
            // before the shift keeps negative bytes in the 0 to 15 range.
            hex.append(HEX_CHARS[(bytes[i] & 0xF0) >> 4]);
            hex.append(HEX_CHARS[bytes[i] & 0x0F]);
        }
        return hex.toString();
    }
}
