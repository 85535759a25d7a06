/*
 * Static Android and crypto helpers: the network and foreground checks read system services, and
 * digest feeds encrypt and decrypt, since RecordSession hashes its app and sign keys with MD5 to
 * get the AES key and IV. Crypto failures of any kind come out as IllegalStateException.
 */
package com.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class RecordUtil {
    private RecordUtil() {
    }

    /**
     * True only when an active network exists and reports connected; a network that is still
     * connecting counts as unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                // Only the process named after the package is checked, and only exactly
                // IMPORTANCE_FOREGROUND counts, so visible or service importance gives false, as
                // do a null list and no match.
                if (context.getPackageName().equals(p.processName)) {
                    return p.importance
                            == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Each byte gives two lowercase digits, high nibble first; masking with 0xf drops sign
            // extension, so -85 (0xAB) becomes "ab", and an empty array yields "".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** MD5 */
    public static byte[] digest(String text) {
        // Gives the 16-byte MD5 of the UTF-8 text, which is exactly an AES-128 key or a CBC IV; a
        // null text throws inside the try and is also rethrown as IllegalStateException.
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) {
        return aes(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
        return aes(Cipher.DECRYPT_MODE, data, key, iv);
    }

    /**
     * The key length selects AES-128, -192 or -256, and the IV must be 16 bytes. PKCS5 always
     * pads, so 5 bytes encrypt to 16 and 16 bytes to 32; a wrong key or corrupt input on decrypt
     * fails as IllegalStateException.
     */
    private static byte[] aes(int mode, byte[] data, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
