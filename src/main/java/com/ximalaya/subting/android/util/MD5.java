/*
 * Hashes a string's UTF-8 bytes with MessageDigest and returns the digest as hex; the image file
 * cache uses it for file names.
 */
package com.ximalaya.subting.android.util;

import java.security.MessageDigest;

public class MD5 {

    /**
     * 32 位小写十六进制摘要（UTF-8 编码后计算）
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // High nibble, then low nibble, each as one hex digit, so byte 0x0a becomes "0a"
                // and every byte adds exactly two characters.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
