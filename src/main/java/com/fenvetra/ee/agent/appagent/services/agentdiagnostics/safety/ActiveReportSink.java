package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * The sink once the safety manager has switched to its fallback: it records every reported call,
 * not only those made while the rule suppression threshold is reached.
 */
class ActiveReportSink extends DefaultReportSink {

    ActiveReportSink(ReportBuffer buffer, SafetyConfig config) {
        super(buffer, config);
    }

    @Override
    public void report(boolean error, String className, String methodName, int depth, Class target) {
        buffer.record(className, methodName, depth);
    }
}
