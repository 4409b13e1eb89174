package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

/**
 * One operation of a transient session (JMX, BT discovery, metric stream, logs) that the controller
 * hands to the agent, and the agent's answer to it.
 */
public interface TransientEvent extends AgentEvent {

    String getOperation();
    void setOperation(String operation);

    long getOpId();
    void setOpId(long opId);

    long getSessionId();
    void setSessionId(long sessionId);

    String getSessionType();
    void setSessionType(String sessionType);

    ITransientOperationParameters[] getNvpList();

    ITransientOperationResult[] getData();
    void setData(ITransientOperationResult[] data);

    void setExceptionMessage(String message);
}
