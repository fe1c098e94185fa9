/*
 * Reversible encryption of values with a key per value. cipher derives an AES key from the salt
 * and the key name and sets up GCM. encryptValue seals a value with a fresh random nonce and
 * prepends that nonce. decryptValue splits the nonce back off and verifies the tag, turning every
 * failure into null.
 */
package com.qualanor.airbuddy.secure;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the app's own values (the saved AirPlay password, SecurePreferences) unreadable at rest.
 * encryptValue gives "s1:" + Base64(nonce + AES-GCM ciphertext) under a key made from the value's
 * key name and, when a context is given, the package name; decryptValue only reads that form and
 * returns null for anything else, a wrong key name or a changed payload.
 */
public class StringObfuscator {
    private static final String PREFIX = "s1:";
    private static final int NONCE_LENGTH = 12;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String salt;

    /**
     * ctx may be null; values encrypted without one can only be read without one.
     */
    public StringObfuscator(Context ctx) {
        salt = ctx == null ? "" : ctx.getPackageName();
    }

    /**
     * plain must not be null; a crypto provider failure is rethrown unchecked as
     * IllegalStateException.
     */
    public String encryptValue(String key, String plain) {
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            // A new random nonce on every call, so the same value encrypts to a different payload
            // each time.
            new SecureRandom().nextBytes(nonce);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plain.getBytes(UTF8));
            // The layout is the nonce, then the ciphertext with its 16-byte tag. A 5-byte value
            // gives 5 + 16 = 21 sealed bytes, 33 bytes in all, and 44 Base64 characters after the
            // prefix.
            byte[] out = Arrays.copyOf(nonce, NONCE_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
            return PREFIX + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decryptValue(String key, String payload) {
        if (payload == null || !payload.startsWith(PREFIX)) {
            return null;
        }
        try {
            byte[] in = Base64.decode(payload.substring(PREFIX.length()), Base64.NO_WRAP);
            // A payload no longer than the nonce has no ciphertext. One shorter than nonce plus
            // tag still fails in doFinal and also returns null.
            if (in.length <= NONCE_LENGTH) {
                return null;
            }
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, NONCE_LENGTH))
                    .doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH);
            return new String(plain, UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private Cipher cipher(int mode, String key, byte[] nonce) throws GeneralSecurityException {
        // SHA-256 of the salt, a bar and the key name; the first 16 of its 32 bytes form an
        // AES-128 key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + "|" + key).getBytes(UTF8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is why the sealed output is 16 bytes longer than the input.
        cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new GCMParameterSpec(128, nonce));
        return cipher;
    }
}
