/*
 * Stand-in for the band maker's BLE SDK (com.ble.api.DataUtil): hex text to bytes and back.
 * Only the two conversions the code calls.
 */
package com.ble.api;

public class DataUtil {

    /**
     * "41372B" -> {0x41, 0x37, 0x2B}. Spaces are ignored, either case is accepted, and an odd
     * number of digits reads as if a leading 0 were there ("1" -> {0x01}). Null gives an empty
     * array; a non-hex digit throws NumberFormatException.
     */
    public static byte[] hexToByteArray(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String s = hex.replace(" ", "");
        if (s.length() % 2 == 1) {
            s = "0" + s;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new NumberFormatException("not hex: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * {0x1E, 0x01} -> "1E 01": upper-case pairs separated by one space (the callers split on " ").
     * Null or empty gives "".
     */
    public static String byteArrayToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
