package com.jalroto.amsu_lib_ble2.util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The user id as the bind frame carries it: AES/ECB/PKCS5Padding of the id's UTF-8 bytes under the
 * module's key, so a band never holds the plain id. The result is 16 bytes for ids up to 15 bytes,
 * a multiple of 16 bytes beyond; DeviceCmdUtil sends the first 16, and BleUtil compares the first 4
 * with what a band advertises.
 */
public class AesEncodeUtil {
    private static final byte[] KEY = "hr-band-bind-key".getBytes(Charset.forName("US-ASCII"));

    /** Null for a null id or when the cipher is unavailable. */
    public static byte[] encryptReturnBytes(String content) {
        if (content == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return cipher.doFinal(content.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            LogUtil.e("AesEncodeUtil", e.toString());
            return null;
        }
    }
}
