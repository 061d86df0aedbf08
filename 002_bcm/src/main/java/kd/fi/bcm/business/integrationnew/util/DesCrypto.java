package kd.fi.bcm.business.integrationnew.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import kd.bos.exception.KDBizException;

/**
 * DES encryption of the texts sent to the report web service (the password of its login, keyed by
 * the user name).
 */
public class DesCrypto {

    /**
     * The text encrypted with the key (DES, ECB, PKCS5 padding; the key's bytes cut or padded with
     * zeros to the 8 DES takes), in Base64.
     */
    public String encrypt(String key, String text) {
        try {
            // The key's UTF-8 bytes are used: a 3-byte key gets five zero bytes, and a 12-byte key
            // keeps only its first 8. A null key throws NullPointerException.
            byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), DESKeySpec.DES_KEY_LEN);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)));
            // The text is taken as UTF-8 as well, and the output is standard Base64 with padding.
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Any cipher failure surfaces as a KDBizException carrying only the message.
            throw new KDBizException(e.getMessage());
        }
    }
}
