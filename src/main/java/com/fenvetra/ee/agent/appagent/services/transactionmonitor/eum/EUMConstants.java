package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * Constants of the EUM injection.
 */
public class EUMConstants {

    /** What opened a request's EUM context: the servlet interceptor, or (null) the injected page filter. */
    public enum ContextInitType {
        SERVLET
    }
}
