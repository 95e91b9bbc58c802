/*
 * Decrypts a byte array with Triple DES in CBC mode under a fixed key and IV. It strips trailing
 * zero bytes and returns the rest hex-encoded through StringUtils.bytesToHex; any failure yields
 * null.
 */
package com.pax.poslink.internal.utils;

import com.pax.poslink.internal.StringUtils;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDesDecryptor {
    public static String decrypt(byte[] encBytes) {
        try {
            // With NoPadding, encBytes must be a multiple of 8 bytes long, or doFinal throws and
            // decrypt returns null.
            Cipher decrypter = Cipher.getInstance("DESede/CBC/NoPadding");
            IvParameterSpec iv = new IvParameterSpec(StringUtils.hexToBytes("0000000000000000"));
            decrypter.init(Cipher.DECRYPT_MODE, createKey("TRIPLE_DES_KEY_HEX_PLACEHOLDER"), iv);
            byte[] decrypted = decrypter.doFinal(encBytes);
            int lastIdx = 0;

            // trim trailing zero padding
            for (int i = decrypted.length - 1; i > 0; i--) {
                if (decrypted[i] != 0) {
                    lastIdx = i;
                    break;
                }
            }

            // Index 0 is never tested, so decrypted bytes 12 34 00 00 keep two bytes, and a zero
            // tail starting at index 1 keeps one byte.
            byte[] key = Arrays.copyOf(decrypted, lastIdx + 1);
            return StringUtils.bytesToHex(key);
        } catch (Exception e) {
            return null;
        }
    }

    private static Key createKey(String keyHex) throws Exception {
        DESedeKeySpec spec = new DESedeKeySpec(StringUtils.hexToBytes(keyHex));
        return SecretKeyFactory.getInstance("DESede").generateSecret(spec);
    }
}
