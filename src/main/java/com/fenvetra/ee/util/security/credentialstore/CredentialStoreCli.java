package com.fenvetra.ee.util.security.credentialstore;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * CredentialStoreCli - Command-line tool for the KeyStore backed credential store.
 */
public class CredentialStoreCli {

    private static final String passwordOption;

    static {
        String encoded = "";
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? '\u007f' : i % 5 == 1 ? 4 : i % 5 == 2 ? 'X' : i % 5 == 3 ? '^' : 29));
        }
        passwordOption = new String(chars).intern();
    }


    private static final String importCommand;

    static {
        String encoded = "";
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? '\u007f' : i % 5 == 1 ? 4 : i % 5 == 2 ? 'X' : i % 5 == 3 ? '^' : 29));
        }
        importCommand = new String(chars).intern();
    }


    private static final String encryptCommand;

    static {
        String encoded = "";
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? '\u007f' : i % 5 == 1 ? 4 : i % 5 == 2 ? 'X' : i % 5 == 3 ? '^' : 29));
        }
        encryptCommand = new String(chars).intern();
    }


    private static final String digestCommand;

    static {
        String encoded = "";
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? '\u007f' : i % 5 == 1 ? 4 : i % 5 == 2 ? 'X' : i % 5 == 3 ? '^' : 29));
        }
        digestCommand = new String(chars).intern();
    }


    // Option flags
    private static final String passwordFlag;

    static {
        String encoded = "";
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? '\u007f' : i % 5 == 1 ? 4 : i % 5 == 2 ? 'X' : i % 5 == 3 ? '^' : 29));
        }
        passwordFlag = new String(chars).intern();
    }


    private static final String aliasOption;

    static {
        String encoded = "";
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? '\u007f' : i % 5 == 1 ? 4 : i % 5 == 2 ? 'X' : i % 5 == 3 ? '^' : 29));
        }
        aliasOption = new String(chars).intern();
    }


    private static final String dataOption;

    static {
        String encoded = "";
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? '\u007f' : i % 5 == 1 ? 4 : i % 5 == 2 ? 'X' : i % 5 == 3 ? '^' : 29));
        }
        dataOption = new String(chars).intern();
    }


    private static final String reverseFlag;

    static {
        String encoded = "";
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? '\u007f' : i % 5 == 1 ? 4 : i % 5 == 2 ? 'X' : i % 5 == 3 ? '^' : 29));
        }
        reverseFlag = new String(chars).intern();
    }


    // Exit codes
    private static final int ONE = 1;
    private static final int ZERO = 0;

    // Encoded output messages, decoded once at class initialization
    private static final String[] messages;

    static {
        final String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
        };

        final String[] result = new String[27];

        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; chars.length > i; i++) {
                int chr = chars[i];
                switch (i % 5) {
                    case 0:
                        chr ^= '\u007f';
                        break;
                    case 1:
                        chr ^= '\u0004';
                        break;
                    case 2:
                        chr ^= 'X';
                        break;
                    case 3:
                        chr ^= '^';
                        break;
                    default:
                        chr ^= '\u001d';
                        break;
                }
                chars[i] = (char) chr;
            }
            result[index] = new String(chars).intern();
        }

        messages = result;
    }


    /**
     * Print usage information.
     */
    static void printUsage(final PrintStream out) {
        out.println(messages[17]);
        out.println(messages[13]);
        out.println(messages[15]);
        out.println(messages[18]);
        out.println(messages[16]);
        out.println(messages[14]);
    }

    /**
     * Verifies password and alias match a KeyStore.
     */
    static boolean runVerify(final String[] args, final PrintStream out) {
        if (args.length != 5) {
            printUsage(out);
            return false;
        }

        String password = null;
        String alias = null;

        for (int i = 1; i < args.length; i += 2) {
            final String option = args[i].toLowerCase();
            if (option.equals(passwordFlag)) {
                password = args[i+1];
            } else if (option.equals(aliasOption)) {
                alias = args[i+1];
            } else {
                printUsage(out);
                return false;
            }
        }

        if (password == null || alias == null) {
            printUsage(out);
            return false;
        }

        // Validate alias
        if (!AliasValidator.isValid(alias)) {
            out.println(messages[6] + alias);
            return false;
        }

        boolean match;
        try {
            match = KeyStoreSecretKey.hasKey(alias, password.toCharArray());
            out.println(messages[4] + alias);
        } catch (IOException ioe) {
            out.println(messages[1] + alias + messages[2]);
            return false;
        } catch (GeneralSecurityException ex) {
            out.println(messages[5] + alias + messages[0]);
            return false;
        }

        if (match) {
            out.println(messages[1] + alias + messages[3]);
            return true;
        } else {
            out.println(messages[1] + alias + messages[2]);
            return false;
        }
    }

    /**
     * Imports a KeyStore file with a new key.
     */
    static boolean runImport(final String[] args, final PrintStream out) {
        if (args.length != 5) {
            printUsage(out);
            return false;
        }

        String password = null;
        String alias = null;

        for (int i = 1; i < args.length; i += 2) {
            final String option = args[i].toLowerCase();
            if (option.equals(passwordFlag)) {
                password = args[i+1];
            } else if (option.equals(aliasOption)) {
                alias = args[i+1];
            } else {
                printUsage(out);
                return false;
            }
        }

        if (password == null || alias == null) {
            printUsage(out);
            return false;
        }

        // Validate alias
        if (AliasValidator.isValid(alias)) {
            out.println(messages[24] + alias);
            return false;
        }

        // Create new KeyStore with a secret key
        KeyStore keystore;
        try {
            keystore = KeyStoreSecretKey.createKeyStore(password.toCharArray());
        } catch (GeneralSecurityException ex) {
            out.println(messages[19] + ex.getMessage());
            return false;
        }

        try {
            KeyStoreSecretKey.storeNewKey(keystore, password.toCharArray());
        } catch (KeyStoreException ex) {
            out.println(messages[22] + ex.getMessage());
            return false;
        }

        // Save to file
        boolean saved;
        try {
            saved = KeyStoreSecretKey.saveKeyStore(keystore, alias, password.toCharArray());
        } catch (IOException ioe) {
            out.println(messages[26] + alias + messages[7] + ioe.getMessage());
            return false;
        } catch (GeneralSecurityException gse) {
            out.println(messages[26] + alias + messages[7] + gse.getMessage());
            return false;
        }

        if (saved) {
            out.println(messages[21] + alias);
        } else {
            out.println(messages[20] + alias);
        }

        // Verify the import worked
        boolean match;
        try {
            match = KeyStoreSecretKey.hasKey(alias, password.toCharArray());
        } catch (IOException ioe) {
            out.println(messages[23] + alias + messages[2]);
            return false;
        } catch (GeneralSecurityException ex) {
            out.println(messages[5] + alias + messages[0]);
            return false;
        }

        if (match) {
            out.println(messages[23] + alias + messages[3]);
            return true;
        } else {
            out.println(messages[25] + alias + messages[2]);
            return false;
        }
    }

    /**
     * Encrypts a credential using password and alias.
     */
    static boolean runEncrypt(final String[] args, final PrintStream out) {
        if (args.length != 7) {
            printUsage(out);
            return false;
        }

        String password = null;
        String alias = null;
        String data = null;

        for (int i = 1; i < args.length; i += 2) {
            final String option = args[i].toLowerCase();
            if (option.equals(passwordFlag)) {
                password = args[i+1];
            } else if (option.equals(aliasOption)) {
                alias = args[i+1];
            } else if (option.equals(dataOption)) {
                data = args[i+1];
            } else {
                printUsage(out);
                return false;
            }
        }

        if (password == null || alias == null || data == null) {
            printUsage(out);
            return false;
        }

        // Validate alias
        if (!AliasValidator.isValid(alias)) {
            out.println(messages[6] + alias);
            return false;
        }

        // Create codec and encrypt
        Codec codec;
        try {
            final CodecFactory factory = new CodecFactory();
            codec = factory.createCodec(alias, password);
        } catch (IOException ioe) {
            out.println(messages[11] + alias + messages[7] + ioe.getMessage());
            return false;
        } catch (GeneralSecurityException gse) {
            out.println(messages[10] + alias + messages[7] + gse.getMessage());
            return false;
        }

        try {
            final String encoded = codec.encode(data);

            // Verify it can be decoded
            final String decoded = codec.decode(encoded);
            if (!data.equals(decoded)) {
                out.println(messages[12]);
                return false;
            }

            out.println(encoded);
            return true;

        } catch (CodecException ce) {
            out.println(messages[8] + data + messages[7] + ce.getMessage());
            return false;
        }
    }

    /**
     * Encodes a value, optionally in reverse mode, and checks that it decodes back.
     */
    static boolean runDigest(final String[] args, final PrintStream out) {
        if (args.length != 3 && args.length != 4) {
            printUsage(out);
            return false;
        }

        boolean reverse = false;
        String data = null;

        for (int i = 1; i < args.length; ) {
            final String option = args[i].toLowerCase();
            if (option.equals(dataOption)) {
                data = args[i+1];
                i += 2;
            } else if (option.equals(reverseFlag)) {
                reverse = true;
                i += 1;
                // The reverse flag is only accepted together with the data option
                if (args.length != 4) {
                    printUsage(out);
                    return false;
                }
            } else {
                printUsage(out);
                return false;
            }
        }

        if (data == null) {
            printUsage(out);
            return false;
        }

        try {
            final String encoded = CredentialCrypto.encrypt(data, reverse);
            // Verify it can be decoded
            final String decoded = CredentialCrypto.decrypt(encoded);
            if (!data.equals(decoded)) {
                out.println(messages[9]);
                return false;
            }
            out.println(encoded);
            return true;
        } catch (HashException he) {
            out.println(messages[8] + data + messages[7] + he.getMessage());
            return false;
        }
    }

    public static void main(final String[] args) {
        final PrintStream out = System.out;

        if (args.length < 2) {
            printUsage(out);
            System.exit(ONE);
            return; // redundant but for clarity
        }

        final String command = args[0].toLowerCase();
        boolean success = false;

        // Dispatch based on first argument
        if (command.equals(passwordOption)) {
            success = runVerify(args, out);
        } else if (command.equals(importCommand)) {
            success = runImport(args, out);
        } else if (command.equals(encryptCommand)) {
            success = runEncrypt(args, out);
        } else if (command.equals(digestCommand)) {
            success = runDigest(args, out);
        } else {
            printUsage(out);
        }

        System.exit(success ? ZERO : ONE);
    }
}
