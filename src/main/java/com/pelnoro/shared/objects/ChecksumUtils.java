/*
 * Thin static wrappers that return MD5.get's result for a byte range or a text string.
 */
package com.pelnoro.shared.objects;

public class ChecksumUtils {
    public static String getMD5(byte[] data, int offset, int len) {
        return MD5.get(data, offset, len);
    }

    public static String getMD5(String text) {
        return MD5.get(text);
    }
}
