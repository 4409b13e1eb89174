package com.fenvetra.ee.util.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Loads the key stores the agent trusts the controller's certificates from.
 */
public final class KeyStoreReader {

    private KeyStoreReader() {
    }

    /** The file of the path, taken from the base directory when relative. */
    static File resolve(String path, String baseDir) {
        File file = new File(path);
        return file.isAbsolute() || baseDir == null ? file : new File(baseDir, path);
    }

    /** The store's type: PKCS12 for a .p12 or .pfx file, else the JVM's default type. */
    static String typeOf(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".p12") || p.endsWith(".pfx") ? "PKCS12" : KeyStore.getDefaultType();
    }

    public static KeyStore read(String path, String password, String baseDir)
            throws IOException, GeneralSecurityException {
        return read(resolve(path, baseDir), password, typeOf(path));
    }

    /** Loads the store; a missing file fails with FileNotFoundException. */
    public static KeyStore read(File file, String password, String type) throws IOException, GeneralSecurityException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password == null ? null : password.toCharArray());
        }
        return store;
    }
}
