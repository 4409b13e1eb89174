/*
 * Wraps a secret key and hands each string to StringCipher to encrypt or decrypt with it, turning
 * any GeneralSecurityException into a CodecException that carries the cause's message.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * Encodes and decodes credentials with the secret key of a credential store.
 */
public class Codec {

    private final SecretKey key;

    /**
     * Package-private, so code outside this package gets a Codec through CodecFactory, which
     * refuses a null key.
     */
    Codec(final SecretKey key) {
        this.key = key;
    }

    public String encode(final String data) throws CodecException {
        try {
            return StringCipher.encrypt(data, key);
        } catch (GeneralSecurityException e) {
            throw new CodecException(e);
        }
    }

    public String decode(final String data) throws CodecException {
        try {
            return StringCipher.decrypt(data, key);
        } catch (GeneralSecurityException e) {
            throw new CodecException(e);
        }
    }
}
