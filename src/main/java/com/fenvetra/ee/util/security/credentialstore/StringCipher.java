/*
 * Turns a string into Base64 ciphertext under a secret key and back. encrypt encodes the text as
 * UTF-8, ciphers it and Base64-encodes the bytes; decrypt undoes those steps in reverse order.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Encrypts strings with a secret key into Base64 text, and back.
 */
final class StringCipher {

    private StringCipher() {}

    static String encrypt(final String text, final SecretKey key) throws GeneralSecurityException {
        // The transformation is only the key's algorithm name, so the provider's default mode and
        // padding for it apply, and decrypt must be given a key of the same algorithm.
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(final String text, final SecretKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, key);
        try {
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }
}
