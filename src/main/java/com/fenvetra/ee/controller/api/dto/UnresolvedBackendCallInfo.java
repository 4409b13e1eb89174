/*
 * Describes a backend call that is not yet resolved, and is serializable so it can be sent as a
 * whole.
 */
package com.fenvetra.ee.controller.api.dto;

/** A backend the agent calls that the controller has not resolved to a tier yet. */
public class UnresolvedBackendCallInfo implements java.io.Serializable {
    /**
     * Can be set but not read through this class.
     */
    private NameValuePair[] metaInfo;
    /**
     * The three ids have getters but no setters, so each stays 0 unless it is filled in some other
     * way.
     */
    private long applicationComponentId;
    private long destinationApplicationId;
    private String displayName;
    private long id;
    private NodeResolutionInfo resolutionInfo;

    public long getApplicationComponentId() {
        return applicationComponentId;
    }

    public long getDestinationApplicationId() {
        return destinationApplicationId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getId() {
        return id;
    }

    /**
     * Null until setResolutionInfo is called.
     */
    public NodeResolutionInfo getResolutionInfo() {
        return resolutionInfo;
    }

    public void setMetaInfo(NameValuePair[] metaInfo) {
        this.metaInfo = metaInfo;
    }

    public void setResolutionInfo(NodeResolutionInfo resolutionInfo) {
        this.resolutionInfo = resolutionInfo;
    }
}
