/*
 * Supplies the whole behaviour of the logger hooks that add no code of their own. The called
 * method's name is passed through as the level, the first plain argument is the message, and the
 * target's name is the logger name. The inherited tracked-call flow asks for the level, then the
 * message, then calls interceptEntry. interceptEntry here prefers a throwable argument over the
 * message text and falls back to the base's message-only error when the call has none.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;

/**
 * Base of the interceptors on the error-level logging methods of a logger: the method called is the
 * level; the throwable handed with the message is recorded, else the message itself.
 */
public abstract class MatcherBaseHook extends MatcherExitHook {

    /**
     * Uses the runtime class name, so each empty subclass reports under its own name, not this
     * base's.
     */
    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public String getDescription() {
        return getClass().getSimpleName();
    }

    /**
     * The method name itself is the level, so any hooked method with a name passes the base's
     * null-level check.
     */
    @Override
    protected String mapLogMethod(Object target, String className, String logMethod, Object[] arguments, int specificInterceptorId) {
        return logMethod;
    }

    @Override
    protected String extractMessageArg(Object target, String className, Object[] arguments, int specificInterceptorId) {
        // Takes the first non-null argument that is not a throwable, in argument order. For
        // error("failed", ex) this gives "failed"; for error(ex) it gives null.
        for (Object argument : arguments) {
            if (argument != null && !(argument instanceof Throwable)) {
                return argument.toString();
            }
        }
        return null;
    }

    @Override
    protected String extractMessage(Object target, Object[] parameters) {
        return targetToString(target);
    }

    @Override
    protected ErrorDetails interceptEntry(TransactionContext2 transactionContext, String className, String methodName,
                                          Object target, String responseString, String dataString,
                                          Object[] arguments, int specificInterceptorId) {
        Throwable thrown = null;
        // Scans from the last argument back and stops at the first hit. For arguments ["x", e1,
        // e2] it picks e2.
        for (int i = arguments.length - 1; i >= 0 && thrown == null; i--) {
            if (arguments[i] instanceof Throwable) {
                thrown = (Throwable) arguments[i];
            }
        }
        if (thrown == null) {
            // With no throwable, the base records the message text and returns null when that
            // message is null.
            return super.interceptEntry(transactionContext, className, methodName, target, responseString, dataString,
                    arguments, specificInterceptorId);
        }
        if (transactionContext == null || transactionContext.getTransaction() == null) {
            return null;
        }
        // Reads the logger name through targetToString: the reflected name field, else the
        // target's text.
        String loggerName = extractMessage(target, arguments);
        // An ignored logger yields null, so nothing is reported for it.
        return LoggerNameFilter.isIgnored(loggerName) ? null : ErrorFactory.create(thrown, loggerName);
    }
}
