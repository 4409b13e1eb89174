/*
 * Adds to an agent event the fields of one transient operation: its name, operation and session
 * ids, session type, parameter array, result array and an exception message. All are plain fields
 * with getters and setters, and no constructor sets them, so ids start at 0 and the rest at null.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

/**
 * A transient-session event: the operation that the controller asked for, with its parameters, and
 * the results that the agent sends back.
 */
public class TransientEventData extends AgentEventData implements TransientEvent {

    private String operation;
    private long opId;
    private long sessionId;
    private String sessionType;
    private ITransientOperationParameters[] nvpList;
    private ITransientOperationResult[] data;
    private String exceptionMessage;

    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public long getOpId() { return opId; }
    public void setOpId(long opId) { this.opId = opId; }
    public long getSessionId() { return sessionId; }
    public void setSessionId(long sessionId) { this.sessionId = sessionId; }
    public String getSessionType() { return sessionType; }
    public void setSessionType(String sessionType) { this.sessionType = sessionType; }
    public ITransientOperationParameters[] getNvpList() { return nvpList; }
    public void setNvpList(ITransientOperationParameters[] nvpList) { this.nvpList = nvpList; }
    /**
     * Returns the stored array itself, which is null until setData is called.
     */
    public ITransientOperationResult[] getData() { return data; }
    public void setData(ITransientOperationResult[] data) { this.data = data; }
    /**
     * Only the setter belongs to TransientEvent; this getter exists on the class alone.
     */
    public String getExceptionMessage() { return exceptionMessage; }
    public void setExceptionMessage(String message) { this.exceptionMessage = message; }
}
