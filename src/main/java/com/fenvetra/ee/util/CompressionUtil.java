package com.fenvetra.ee.util;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates the deflated data that the controller sends.
 */
public final class CompressionUtil {

    private CompressionUtil() {
    }

    /** The original bytes; fails when the data is not deflated or not of its stated length. */
    public static byte[] decompress(CompressedData data) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data.getBytes(), 0, data.getCompressedLength());
            byte[] out = new byte[data.getOriginalLength()];
            int n = 0;
            while (n < out.length && !inflater.finished()) {
                int read = inflater.inflate(out, n, out.length - n);
                if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                n += read;
            }
            if (n != out.length) {
                throw new DataFormatException("Inflated " + n + " bytes, expected " + out.length);
            }
            return out;
        } finally {
            inflater.end();
        }
    }
}
