package kd.fi.bcm.fel.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The engine's string helpers plus the project's blank test and MD5 digest.
 */
public class StringUtils extends FelStringUtils {

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(CharSequence cs) {
        if (cs == null) {
            return true;
        }
        for (int i = 0; i < cs.length(); i++) {
            // Character.isWhitespace does not count the no-break space U+00A0, so text made only
            // of it is not blank.
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The MD5 digest of the text's UTF-8 bytes as 32 lower-case hex digits; null for null. */
    public static String stringToMD5(String text) {
        if (text == null) {
            return null;
        }
        try {
            // UTF-8 is fixed, so the digest does not depend on the platform charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte becomes two lower-case hex digits, high nibble then low nibble.
                // Masking with 0xF stops negative bytes from sign-extending, and leading zeros are
                // kept, so there are always 32 characters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
