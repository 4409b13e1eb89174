package com.fenvetra.ee.util.security.credentialstore;

/**
 * Thrown when a credential cannot be hashed or unhashed.
 */
public class HashException extends Exception {

    public HashException(final String message) {
        super(message);
    }

    public HashException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
