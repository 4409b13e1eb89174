package com.fenvetra.ee.util;

/**
 * Deflated bytes from the controller, with the length of the data before and after compression.
 */
public class CompressedData {

    private final int originalLength;
    private final int compressedLength;
    private final byte[] bytes;

    public CompressedData(int originalLength, int compressedLength, byte[] bytes) {
        this.originalLength = originalLength;
        this.compressedLength = compressedLength;
        this.bytes = bytes;
    }

    public int getOriginalLength() {
        return originalLength;
    }

    public int getCompressedLength() {
        return compressedLength;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
