package com.fenvetra.ee.util.security.credentialstore;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.lang.reflect.InvocationTargetException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class CredentialCrypto {

    /**
     * Prefix indicating a fixed seed was used to store the data.
     */
    private static String prefix;

    /**
     * Alternate prefix indicating a MAC-based seed was used to
     * store the data.
     */
    private static String altPrefix;

    /**
     * Method used by {@code NetworkInterface}.
     */
    private static String hardwareAddressMethod;

    private static final long seedMultiplier = 0x5DEECE66DL;

    private static final long seedIncrement = 2587540296L;

    private static final int keyLength = 8;

    private static String[] strings;
    static {
        String[] values = new String[7];
        int index = 0;
        String s = "";
        int state = 6;
        while (true) {
            char[] chars = s.toCharArray();
            int i;
            int length;
            for (i = 0, length = chars.length; i < length; ++ i) {
                chars[i] = (char)(chars[i] ^ (((i % 5) == 0) ? 109 : (((i % 5) == 1) ? 113 : (((i % 5) == 2) ? 77 : (((i % 5) == 3) ? 1 : 97)))));
            }
            String decoded = new String(chars).intern();
            switch(state) {
            case 8: {
                hardwareAddressMethod = decoded;
                s = "";
                state = -1;
                continue;
            }
            case 7: {
                altPrefix = decoded;
                s = "";
                state = 8;
                continue;
            }
            case 6: {
                prefix = decoded;
                s = "";
                state = 7;
                continue;
            }
            case 5: {
                values[index] = decoded;
                strings = values;
                break;
            }
            case 4: {
                values[index] = decoded;
                index = 6;
                s = "";
                state = 5;
                continue;
            }
            case 3: {
                values[index] = decoded;
                index = 5;
                s = "";
                state = 4;
                continue;
            }
            case 2: {
                values[index] = decoded;
                index = 4;
                s = "";
                state = 3;
                continue;
            }
            case 1: {
                values[index] = decoded;
                index = 3;
                s = "";
                state = 2;
                continue;
            }
            case 0: {
                values[index] = decoded;
                index = 2;
                s = "";
                state = 1;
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

    private CredentialCrypto() {}

    /**
     * Derive a DESede key based on the input flag. If the flag is true,
     * a MAC-based seed will be included as part of the seed, otherwise
     * the seed will be fixed.
     *
     * @param newHash   Whether to use a MAC-based seed or not.
     *
     * @return The newly generated DESede key.
     *
     * @throws GeneralSecurityException
     */
    private static SecretKey deriveKey(boolean newHash) throws GeneralSecurityException {
        long seed = seedMultiplier;
        if (newHash) {
            seed ^= getMacSeed();
        }
        seed ^= getFixedSeed();

        Random rand = new Random(seed);
        byte[] bKey = new byte[keyLength * 4]; // 32 bytes of key material
        rand.nextBytes(bKey);
        DESedeKeySpec keySpec = new DESedeKeySpec(bKey);

        return SecretKeyFactory.getInstance(strings[3]).generateSecret(keySpec);
    }

    /**
     * Encrypt the input string.
     *
     * @param str       The string to encrypt
     * @param newHash   Whether seed should be MAC-based or not.
     *
     * @return  The newly encrypted string.
     *
     * @throws HashException
     */
    public static String encrypt(final String str, boolean newHash)
        throws com.fenvetra.ee.util.security.credentialstore.HashException {
        boolean flag = AgentFlags.breakFlag;
        SecretKey key = null;
        try {
            key = deriveKey(newHash);
        }
        catch (java.security.GeneralSecurityException e) {
            throw new com.fenvetra.ee.util.security.credentialstore.HashException((strings[2]) + e.getMessage(), e);
        }
        String head = newHash ? altPrefix : prefix;
        String ciphertext;
        try {
            ciphertext = head + StringCipher.encrypt(str, key);
        }
        catch (java.security.GeneralSecurityException e) {
            throw new com.fenvetra.ee.util.security.credentialstore.HashException((strings[1]) + e.getMessage(), e);
        }
        if (AgentFlags.counter != 0) {
            AgentFlags.breakFlag = !flag;
        }
        return ciphertext;
    }

    /**
     * Decrypt the input string.
     *
     * @param str   The string to decrypt.
     *
     * @return The newly decrypted string.
     *
     * @throws HashException
     */
    public static String decrypt(final String str)
        throws com.fenvetra.ee.util.security.credentialstore.HashException {
        boolean flag = AgentFlags.breakFlag;
        String head = null;
        try {
            head = str.substring(0, CredentialCrypto.altPrefix.length());
        }
        catch (RuntimeException e) {
            throw new com.fenvetra.ee.util.security.credentialstore.HashException(strings[6]);
        }
        boolean newHash = false;
        check: {
            if (head.equals(altPrefix)) {
                newHash = true;
                if (!flag) {
                    break check;
                }
                AgentFlags.counter++;
            }
            if (!head.equals(prefix)) {
                throw new com.fenvetra.ee.util.security.credentialstore.HashException(strings[4]);
            }
        }
        SecretKey key = null;
        try {
            key = deriveKey(newHash);
        }
        catch (java.security.GeneralSecurityException e) {
            throw new com.fenvetra.ee.util.security.credentialstore.HashException((strings[2]) + e.getMessage(), e);
        }
        try {
            return StringCipher.decrypt(str.substring(head.length()), key);
        }
        catch (java.security.GeneralSecurityException e) {
            throw new com.fenvetra.ee.util.security.credentialstore.HashException((strings[5]) + e.getMessage(), e);
        }
    }

    private static long bytesToLong(final byte[] bytes) {
        boolean flag = AgentFlags.breakFlag;
        long l = 0;
        int i = 0;
        while (i < bytes.length) {
            l = (l << 8) + (bytes[i] & 0xFF);
            i = i + 1;
            if (flag) {
                break;
            }
        }
        return l;
    }

    /**
     * Finds all the hardware addresses of all interfaces found on
     * the current machine, and binary XOR's them with each other
     * to return an 8-byte hash.
     *
     * @return The generated MAC hash, or null if no address was found.
     *
     * @throws Profile
     */
    @SuppressWarnings("unchecked")
    private static byte[] getMacHash()
        throws com.fenvetra.ee.util.security.credentialstore.Profile {
        boolean flag = AgentFlags.breakFlag;
        byte[] hash = null;

        try {
            Iterator interfaces = (Collections.list(NetworkInterface.getNetworkInterfaces())).iterator();
            do {
                if (!interfaces.hasNext()) {
                    return hash;
                }
                NetworkInterface intf = (NetworkInterface) interfaces.next();
                Class<?> type = NetworkInterface.class;
                byte[] mac;
                try {
                    mac = (byte[]) type.getDeclaredMethod(hardwareAddressMethod, (Class[]) null).invoke(intf, (Object[]) null);
                } catch (NoSuchMethodException e) {
                    throw new com.fenvetra.ee.util.security.credentialstore.Profile(strings[0]);
                } catch (InvocationTargetException e) {
                    throw new com.fenvetra.ee.util.security.credentialstore.Profile(strings[0]);
                } catch (IllegalAccessException e) {
                    throw new com.fenvetra.ee.util.security.credentialstore.Profile(strings[0]);
                }
                if (mac != null) {
                    if (hash == null) hash = new byte[8];

                    int n = Math.min(hash.length, mac.length);
                    int i = 0;
                    /* xor macAddress into hash */
                    do {
                        if (i >= n) {
                            break;
                        }
                        hash[i] ^= mac[i];
                        i++;
                    } while (!flag);
                }
            } while (!flag);
        } catch (SocketException e) {
            hash = null;
        }
        return hash;
    }

    /**
     * Generate a long seed based on the current MAC address.
     *
     * @return  The newly generated seed.
     *
     * @throws Profile
     */
    private static long getMacSeed()
        throws com.fenvetra.ee.util.security.credentialstore.Profile {
        long macSeed = 0;
        byte[] mac = getMacHash();
        if (mac != null) {
            macSeed = bytesToLong(mac);
        }
        return macSeed;
    }

    /**
     * Get the fixed seed value. This should be the
     * same on every machine.
     *
     * @return  The fixed seed value.
     */
    private static long getFixedSeed() {
        return seedIncrement;
    }
}
