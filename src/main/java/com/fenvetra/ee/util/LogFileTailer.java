package com.fenvetra.ee.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Follows a growing log file: each read returns what was written since the last one, at most
 * maxSize bytes (the newest ones), read bufferSize bytes at a time. A file that shrank (rotated)
 * is read again from its start.
 */
public class LogFileTailer {

    private final File file;
    private final int bufferSize;
    private final int maxSize;
    private long position = -1;

    public LogFileTailer(String fileName, String directoryName, int bufferSize, int maxSize) {
        this.file = directoryName == null ? new File(fileName) : new File(directoryName, fileName);
        this.bufferSize = Math.max(1, bufferSize);
        this.maxSize = maxSize;
    }

    public synchronized Chunk readChunk() throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            long length = in.length();
            long from = position < 0 || position > length ? 0 : position;
            if (length - from > maxSize) {
                from = length - maxSize;
            }
            in.seek(from);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[bufferSize];
            long left = length - from;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
            position = length - left;
            return new Chunk(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    /** The text of one read. */
    public static class Chunk {

        private final String text;

        Chunk(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
