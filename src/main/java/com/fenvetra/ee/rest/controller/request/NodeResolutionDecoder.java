/*
 * Rebuilds a map from Long keys to maps of NodeResolutionInfo arrays out of a
 * MachinesIPPortConfig: the two lengths and the compressed bytes are decompressed, then read back
 * as a single serialised object.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.util.AgentObjectInputStream;
import com.fenvetra.ee.util.CompressedData;
import com.fenvetra.ee.util.CompressionUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.DataFormatException;

public class NodeResolutionDecoder {
	
	private static final String errorMessage;

	static {
		// Unmasks the message in place with a repeating five-value XOR key, where position i uses
		// the value for i % 5.
		char[] chars = "".toCharArray();
		for (int i = 0, n = chars.length; i < n; ++i) {
			char mask;
			switch (i % 5) {
				case 0:
					mask = 103;
					break;
				case 1:
					mask = 1;
					break;
				case 2:
					mask = 23;
					break;
				case 3:
					mask = 42;
					break;
				default:
					mask = 118;
			}
			chars[i] ^= mask;
		}
		errorMessage = new String(chars).intern();
	}
												
	public static Map<Long, Map<Long, NodeResolutionInfo[]>> decodeNodeResolutions(final MachinesIPPortConfig restConfig) {
		// Both lengths travel with the bytes into CompressedData, which CompressionUtil.decompress
		// then consumes.
		final CompressedData compressedData = new CompressedData(restConfig.originalLength, restConfig.compressedLength, restConfig.compressedResolutionInfo);
		try {
			byte[] decompressed = CompressionUtil.decompress(compressedData);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(decompressed);
			AgentObjectInputStream objectStream = new AgentObjectInputStream(byteStream);
			try {
				// The generic cast is unchecked, so only a non-Map object fails here with
				// ClassCastException, and the nested element types are not verified at this point.
				// The stream is closed in finally even when readObject throws.
				return (Map<Long, Map<Long, NodeResolutionInfo[]>>)objectStream.readObject();
			} finally {
				objectStream.close();
			}
		} catch (DataFormatException e) {
			// Every failure type becomes a RuntimeException that keeps the original exception as
			// its cause.
			throw new RuntimeException(errorMessage, e);
		} catch (IOException e) {
			throw new RuntimeException(errorMessage, e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(errorMessage, e);
		}
	}
}
