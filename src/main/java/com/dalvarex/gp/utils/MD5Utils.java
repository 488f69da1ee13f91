/*
 * Builds a signature by appending key to data, hashing the UTF-8 bytes with MD5 and writing the
 * 16-byte digest as 32 lowercase hex characters.
 */
package com.dalvarex.gp.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 签名工具
 */
public class MD5Utils {

    public static String createSign(String data, String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((data + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0..255 and padded to two digits, so 0x0a prints as "0a"
                // and the result always has 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // The checked exception for an unknown algorithm is rethrown unchecked, so callers
            // need no try block.
            throw new IllegalStateException(e);
        }
    }
}
