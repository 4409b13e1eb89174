package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;

/**
 * The controller's answer about a node's unresolved backend calls: the serialized calls, compressed, with
 * their lengths before and after compression.
 */
public class ExitCallInfo {
    private final int originalLength;
    private final int compressedLength;
    private final byte[] compressedResolutionInfo;

    public ExitCallInfo(int originalLength, int compressedLength, byte[] compressedResolutionInfo) {
        this.originalLength = originalLength;
        this.compressedLength = compressedLength;
        this.compressedResolutionInfo = compressedResolutionInfo;
    }

    public int getOriginalLength() {
        return originalLength;
    }

    public int getCompressedLength() {
        return compressedLength;
    }

    public byte[] getCompressedResolutionInfo() {
        return compressedResolutionInfo;
    }

    public UnresolvedBackendCallInfo[] getResolutionInfo() {
        return UnresolvedBackendCallDecoder.decodeUnresolvedBackendCalls(this);
    }

    private UnresolvedBackendCallInfo[] crossAppResolutionInfo;

    /** The resolved calls that reach other applications, or null when the answer carries none. */
    public UnresolvedBackendCallInfo[] getCrossAppResolutionInfo() {
        return crossAppResolutionInfo;
    }

    public void setCrossAppResolutionInfo(int originalLength, int compressedLength, byte[] compressedResolutionInfo) {
        crossAppResolutionInfo = UnresolvedBackendCallDecoder.decompressUnresolvedBackendCalls(originalLength,
                compressedLength, compressedResolutionInfo);
    }
}
