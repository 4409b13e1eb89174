package com.fenvetra.ee.util.keystore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * A trust store configured for the agent's connections, loaded and ready to verify servers.
 */
public class TrustConfig {

    private final KeyStore trustStore;
    private final TrustManager[] trustManagers;

    /** Loads the trust store of that path (relative to the key store directory), password and type. */
    public TrustConfig(String keyStoreDir, String path, String password, String type)
            throws IOException, GeneralSecurityException {
        String storeType = type == null || type.trim().isEmpty() ? KeyStoreReader.typeOf(path) : type.trim();
        trustStore = KeyStoreReader.read(KeyStoreReader.resolve(path, keyStoreDir), password, storeType);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        trustManagers = tmf.getTrustManagers();
    }

    public KeyStore getTrustStore() {
        return trustStore;
    }

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }
}
