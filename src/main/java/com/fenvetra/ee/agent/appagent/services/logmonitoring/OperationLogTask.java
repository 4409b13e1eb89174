/*
 * A cleanup hook that settles the LogLevelManager's current operation and then drives its
 * operation queue. A synthetic operation is settled on the next run. Any other operation is
 * settled once its timeout has passed, which restores the logger level saved on the operation.
 * Settling records SUCCESSFUL or FAILED under the operation key, depending on whether the
 * operation state reports complete, and clears the current operation. The queue is processed on
 * every run that is not stopped, after this check.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.Operation;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

class OperationLogTask implements CleanupHook {

    private static final String[] messages = new String[] { "".intern(), "".intern(), "".intern(), "".intern() };
    final LogLevelManager owner;

    OperationLogTask(LogLevelManager owner) {
        this.owner = owner;
    }

    public void run() {
        int mode = AgentFlags.flowMode;
        if (LogLevelManager.isStopped(owner)) {
            return;
        }
        try {
            // finish the current operation once it is synthetic or has timed out
            Operation operation = LogLevelManager.getOperationState(owner).getOperation();
            if (operation != null) {
                boolean synthetic = operation.isSynthetic();
                if (synthetic) {
                    boolean isComplete = LogLevelManager.getOperationState(owner).isComplete();
                    // A key of -1 means no status is recorded, but the operation is still cleared.
                    if (operation.getKey() != -1) {
                        if (isComplete) {
                            LogLevelManager.getOperationStatuses(owner).put(operation.getKey(), AppAgentOperationStatus.SUCCESSFUL);
                            LogLevelManager.getLogger(owner).info(messages[1] + operation + messages[0]);
                        }
                        if (!isComplete || mode != 0) {
                            LogLevelManager.getOperationStatuses(owner).put(operation.getKey(), AppAgentOperationStatus.FAILED);
                            LogLevelManager.getLogger(owner).info(messages[1] + operation + messages[2]);
                        }
                    }
                    // Clearing the operation stops a later run from settling it again.
                    LogLevelManager.getOperationState(owner).setOperation(null);
                }
                // For example, start 1000 and timeout 5000 settle at any time >= 6000. In the
                // usual path, synthetic operations skip this branch and keep their log level.
                if ((!synthetic || mode != 0)
                        && System.currentTimeMillis() >= operation.getStartTime() + operation.getTimeoutMillis()) {
                    // timed out: restore the log level
                    String name = operation.getTraceName();
                    // Puts the logger named by the operation's trace name back to the level stored
                    // on the operation.
                    Level restoreLevel = operation.getLogLevel();
                    Logger log = Logger.getLogger(name);
                    log.setLevel(restoreLevel);
                    boolean isComplete = LogLevelManager.getOperationState(owner).isComplete();
                    if (operation.getKey() != -1) {
                        if (isComplete) {
                            LogLevelManager.getOperationStatuses(owner).put(operation.getKey(), AppAgentOperationStatus.SUCCESSFUL);
                            LogLevelManager.getLogger(owner).info(messages[1] + operation + messages[0]);
                        }
                        if (!isComplete || mode != 0) {
                            LogLevelManager.getOperationStatuses(owner).put(operation.getKey(), AppAgentOperationStatus.FAILED);
                            LogLevelManager.getLogger(owner).info(messages[1] + operation + messages[2]);
                        }
                    }
                    LogLevelManager.getOperationState(owner).setOperation(null);
                }
            }
            // Runs after settling, so a cleared slot can let the queue move on to its next
            // operation.
            LogLevelManager.getOperationQueue(owner).process();
        } catch (Throwable t) {
            // Any Throwable, including a missing operation state, is logged so that it does not
            // escape run.
            LogLevelManager.getLogger(owner).error(messages[3], t);
        }
    }

}
