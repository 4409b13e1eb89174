package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

import java.util.Collection;

/**
 * Handles the operations that the controller asks of the agent's object monitor, and is told of
 * the monitored objects' creations and accesses.
 */
public interface OperationHandler {

    Collection<AppAgentOperation> filterOperations(Collection<AppAgentOperation> operations);

    void start();

    void stop();

    /** @return the operations that were taken */
    Collection<AppAgentOperation> processOperations(Collection<AppAgentOperation> operations);

    boolean requestObjectContent(long objectId, String operationName, long durationMS, long operationId);

    void onObjectEvent(Object object);

    void trackObjectAllocation(Object obj, int methodId);

    void trackObjectInstance(Object obj, int methodId);
}
