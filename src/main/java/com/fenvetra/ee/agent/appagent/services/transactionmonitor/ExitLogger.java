package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Logs the correlation header that an exit interceptor computed for the call it intercepts.
 */
public class ExitLogger {

    public static void logExit(Logger logger, String correlationHeader, Object call) {
        if (logger.isDebugEnabled()) {
            logger.debug("Exit call " + call + ", correlation header " + correlationHeader);
        }
    }
}
