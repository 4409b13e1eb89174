package com.fenvetra.ee.util.security.credentialstore;

/**
 * Thrown when a credential cannot be encoded or decoded.
 */
public class CodecException extends Exception {

    public CodecException(final Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
