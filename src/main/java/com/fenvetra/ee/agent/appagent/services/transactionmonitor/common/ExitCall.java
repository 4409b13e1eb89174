package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One call out of a running business transaction to a backend: its identity, its timing, the
 * bytes it sent and received and the state its interceptor keeps while it runs.
 */
public class ExitCall {

    private final Object interceptor;

    private ExitCallInfo exitCallInfo;
    private BackendDiscovery backendDiscovery;
    private AbstractKeyedEntry backendEntry;
    private ComponentId backendId;
    private ComponentId alternateBackendId;
    private String backend;
    private String resolvedName;
    private String alias;
    private String detail;
    private String target;
    private String sequence;
    private String toComponentId;

    private long startTime;
    private long endTime;
    private int sendCount;
    private long sendSize;
    private long sendTime;
    private int receiveCount;
    private long receiveSize;
    private long receiveTime;

    private boolean async;
    private boolean captured;
    private boolean deferred;
    private boolean finished;
    private boolean recording;
    private boolean custom;
    private boolean disabled;
    private boolean snapshotForced;
    private boolean metricEnabled = true;
    private ExitCallData2 exitCallData;
    private List<SnapshotExitCall> nestedAsyncCalls;

    public ExitCall(Object interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Whether the given interceptor may complete this exit call: the one that started it, or
     * any when no interceptor started it.
     */
    public boolean accepts(Object interceptor) {
        return this.interceptor == null || this.interceptor == interceptor;
    }

    /**
     * Whether the invocation that ends now began this exit call: the engine hands the end of a
     * method the state its begin returned, which is the exit call it created.
     */
    public boolean isTriggeredBy(Object beginState) {
        return beginState == this;
    }

    /** The class of the interceptor that started this exit call, or null when none did. */
    public String getClassName() {
        return interceptor == null ? null : interceptor.getClass().getName();
    }

    /**
     * What this call leaves to report when it ran before its request joined a transaction.
     */
    public ExitCallData2 getExitCallData() {
        return exitCallData;
    }

    public void setExitCallData(ExitCallData2 exitCallData) {
        this.exitCallData = exitCallData;
    }

    public ExitCallInfo getExitCallInfo() {
        return exitCallInfo;
    }

    public void setExitCallInfo(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }

    public TransactionExitPointType getExitPointType() {
        return exitCallInfo == null ? null : exitCallInfo.getExitPointType();
    }

    public TransactionExitPointType getType() {
        return getExitPointType();
    }

    public Map<String, String> getIdentifyingProperties() {
        return exitCallInfo == null ? null : exitCallInfo.getIdentifyingProperties();
    }

    public String getDisplayName() {
        return exitCallInfo == null ? null : exitCallInfo.getDisplayName();
    }

    public String getBackend() {
        return backend;
    }

    public void setBackend(String backend) {
        this.backend = backend;
    }

    public boolean usesBackend() {
        return backend != null || backendDiscovery != null;
    }

    public BackendDiscovery getBackendDefinition() {
        return backendDiscovery;
    }

    public BackendDiscovery getBackendDiscovery() {
        return backendDiscovery;
    }

    public void setBackendDiscovery(BackendDiscovery backendDiscovery) {
        this.backendDiscovery = backendDiscovery;
    }

    public void setBackendDefinition(BackendDiscovery backendDiscovery) {
        setBackendDiscovery(backendDiscovery);
    }

    public void setBackendEntry(AbstractKeyedEntry backendEntry) {
        this.backendEntry = backendEntry;
    }

    public void setBackendId(ComponentId backendId) {
        this.backendId = backendId;
    }

    public void setAlternateBackendId(ComponentId alternateBackendId) {
        this.alternateBackendId = alternateBackendId;
    }

    /**
     * The component the call reaches, as its snapshot names it.
     */
    public void setComponentId(ComponentId componentId) {
        this.toComponentId = String.valueOf(componentId);
    }

    public String getResolvedName() {
        return resolvedName;
    }

    public void setResolvedName(String resolvedName) {
        this.resolvedName = resolvedName;
    }

    public boolean isResolved() {
        return resolvedName != null;
    }

    public String getExitPointName() {
        return resolvedName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getIdentifier() {
        return resolvedName != null ? resolvedName : alias;
    }

    public String resolveName() {
        return getIdentifier();
    }

    public boolean isCacheExit() {
        return getExitPointType() == TransactionExitPointType.CACHE;
    }

    public String getDetailString() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getExitPointArgument() {
        return target;
    }

    public boolean isRunnable() {
        return isAsync();
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getSequence() {
        return sequence;
    }

    /**
     * The backend this call targets once backend discovery has named it; null while unmatched.
     */
    public String getTargetType() {
        return backend;
    }

    /** The backend's id, for a call that reached no component of its own; null before the backend is known. */
    public String getDefaultComponentId() {
        return backendId == null ? null : String.valueOf(backendId);
    }

    public String getToComponentId() {
        return toComponentId;
    }

    public void setToComponentId(String toComponentId) {
        this.toComponentId = toComponentId;
    }

    public void markStarted() {
        startTime = System.currentTimeMillis();
        endTime = 0;
    }

    public void stopTimer() {
        endTime = System.currentTimeMillis();
    }

    /**
     * Times of this exit call are kept in milliseconds.
     */
    public boolean isTimeInNanos() {
        return false;
    }

    public int getElapsedTime() {
        return (int) ((endTime == 0 ? System.currentTimeMillis() : endTime) - startTime);
    }

    public int getDuration() {
        return getElapsedTime();
    }

    public int getTimeTakenInMillis() {
        return getElapsedTime();
    }

    public void addBytesWritten(long bytes, long duration) {
        sendCount++;
        sendSize += bytes;
        sendTime += duration;
    }

    public void addBytesRead(long bytes, long duration) {
        receiveCount++;
        receiveSize += bytes;
        receiveTime += duration;
    }

    public int getSendCount() {
        return sendCount;
    }

    public long getSendSize() {
        return sendSize;
    }

    public long getSendTime() {
        return sendTime;
    }

    public int getReceiveCount() {
        return receiveCount;
    }

    public long getReceiveSize() {
        return receiveSize;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public boolean isAsync() {
        return async;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isSnapshotForced() {
        return snapshotForced;
    }

    public boolean isMetricEnabled() {
        return metricEnabled;
    }

    /**
     * Whether the snapshot of this call was already started: set once its interceptor started it.
     */
    public boolean isReported() {
        return finished;
    }

    /**
     * Snapshot calls made on other threads while this call ran; they are reported nested under it.
     */
    public void addSnapshotExitCall(SnapshotExitCall snapshotExitCall) {
        if (nestedAsyncCalls == null) {
            nestedAsyncCalls = new ArrayList<SnapshotExitCall>();
        }
        nestedAsyncCalls.add(snapshotExitCall);
    }

    public List<SnapshotExitCall> getNestedAsyncCalls() {
        return nestedAsyncCalls;
    }

    public boolean isCaptured() {
        return captured;
    }

    public void setCaptured(boolean captured) {
        this.captured = captured;
    }

    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isCustomActivity() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    // the snapshot service's view of the exit call

    private boolean excluded;
    private short hotspotIndex = -1;

    /** Whether the exit call is left out of snapshots' call stacks. */
    public boolean isExcluded() {
        return excluded;
    }

    /** Where the exit call stands in the hotspot data of its thread (-1: nowhere). */
    public void setHotspotIndex(short hotspotIndex) {
        this.hotspotIndex = hotspotIndex;
    }

    public String getDescription() {
        return getExitPointType() + ":" + getIdentifier();
    }

    public String toString() {
        return getDescription();
    }
}
