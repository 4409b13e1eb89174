package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;

import java.util.Map;

/**
 * What the controller tells a node about the machines it knows: the name it gives the node, and
 * the node resolutions of other components as compressed serialized data with its lengths.
 */
public class MachinesIPPortConfig {
    public final int originalLength;
    public final int compressedLength;
    public final byte[] compressedResolutionInfo;
    private final String nodeName;
    private final long timestamp;

    public MachinesIPPortConfig(String nodeName, long timestamp, int originalLength, int compressedLength,
                                byte[] compressedResolutionInfo) {
        this.nodeName = nodeName;
        this.timestamp = timestamp;
        this.originalLength = originalLength;
        this.compressedLength = compressedLength;
        this.compressedResolutionInfo = compressedResolutionInfo;
    }

    public String getNodeName() {
        return nodeName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<Long, Map<Long, NodeResolutionInfo[]>> getComponentIdVsUnresolvedIdVsResolutionInfo() {
        return NodeResolutionDecoder.decodeNodeResolutions(this);
    }
}
