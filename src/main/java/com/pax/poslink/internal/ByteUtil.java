/*
 * Byte array helpers: bounded copy and comparison, hex decoding, and writeCoreFields, which reads
 * the hex string fields of a POSLinkCore by reflection and writes their decoded bytes to a file.
 * The copy overloads delegate to copyRange with zero for each omitted offset, and compareBytes
 * does the same for compareRange.
 */
package com.pax.poslink.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class ByteUtil {
    public static void copy(byte[] desByte, byte[] srcByte, int bytesTocopy) {
        copyRange(desByte, 0, srcByte, 0, bytesTocopy);
    }

    public static void copy(byte[] desByte, int desByteOffset, byte[] srcByte, int bytesTocopy) {
        copyRange(desByte, desByteOffset, srcByte, 0, bytesTocopy);
    }

    public static void copy(byte[] desByte, byte[] srcByte, int srcByteOffset, int bytesTocopy) {
        copyRange(desByte, 0, srcByte, srcByteOffset, bytesTocopy);
    }

    /**
     * Copies up to bytesTocopy bytes but stops at the end of either array instead of throwing:
     * with a 4-byte destination at offset 2 and 10 source bytes, a request for 5 copies only 2.
     */
    public static void copyRange(byte[] desByte, int desByteOffset, byte[] srcByte, int srcByteOffset,
                                 int bytesTocopy) {
        int i = 0;
        while ((i < bytesTocopy) && (i < desByte.length - desByteOffset) && (i < srcByte.length - srcByteOffset)) {
            desByte[i + desByteOffset] = srcByte[i + srcByteOffset];
            i++;
        }
    }

    public static int compareBytes(byte[] bytesA, int offsetA, byte[] bytesB, int len) {
        return compareRange(bytesA, offsetA, bytesB, 0, len);
    }

    /**
     * Bytes compare as signed values, so 0x80 (-128) sorts below 0x01. Returns 0 when the compared
     * prefix matches, which includes len 0 and a len that runs past either array.
     */
    public static int compareRange(byte[] bytesA, int offsetA, byte[] bytesB, int offsetB, int len) {
        int i = 0;
        while ((i < len) && (i < bytesA.length - offsetA) && (i < bytesB.length - offsetB)) {
            if (bytesA[i + offsetA] < bytesB[i + offsetB]) {
                return -1;
            } else if (bytesA[i + offsetA] > bytesB[i + offsetB]) {
                return 1;
            }
            i++;
        }
        return 0;
    }

    /**
     * Searches only fields declared on POSLinkCore itself and returns null when the name is absent
     * or the read throws.
     */
    private static String readStringField(POSLinkCore core, String fieldName) {
        Field[] fields = core.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (!fieldName.equals(field.getName())) {
                continue;
            }
            field.setAccessible(true);
            try {
                return (String)field.get(core);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Synchronized on the class so concurrent calls don't write at once. The path is directory +
     * fileName with no separator added, so directory must end with one; fields poslinkCore0 up to
     * poslinkCore(count-1) are decoded and appended in order, absent ones skipped.
     */
    public synchronized static void writeCoreFields(String directory, String fileName)
            throws IOException {
        FileOutputStream fos = null;

        try {
            File file = new File(directory + fileName);
            if (file.exists()) {
                file.delete();
            } else {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            POSLinkCore core = new POSLinkCore();
            for (int i = 0; i < core.count; i++) {
                String key = "poslinkCore" + i;
                String value = readStringField(core, key);
                if (value == null) {
                    continue;
                }
                byte[] buf = ByteUtil.hexToBytes(value);
                fos.write(buf, 0, buf.length);
            }
            fos.flush();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes two hex digits per byte, padding an odd-length string with a trailing 0: "1f" gives
     * 0x1F, and "ABC" becomes "ABC0" and gives {0xAB, 0xC0}.
     */
    static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex = hex + "0";
        }
        byte[] bcd = null;
        if (hex.length() >= 2)
            bcd = new byte[hex.length() / 2];
        else {
            bcd = new byte[hex.length()];
        }
        byte[] hchr = hex.getBytes();
        for (int i = 0; i < hex.length() / 2; i++) {
            int lo = 0;
            int hi = 0;
            if ((hchr[(i * 2)] >= 97) && (hchr[(i * 2)] <= 122))
                hi = hchr[(i * 2)] - 97 + 10;
            else if ((hchr[(i * 2)] >= 65) && (hchr[(i * 2)] <= 90))
                hi = hchr[(i * 2)] - 65 + 10;
            else
                hi = hchr[(i * 2)] - 48;

            if ((hchr[(i * 2 + 1)] >= 97) && (hchr[(i * 2 + 1)] <= 122))
                lo = hchr[(i * 2 + 1)] - 97 + 10;
            else if ((hchr[(i * 2 + 1)] >= 65) && (hchr[(i * 2 + 1)] <= 90)) {
                lo = hchr[(i * 2 + 1)] - 65 + 10;
            } else {
                lo = hchr[(i * 2 + 1)] - 48;
            }
            bcd[i] = ((byte) ((hi << 4) + lo));
        }
        return bcd;
    }
}
