package com.fenvetra.ee.util.security.credentialstore;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

class KeyStoreSecretKey {

    /**
     * Secret Key used for encryption/decryption
     */
    private final SecretKey key;

    /** String initialized on static load **/
    private static String checkValue;

    /** Key generator algorithms, tried in order. */
    private static String[] algorithms;

    /** Key sizes matching {@link #algorithms}. */
    private static int[] keySizes;

    private static String[] strings;
    static {
        String[] values = new String[2];
        int index = 0;
        String s = "";
        int state = 1;
        while (true) {
            String decoded = decodeString(toXorChars(s));
            switch(state) {
            case 6: {
                values[index] = decoded;
                algorithms = values;
                keySizes = new int[]{};
                break;
            }
            case 5: {
                values[index] = decoded;
                index = 4;
                s = "";
                state = 6;
                continue;
            }
            case 4: {
                values[index] = decoded;
                index = 3;
                s = "";
                state = 5;
                continue;
            }
            case 3: {
                values[index] = decoded;
                index = 2;
                s = "";
                state = 4;
                continue;
            }
            case 2: {
                values[index] = decoded;
                index = 1;
                s = "";
                state = 3;
                continue;
            }
            case 1: {
                checkValue = decoded;
                s = "";
                state = -1;
                continue;
            }
            case 0: {
                values[index] = decoded;
                strings = values;
                values = new String[5];
                index = 0;
                s = "";
                state = 2;
                continue;
            }
            default: {
                values[index] = decoded;
                index = 1;
                s = "";
                state = 0;
                continue;
            }
            }
            break;
        }
    }

    /**
     * Attempt to open a keystore with the given credentials.
     *
     * @param keyStoreFile      Filepath of the keystore file
     * @param keyStorePassword  Keystore password chars
     *
     * @throws IOException
     * @throws GeneralSecurityException
     */
    KeyStoreSecretKey(final String keyStoreFile, final char[] keyStorePassword)
        throws IOException, GeneralSecurityException {
        KeyStore keyStore = AliasValidator.loadKeyStore(keyStoreFile, keyStorePassword);
        this.key = (keyStore == null) ? null : this.loadSecretKey(strings[0], keyStorePassword, keyStore);
    }

    /**
     * Attempt to load a secret key from a given keystore.
     *
     * @param keyAlias          Alias in the keystore for the encrypted password
     * @param keyPass           Alias password for the keystore
     * @param keyStore          Keystore to use
     *
     * @return The secret key, or null if the keystore is null
     *
     * @throws GeneralSecurityException
     */
    private SecretKey loadSecretKey(final String keyAlias, final char[] keyPass, KeyStore keyStore) throws GeneralSecurityException {
        return (keyStore == null) ? null : ((KeyStore.SecretKeyEntry)keyStore.getEntry(keyAlias, new KeyStore.PasswordProtection(keyPass))).getSecretKey();
    }

    /**
     * Gets the secret key.
     *
     * @return  The secret key.
     */
    SecretKey getKey() {
        return this.key;
    }

    /** Return true if the keystore contains a key. */
    static boolean hasKey(final String keyStoreFile, final char[] keyStorePassword)
        throws IOException, GeneralSecurityException {
        return (new KeyStoreSecretKey(keyStoreFile, keyStorePassword)).getKey() != null;
    }
    /**
     * Attempt to generate a secret key with the given algorithm and
     * key size.
     *
     * @param algorithm Algorithm name
     * @param keySize   Key size to use
     *
     * @return The secret key, or null if it could not be generated
     */
    private static SecretKey generateKey(final String algorithm, final int keySize) {
        SecureRandom random = new SecureRandom();
        try {
            KeyGenerator generator = KeyGenerator.getInstance(algorithm);
            generator.init(keySize, random);
            SecretKey generated = generator.generateKey();
            return StringCipher.decrypt(StringCipher.encrypt(checkValue, generated), generated).equals(checkValue) ? generated : null;
        } catch (NoSuchAlgorithmException ignoredException) {
            return null;
        } catch (GeneralSecurityException ignoredException) {
            return null;
        }
    }

    /**
     * Attempt to generate a secret key by going through the list
     * of algorithms until a valid key can be generated.
     *
     * @return The secret key, or null if no key could be generated
     */
    private static SecretKey generateKeyWithFallback() {
        boolean flag = AgentFlags.breakFlag;
        int i = 0;
        while (i < algorithms.length) {
            SecretKey generated = generateKey(algorithms[i], keySizes[i]);
            if (generated != null) {
                return generated;
            }
            i = i + 1;
            if (flag) {
                break;
            }
        }
        return null;
    }


    /**
     * Create a new empty keystore.
     *
     * @param keyStorePassword  Keystore password chars
     *
     * @return  A new empty keystore, or null if it could not be loaded.
     *
     * @throws GeneralSecurityException
     */
    static KeyStore createKeyStore(final char[] keyStorePassword) throws GeneralSecurityException {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(strings[1]);
            keyStore.load(null, keyStorePassword);
            return keyStore;
        } catch (IOException ignoredException) {
            return null;
        }
    }

    /**
     * Store a new secret key in a given keystore.
     *
     * @param keyStore          Keystore to store the secret key in
     * @param keyPass           Alias password for the keystore
     *
     * @return The secret key which was generated
     *
     * @throws KeyStoreException
     */
    static SecretKey storeNewKey(KeyStore keyStore, final char[] keyPass) throws KeyStoreException {
        SecretKey generated = generateKeyWithFallback();
        keyStore.setEntry(strings[0], new KeyStore.SecretKeyEntry(generated), new KeyStore.PasswordProtection(keyPass));
        return generated;
    }

    /** Return true after successfully saving a keystore. */
    static boolean saveKeyStore(final KeyStore keyStore, final String keyStoreFile, final char[] keyStorePassword)
        throws IOException, GeneralSecurityException {
        FileOutputStream filePw = null;
        try {
            filePw = new FileOutputStream(keyStoreFile);
            keyStore.store(filePw, keyStorePassword);
            return true;
        } finally {
            if (filePw != null) {
                filePw.flush();
                filePw.close();
            }
        }
    }


    private static char[] toXorChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 109);
        }
        return chars;
    }


    private static String decodeString(final char[] chars) {
        int length, i;
        for (i = 0, length = chars.length; i < length; ++ i) {
            chars[i] = (char)(chars[i] ^ (((i % 5) == 0) ? 92 : (((i % 5) == 1) ? 52 : (((i % 5) == 2) ? 73 : (((i % 5) == 3) ? 63 : 109)))));
        }
        return new String(chars).intern();
    }
}
