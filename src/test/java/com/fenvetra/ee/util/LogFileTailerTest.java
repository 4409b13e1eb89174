package com.fenvetra.ee.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

/**
 * Each read gives what was written since the last one, at most the newest maxSize bytes, and a
 * file that shrank is read again from its start.
 */
public class LogFileTailerTest {

    private static void write(File f, String text, boolean append) throws IOException {
        try (FileWriter w = new FileWriter(f, append)) {
            w.write(text);
        }
    }

    @Test
    public void readsOnlyNewTextWithinTheLimit() throws IOException {
        File f = File.createTempFile("tail", ".log");
        f.deleteOnExit();
        write(f, "0123456789", false);
        LogFileTailer tailer = new LogFileTailer(f.getName(), f.getParent(), 3, 4);
        assertEquals("6789", tailer.readChunk().getText());
        write(f, "ab", true);
        assertEquals("ab", tailer.readChunk().getText());
        assertEquals("", tailer.readChunk().getText());
        write(f, "xy", false);
        assertEquals("xy", tailer.readChunk().getText());
    }
}
