/*
 * Turns the compressed resolution bytes and lengths carried by an ExitCallInfo into an array of
 * UnresolvedBackendCallInfo, by decompressing them and reading back one serialised object.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.util.AgentObjectInputStream;
import com.fenvetra.ee.util.CompressedData;
import com.fenvetra.ee.util.CompressionUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;

class UnresolvedBackendCallDecoder {
	
	private static final String errorMessage;

	static {
		// Unmasks the message with its own repeating five-value XOR key, which is applied by
		// position i % 5.
		char[] chars = "".toCharArray();
		for (int i = 0, n = chars.length; i < n; ++i) {
			char mask;
			switch (i % 5) {
				case 0:
					mask = 49;
					break;
				case 1:
					mask = 70;
					break;
				case 2:
					mask = 53;
					break;
				case 3:
					mask = 125;
					break;
				default:
					mask = 98;
			}
			chars[i] ^= mask;
		}
		errorMessage = new String(chars).intern();
	}
												
	static UnresolvedBackendCallInfo[] decodeUnresolvedBackendCalls(final ExitCallInfo exitCall) {
		// Only unpacks the three fields of ExitCallInfo; all the work happens in
		// decompressUnresolvedBackendCalls.
		return decompressUnresolvedBackendCalls(exitCall.getOriginalLength(), exitCall.getCompressedLength(), exitCall.getCompressedResolutionInfo());
	}
	
	static UnresolvedBackendCallInfo[] decompressUnresolvedBackendCalls(final int originalLength, final int compressedLength, final byte[] compressedBytes) {
		final CompressedData compressedData = new CompressedData(originalLength, compressedLength, compressedBytes);
		try {
			byte[] decompressed = CompressionUtil.decompress(compressedData);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(decompressed);
			AgentObjectInputStream objectStream = new AgentObjectInputStream(byteStream);
			try {
				// A stream holding a different type fails this cast with ClassCastException. The
				// stream is closed in finally either way.
				return (UnresolvedBackendCallInfo[])objectStream.readObject();
			} finally {
				objectStream.close();
			}
		} catch (DataFormatException e) {
			// Each failure type is replaced by a RuntimeException carrying only the fixed message,
			// without the underlying exception attached as its cause.
			throw new RuntimeException(errorMessage);
		} catch (IOException e) {
			throw new RuntimeException(errorMessage);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(errorMessage);
		}
	}
}
