/*
 * Converts between 12-digit UPC-A and zero-suppressed UPC-E strings. Both directions return an
 * empty string for null or out-of-range lengths and for a first digit other than '0' or '1'. UPC-E
 * to UPC-A recomputes the final check digit.
 */
package com.pax.poslink.peripheries;

/**
 * This class provides UPC barcode encoding and decoding functions.
 */
public class BarcodeHelper {
    /**
     * Encode a string that represents a 12-digit UPC-A barcode to an 8-digit UPC-E barcode
     *
     * @param upca 12-digit UPC-A barcode
     * @return 8-digit UPC-E barcode
     */
    public static String convertUPCAtoUPCE(String upca) {
        // Only the length is checked here, not whether the characters are digits.
        if ((upca == null) || (upca.length() > 12)) {
            return "";
        }

        // Short input is left-padded with zeros, e.g. "12345" becomes "000000012345".
        if (upca.length() < 12) {
            upca = "000000000000" + upca;
            upca = upca.substring(upca.length() - 12, upca.length());
        }

        char systemDigit = upca.charAt(0);
        if ((systemDigit != '0') && (systemDigit != '1')) {
            return "";
        }

        String upce;

        // Example: "042100005264" has "100" here, which gives "42" + "526" + "1" = "425261" and
        // the result "04252614".
        if (upca.substring(3, 6).equals("000") ||
                upca.substring(3, 6).equals("100") ||
                upca.substring(3, 6).equals("200")) {
            upce = upca.substring(1, 3) + upca.substring(8, 11) + upca.substring(3, 4);
        } else if (upca.substring(4, 6).equals("00")) {
            upce = upca.substring(1, 4) + upca.substring(9, 11) + "3";
        } else if (upca.substring(5, 6).equals("0")) {
            upce = upca.substring(1, 5) + upca.substring(10, 11) + "4";
        } else {
            // In the last form, the digit at index 10 becomes the suppression marker, so only 5 to
            // 9 are allowed, because markers 0 to 4 are taken by the forms above.
            if (upca.charAt(10) < '5') {
                return "";
            }
            upce = upca.substring(1, 6) + upca.substring(10, 11);
        }
        // The last UPC-A character is appended unchanged.
        char manufactureDigit = upca.charAt(upca.length() - 1);

        return systemDigit + upce + manufactureDigit;
    }

    /**
     * Encode a string that represents a 8-digit UPC-E barcode to an 12-digit UPC-A barcode
     *
     * @param upce 8-digit UPC-E barcode
     * @return UPC-A barcode
     */
    public static String convertUPCEtoUPCA(String upce) {
        // Seven or eight characters are accepted, and an eighth character is ignored because the
        // check digit is recomputed.
        if ((upce == null) || (upce.length() < 7) || (upce.length() > 8)) {
            return "";
        }

        char systemDigit = upce.charAt(0);
        if ((systemDigit != '0') && (systemDigit != '1')) {
            return "";
        }

        char[] zeroSuppressed = new char[6];
        upce.getChars(1, 7, zeroSuppressed, 0);

        StringBuilder checkDigitBuff = new StringBuilder(12);
        checkDigitBuff.append(upce.charAt(0));
        // The sixth suppressed digit chooses the expansion, e.g. "0425261" has '1', so the zeros
        // are inserted after "42" + "1", giving "04210000526" before the check digit.
        switch (zeroSuppressed[5]) {
            case '0':
            case '1':
            case '2':
                checkDigitBuff.append(zeroSuppressed, 0, 2);
                checkDigitBuff.append(zeroSuppressed[5]);
                checkDigitBuff.append("0000");
                checkDigitBuff.append(zeroSuppressed, 2, 3);
                break;
            case '3':
                checkDigitBuff.append(zeroSuppressed, 0, 3);
                checkDigitBuff.append("00000");
                checkDigitBuff.append(zeroSuppressed, 3, 2);
                break;
            case '4':
                checkDigitBuff.append(zeroSuppressed, 0, 4);
                checkDigitBuff.append("00000");
                checkDigitBuff.append(zeroSuppressed[4]);
                break;
            default:
                checkDigitBuff.append(zeroSuppressed, 0, 5);
                checkDigitBuff.append("0000");
                checkDigitBuff.append(zeroSuppressed[5]);
                break;
        }

        // For "04210000526", the weighted sum is 91 + 63 = 154, so '4' is appended, giving
        // "042100005264".
        checkDigitBuff.append(computeCheckDigit(checkDigitBuff.toString()));

        return checkDigitBuff.toString();
    }

    // Weights 7 and 9 are -3 and -1 modulo 10, so the sum modulo 10 is already the check digit
    private static String computeCheckDigit(String number) {
        int sum = 0;
        for (int ii = 0; ii < 11; ii++) {
            // Only the first 11 characters are read, and a non-digit makes parseInt throw
            // NumberFormatException.
            int digit = Integer.parseInt(number.substring(ii, ii + 1));
            if (isOdd(ii + 1)) {
                sum += digit * 7;
            } else {
                sum += digit * 9;
            }
        }

        return String.valueOf(sum % 10);
    }

    private static boolean isOdd(int x) {
        return x % 2 != 0;
    }

}
