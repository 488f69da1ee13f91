/*
 * Encrypts a UTF-8 string with AES in ECB mode with PKCS5 padding under the class key, and returns
 * the ciphertext as Base64 without line breaks.
 */
package com.dalvarex.gp.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密，结果为Base64
 */
public class AESEncode {

    private static final String KEY = "YOUR_AES_KEY_16B";

    public String encrypt(String content) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // AES accepts only 16-, 24- or 32-byte keys; any other UTF-8 length of KEY makes init
        // throw InvalidKeyException.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
