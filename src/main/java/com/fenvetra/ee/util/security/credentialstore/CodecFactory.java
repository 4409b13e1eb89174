package com.fenvetra.ee.util.security.credentialstore;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * Creates a {@link Codec} from the secret key of a credential store.
 */
public class CodecFactory {

    /**
     * @param keyStoreFile      Filepath of the keystore file
     * @param keyStorePassword  Keystore password
     */
    public Codec createCodec(final String keyStoreFile, final String keyStorePassword)
        throws IOException, GeneralSecurityException {
        SecretKey key = new KeyStoreSecretKey(keyStoreFile, keyStorePassword.toCharArray()).getKey();
        if (key == null) {
            throw new GeneralSecurityException(keyStoreFile);
        }
        return new Codec(key);
    }

    public Codec create(final String keyStoreFile, final String keyStorePassword)
        throws IOException, GeneralSecurityException {
        return createCodec(keyStoreFile, keyStorePassword);
    }
}
