/*
 * Checks that data compressed with the standard zlib deflater inflates back to the same bytes, and
 * that a stated uncompressed length larger than the real one is rejected.
 */
package com.fenvetra.ee.util;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

import org.junit.Test;

public class CompressionUtilTest {

    private static CompressedData deflate(byte[] data, int statedLength) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // The 64 spare bytes leave room for header and overhead so one deflate call takes all
        // output for these small inputs.
        byte[] buf = new byte[data.length + 64];
        int n = deflater.deflate(buf);
        deflater.end();
        // statedLength is the uncompressed size the data claims; n is the count of compressed
        // bytes in buf.
        return new CompressedData(statedLength, n, buf);
    }

    @Test
    public void inflatesTheControllersData() throws Exception {
        byte[] data = "node resolution, node resolution, node resolution".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(data, CompressionUtil.decompress(deflate(data, data.length)));
    }

    @Test(expected = DataFormatException.class)
    public void wrongStatedLengthFails() throws Exception {
        byte[] data = "abc".getBytes(StandardCharsets.UTF_8);
        // Claims 8 bytes where only 3 inflate; the mismatch must raise DataFormatException.
        CompressionUtil.decompress(deflate(data, data.length + 5));
    }
}
