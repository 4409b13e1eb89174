package com.fenvetra.ee.util.security.credentialstore;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Checks and opens the keystore file that a credential store alias names.
 */
final class AliasValidator {

    private AliasValidator() {}

    /**
     * @param alias  Filepath of the keystore file
     * @return true if the keystore file exists
     */
    static boolean isValid(final String alias) {
        return alias != null && new File(alias).isFile();
    }

    /**
     * Opens a keystore file of any type the platform knows.
     *
     * @return The loaded keystore, or null if the file does not exist
     */
    static KeyStore loadKeyStore(final String keyStoreFile, final char[] keyStorePassword)
        throws IOException, GeneralSecurityException {
        if (!isValid(keyStoreFile)) {
            return null;
        }
        return KeyStore.getInstance(new File(keyStoreFile), keyStorePassword);
    }
}
