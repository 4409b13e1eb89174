package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * One hop of a correlated call chain, as carried in the correlation header: the tier that
 * made the exit call, its detail, its exit type and subtype, and the correlation id it got.
 */
public class ExitPointEntry {

    private final String tierName;
    private final TransactionExitPointType type;
    private final String subType;
    private String detail;
    private String correlationId;
    private String id;
    private String linkedName;

    public ExitPointEntry(String tierName, String detail, String subType, TransactionExitPointType type) {
        this.tierName = tierName;
        this.detail = detail;
        this.subType = subType;
        this.type = type;
    }

    public ExitPointEntry(String tierName, String detail, TransactionExitPointType type, String subType) {
        this(tierName, detail, subType, type);
    }

    public ExitPointEntry(String tierName, String detail) {
        this(tierName, detail, (String) null, (TransactionExitPointType) null);
    }

    public String getTierName() {
        return tierName;
    }

    public String getName() {
        return tierName;
    }

    public TransactionExitPointType getType() {
        return type;
    }

    public TransactionExitPointType getExitPointType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public String getExitPointSubType() {
        return subType;
    }

    public String getDetail() {
        return detail;
    }

    public String getDetails() {
        return detail;
    }

    public String getValue() {
        return detail;
    }

    public void setValue(String value) {
        this.detail = value;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    /**
     * Whether the hop still waits for the correlation id of its call.
     */
    public boolean isPending() {
        return correlationId == null;
    }

    /**
     * Whether the hop is correlated by the id of its call rather than by its place in the chain, as the
     * hops of asynchronous calls are.
     */
    public boolean isAsync() {
        return correlationId != null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isLinkPending() {
        return linkedName == null;
    }

    public void setLinkedName(String linkedName) {
        this.linkedName = linkedName;
    }

    /**
     * The characters this hop takes in a correlation header.
     */
    public int getLength() {
        return length(tierName) + length(detail) + length(subType) + length(correlationId)
                + (type == null ? 0 : type.name().length());
    }

    private static int length(String s) {
        return s == null ? 0 : s.length();
    }

    public String toString() {
        return tierName + '/' + type + '/' + detail;
    }
}
