package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Receives the instrumented calls that the safety manager reports.
 */
public interface ReportSink {

    void report(boolean error, String className, String methodName, int depth, Class target);

    void reportEnvironment(boolean error, MethodExecutionEnvironment env);

    void setConfig(SafetyConfig config);
}
