/*
 * Static helpers for MD5 hashing, for closing streams without throwing on IOException, and for the
 * current Unix time in seconds.
 */
package com.obrorio.android.util;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Hex MD5 of the text, used for sids and file names.
     */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x prints a byte unsigned in two digits, so 10 gives "0a" and -1 gives "ff",
                // and the 16-byte digest always becomes 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so this is not expected to run; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is skipped; only IOException is swallowed, so other exceptions still reach the
        // caller.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static long currentTimeSeconds() {
        // Truncates, so 1999 ms after the epoch gives 1.
        return System.currentTimeMillis() / 1000L;
    }
}
