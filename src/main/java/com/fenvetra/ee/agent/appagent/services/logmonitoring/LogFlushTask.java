/*
 * A cleanup hook that flushes buffered log output for an AgentState owner, reaching all of its
 * state through AgentState's static accessors. A run returns early if the owner is stopped or has
 * no monitor. Once the monitor's count reaches its limit, run marks it exceeded and deactivates
 * the scheduled listener. Otherwise it flushes and resumes monitoring. Any Throwable is logged
 * instead of escaping run.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.ScheduledTask;

class LogFlushTask implements CleanupHook {

    private static final String[] messages = new String[] { "".intern(), "".intern(), "".intern() };
    private ScheduledTask listener;
    final AgentState owner;

    LogFlushTask(AgentState owner) {
        this.owner = owner;
        this.listener = null;
    }

    /**
     * If no listener has been set when the limit is reached, run only marks the monitor exceeded
     * and returns without flushing.
     */
    public void setListener(ScheduledTask listener) {
        this.listener = listener;
    }

    public void run() {
        if (AgentState.isStopped(owner)) {
            return;
        }

        try {
            if (AgentState.getMonitor(owner) == null) {
                return;
            }

            // exceed monitor limits
            if (AgentState.getMonitor(owner).getCount() >= AgentState.getMonitor(owner).getLimit()) {
                AgentState.getMonitor(owner).setExceeded(true);
                if (listener == null) {
                    return;
                }
                listener.setActive(false);
                if (AgentFlags.flowMode == 0) {
                    return;
                }
            }

            if (AgentState.getLogger(owner).isDebugEnabled()) {
                AgentState.getLogger(owner).debug(messages[0]);
            }

            AgentState.getLogFlusher(owner).flush();

            // resume monitoring
            AgentState.getMonitor(owner).resume();

            if (AgentState.getLogger(owner).isDebugEnabled()) {
                AgentState.getLogger(owner).debug(messages[2]);
            }
            return;
        } catch (Throwable t) {
            AgentState.getLogger(owner).error(messages[1], t);
        }
    }

}
