/*
 * Builds a MongoDB exit call for a command-started event and logs the pairing at debug level.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Makes the exit call of a command-started event.
 */
final class MongoDBExitCallFactory {

    private MongoDBExitCallFactory() {
    }

    static MongoDBExitCall create(Logger log, ExitCallInterceptor interceptor, Object event, String details) {
        MongoDBExitCall exitCall = new MongoDBExitCall(interceptor, details);
        // The guard skips building the log string when debug is off.
        if (log.isDebugEnabled()) {
            log.debug(event + " -> " + exitCall);
        }
        return exitCall;
    }
}
