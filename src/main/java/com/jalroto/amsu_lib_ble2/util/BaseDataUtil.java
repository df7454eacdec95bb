package com.jalroto.amsu_lib_ble2.util;

import java.nio.charset.Charset;

/**
 * Byte and hex helpers for the band's frames. Hex text is upper case without spaces.
 */
public class BaseDataUtil {

    /** One byte as two hex digits: 30 -> "1E", 175 -> "AF", -10 -> "F6" (the low 8 bits). */
    public static String toHexInt(int value) {
        return String.format("%02X", value & 0xFF);
    }

    /** A length byte of a frame, two hex digits: 20 -> "14". */
    public static String lengthToInt(int length) {
        return toHexInt(length);
    }

    /** The UTF-8 bytes of text as hex: "ab" -> "6162". */
    public static String convertStringToHex(String text) {
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            for (byte b : text.getBytes(Charset.forName("UTF-8"))) {
                sb.append(toHexInt(b));
            }
        }
        return sb.toString();
    }

    /** Four bytes, low byte first: 0x12345678 -> {0x78, 0x56, 0x34, 0x12}. */
    public static byte[] intToBytesLittle(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** A signed 16-bit sample stored low byte first: (0x34, 0x12) -> 0x1234, (0x00, 0xFF) -> -256. */
    public static short getShortByTwoBytes(byte low, byte high) {
        return (short) ((low & 0xFF) | (high << 8));
    }
}
