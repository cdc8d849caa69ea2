/* Stand-in for the Play licensing library (not served by a registry): AES in CBC mode with a key derived by
 * PBKDF2 from the salt, the application id and the device id; the text is Base64. unobfuscate throws
 * IllegalArgumentException for text that another key or no obfuscator wrote. */
package com.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
    private static final String HEADER = "AESObfuscator-1|";
    private static final byte[] IV = new byte[16];

    private final SecretKeySpec key;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            // The library derives its key with the PBEWITHSHAAND256BITAES-CBC-BC factory, while
            // this stub uses PBKDF2WithHmacSHA1, so text from either one cannot be read by the
            // other.
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("no PBKDF2 on this platform", e);
        }
    }

    @Override
    public String obfuscate(String original) {
        if (original == null) {
            return null;
        }
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal((HEADER + original).getBytes(StandardCharsets.UTF_8));
            return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("no AES on this platform", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated) {
        if (obfuscated == null) {
            return null;
        }
        String text;
        try {
            byte[] data = android.util.Base64.decode(obfuscated, android.util.Base64.DEFAULT);
            text = new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // The library throws its checked ValidationException here instead.
            throw new IllegalArgumentException("not written by this obfuscator", e);
        }
        if (!text.startsWith(HEADER)) {
            throw new IllegalArgumentException("not written by this obfuscator");
        }
        return text.substring(HEADER.length());
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, new IvParameterSpec(IV));
        return cipher;
    }
}
