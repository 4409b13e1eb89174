package com.fenvetra.ee.util.security.credentialstore;

import java.security.GeneralSecurityException;

/**
 * Thrown when the hardware addresses of this machine cannot be read.
 */
public class Profile extends GeneralSecurityException {

    public Profile(final String message) {
        super(message);
    }
}
