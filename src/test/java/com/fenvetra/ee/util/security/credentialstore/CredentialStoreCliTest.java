/*
 * Writes a PKCS12 keystore holding one AES key to a temporary file and checks that
 * KeyStoreSecretKey finds it and that a CodecFactory codec encodes and decodes through it. It also
 * checks that a wrong password throws IOException while a missing file only reports no key. The
 * last test checks that the verify command returns false and prints six lines for its arguments.
 */
package com.fenvetra.ee.util.security.credentialstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CredentialStoreCliTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A keystore holding one secret key under the store's entry alias, as the import command writes it. */
    private String keyStore(char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty keystore rather than reading one, which KeyStore
        // requires before entries can be set.
        ks.load(null, password);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        // The entry uses the store's password, so the single password given to hasKey and
        // createCodec opens both.
        ks.setEntry("", new KeyStore.SecretKeyEntry(generator.generateKey()), new KeyStore.PasswordProtection(password));
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // try-with-resources closes the stream, so the file is complete before its path is
            // returned and read.
            ks.store(out, password);
        }
        return file.getPath();
    }

    @Test
    public void encryptRoundTripsThroughTheStoredKey() throws Exception {
        String path = keyStore("secret".toCharArray());
        assertTrue(KeyStoreSecretKey.hasKey(path, "secret".toCharArray()));
        Codec codec = new CodecFactory().createCodec(path, "secret");
        String encoded = codec.encode("db-password");
        // The encoded text must differ from the input and still decode back to it.
        assertNotEquals("db-password", encoded);
        assertEquals("db-password", codec.decode(encoded));
    }

    @Test
    public void wrongPasswordOrMissingStoreOpensNoKey() throws Exception {
        String path = keyStore("secret".toCharArray());
        try {
            KeyStoreSecretKey.hasKey(path, "wrong".toCharArray());
            // Reached only if hasKey returned instead of throwing on the wrong password.
            fail();
        } catch (IOException expected) {
        }
        // A missing file is not an error: hasKey returns false.
        assertFalse(KeyStoreSecretKey.hasKey(new File(tmp.getRoot(), "none").getPath(), "secret".toCharArray()));
    }

    @Test(expected = CodecException.class)
    public void decodeRejectsTextNotMadeByTheKey() throws Exception {
        // The argument is fixed text that this key never encoded, so decode is expected to throw
        // CodecException.
        new CodecFactory().createCodec(keyStore("secret".toCharArray()), "secret").decode("bm67UYTuQ8jjoBXf");
    }

    @Test
    public void verifyWithoutAliasPrintsUsage() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertFalse(CredentialStoreCli.runVerify(new String[] {"", "", "secret"}, new PrintStream(bytes)));
        // split with limit -1 keeps the trailing empty part, so length - 1 counts newlines. For
        // example, two lines that each end in a newline split into three parts, which gives 2; six
        // are expected here.
        assertEquals(6, bytes.toString().split("\n", -1).length - 1);
    }
}
