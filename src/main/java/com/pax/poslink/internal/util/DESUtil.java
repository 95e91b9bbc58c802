/*
 * Decrypts triple-DES CBC data with the class's fixed key and IV, removes trailing zero bytes and
 * returns the rest as hex, or null on any failure.
 */
package com.pax.poslink.internal.util;

import com.pax.poslink.internal.StringUtils;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * <p>Description: DES utility</p>
 * <p>
 * <p>CAUTION: <br>
 * the key is 24byte  3 des cbc, if the length is 8, can directly use <b>DES/CBC/NoPadding</b><br>
 */
public class DESUtil {
    /**
     * @see Cipher
     */
    private static final String TRANSFORMATION = "DESede/CBC/NoPadding";

    private static final String key = "YOUR_3DES_KEY_HEX";

    private static final String IVPARAMETERSPEC = "0000000000000000";

    public static String decode(byte[] data) {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
            IvParameterSpec iv = new IvParameterSpec(StringUtils.hexToBytes(IVPARAMETERSPEC));
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, getRawKey(key), iv);
            // NoPadding means the data must be a multiple of 8 bytes; otherwise doFinal throws and
            // decode returns null.
            byte[] original = cipher.doFinal(data);

            // Finds the last non-zero byte, e.g. 12 34 00 00 gives index 1 and keeps two bytes;
            // byte 0 is never tested, so at least one byte is always kept.
            int index = 0;
            for (int i = original.length - 1; i > 0; i--) {
                if (original[i] != 0) {
                    index = i;
                    break;
                }
            }
            byte[] newData = Arrays.copyOf(original, index + 1);

            return StringUtils.bytesToHex(newData);
        } catch (Exception e) {
        }
        return null;
    }

    private static Key getRawKey(String key) throws Exception {
        // The hex key must give at least 24 bytes for DESedeKeySpec; a new key object is built on
        // each call.
        DESedeKeySpec dks = new DESedeKeySpec(StringUtils.hexToBytes(key));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        return keyFactory.generateSecret(dks);
    }
}
