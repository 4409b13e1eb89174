package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogMonitorAppender;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * The log monitor's appender that the instrumentation service makes: the agent's logger and the names of the
 * object, thread and context properties that it appends.
 */
class DefaultLogMonitorAppender implements LogMonitorAppender {
    private final AgentLogger agentLogger;
    private final String objProp;
    private final String objName;
    private final String threadProp;
    private final String contextProp;
    private final String threadName;

    DefaultLogMonitorAppender(AgentLogger agentLogger, String objProp, String objName, String threadProp,
                              String contextProp, String threadName) {
        this.agentLogger = agentLogger;
        this.objProp = objProp;
        this.objName = objName;
        this.threadProp = threadProp;
        this.contextProp = contextProp;
        this.threadName = threadName;
    }
}
