package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.Operation;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs log-level operations one at a time: each sets the level of the logger that its trace name
 * names for its time; the {@link OperationLogTask} restores the earlier level when the time is up.
 */
class LogLevelManager {

    private static final Logger LOG = Logger.getLogger(LogLevelManager.class);

    private final OperationState operationState = new OperationState();
    private final OperationQueue operationQueue = new OperationQueue();
    private final Map<Long, AppAgentOperationStatus> operationStatuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
    private volatile boolean stopped = false;

    /** Queues an operation whose log level is the level to set for its time. */
    void submit(Operation operation) {
        operationQueue.operations.add(operation);
    }

    void start(Scheduler scheduler, long periodMillis) {
        stopped = false;
        scheduler.schedule(new OperationLogTask(this), periodMillis, periodMillis, AgentTimeUnit.MILLISECONDS);
    }

    void stop() {
        stopped = true;
    }

    static boolean isStopped(LogLevelManager manager) {
        return manager.stopped;
    }

    static OperationState getOperationState(LogLevelManager manager) {
        return manager.operationState;
    }

    static Map<Long, AppAgentOperationStatus> getOperationStatuses(LogLevelManager manager) {
        return manager.operationStatuses;
    }

    static Logger getLogger(LogLevelManager manager) {
        return LOG;
    }

    static OperationQueue getOperationQueue(LogLevelManager manager) {
        return manager.operationQueue;
    }

    /** The running operation, and whether its level was set. */
    static class OperationState {

        private volatile Operation operation;
        private volatile boolean complete;

        Operation getOperation() {
            return operation;
        }

        void setOperation(Operation operation) {
            this.operation = operation;
            this.complete = false;
        }

        boolean isComplete() {
            return complete;
        }
    }

    /** The waiting operations; the next one starts once none runs. */
    class OperationQueue {

        private final Queue<Operation> operations = new ConcurrentLinkedQueue<Operation>();

        void process() {
            if (operationState.getOperation() != null || operations.isEmpty()) {
                return;
            }
            Operation operation = operations.poll();
            operationState.setOperation(operation);
            Logger logger = Logger.getLogger(operation.getTraceName());
            Level level = operation.getLogLevel();
            operation.setLogLevel(logger.getLevel());
            logger.setLevel(level);
            operationState.complete = true;
        }
    }
}
