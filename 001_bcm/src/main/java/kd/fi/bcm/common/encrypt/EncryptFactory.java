/*
 * Looks up an encoder by name; only "Encrypt_Five" is known, and it is one shared stateless MD5
 * encoder.
 */
package kd.fi.bcm.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The encoders by name. "Encrypt_Five" encodes by MD5 into 32 lower-case hex digits.
 */
public class EncryptFactory {

    private static final Encrypt MD5 = text -> {
        try {
            // String.valueOf turns null into "null", so null and "null" get the same key.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Each digest byte gives two hex digits, high nibble first. The & 0xF drops sign
                // extension, so byte -1 gives "ff", and 16 bytes give 32 characters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    };

    private EncryptFactory() {
    }

    public static Encrypt getInstance(String name) {
        if ("Encrypt_Five".equals(name)) {
            return MD5;
        }
        // Any other name, null included, is rejected.
        throw new IllegalArgumentException("no encoder named " + name);
    }
}
