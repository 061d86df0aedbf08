// Stand-in for the host platform's encrypters: AES with the stand-in's own key, texts as Base64.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncrypterFactory {

    private static final SecretKeySpec KEY = new SecretKeySpec(
            "stand-in-aes-key".getBytes(StandardCharsets.UTF_8), "AES");

    private static final Encrypter AES = new Encrypter() {
        @Override
        public String encrypt(String text) {
            return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public String decrypt(String text) {
            return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        }

        private byte[] run(int mode, byte[] input) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(mode, KEY);
                return cipher.doFinal(input);
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException(e);
            }
        }
    };

    private EncrypterFactory() {
    }

    public static Encrypter getAesEncrypter() {
        return AES;
    }
}
