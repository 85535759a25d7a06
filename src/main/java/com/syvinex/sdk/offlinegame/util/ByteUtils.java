/*
 * Hex-encodes each byte as two lowercase digits, so {1, -1} gives "01ff".
 */
package com.syvinex.sdk.offlinegame.util;

public class ByteUtils {

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
