package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * The sink while the safety manager is not started: drops every report.
 */
final class NoOpReportSink implements ReportSink {

    static final NoOpReportSink INSTANCE = new NoOpReportSink();

    private NoOpReportSink() {
    }

    public void report(boolean error, String className, String methodName, int depth, Class target) {
    }

    public void reportEnvironment(boolean error, MethodExecutionEnvironment env) {
    }

    public void setConfig(SafetyConfig config) {
    }
}
