/*
 * Computes the MD5 digest of a string and renders it as 32 lowercase hex characters, two per
 * digest byte. byteArrayToHexString and byteToHexString do the rendering.
 */
package com.sollano.basetools;

import java.security.MessageDigest;

/**
 * MD5算法
 */
public class MD5Utils {
    /**
     * 计算MD5，charsetname 为空时使用默认编码
     */
    public static String MD5Encode(String origin, String charsetname) {
        String result = null;
        try {
            result = new String(origin);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // A null or empty charset uses the platform default encoding. Any failure, such as an
            // unknown charset name or a null origin, is caught and yields null.
            if (charsetname == null || "".equals(charsetname)) {
                result = byteArrayToHexString(messageDigest.digest(result.getBytes()));
            } else {
                result = byteArrayToHexString(messageDigest.digest(result.getBytes(charsetname)));
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static String byteArrayToHexString(byte[] b) {
        StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            resultSb.append(byteToHexString(b[i]));
        }
        return resultSb.toString();
    }

    public static String byteToHexString(byte b) {
        // Maps the signed byte onto 0–255, so -1 becomes 255, giving digits 15 and 15, "ff".
        int n = b;
        if (n < 0)
            n = 256 + n;
        int d1 = n / 16;
        int d2 = n % 16;
        return hexDigits[d1] + hexDigits[d2];
    }

    /**
     * Lowercase hex digit for each value 0 to 15.
     */
    private static final String hexDigits[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
}
