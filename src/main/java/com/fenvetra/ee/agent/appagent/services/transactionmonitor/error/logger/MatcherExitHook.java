package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Base of the interceptors on the application's logging calls: a call at an error level, made while
 * the thread runs a business transaction, is recorded as an error of that transaction under the
 * logger's name, unless the error configuration ignores that logger.
 */
public abstract class MatcherExitHook extends AbstractInterceptor {

    protected static final Logger log = Logger.getLogger(MatcherExitHook.class);

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] arguments, int siteId) {
        TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();
        if (monitor == null || monitor.isDisabled()) {
            return null;
        }
        String level = mapLogMethod(target, className, methodName, arguments, siteId);
        if (level == null) {
            return null;
        }
        ErrorDetails error = interceptEntry(monitor.getTransactionContext(), className, methodName, target,
                extractMessageArg(target, className, arguments, siteId), level, arguments, siteId);
        if (error != null) {
            monitor.report(error);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] arguments,
                                   Throwable thrown, Object state, int siteId) {
    }

    /**
     * The error of one logging call: the logged message (responseString), at the level that the
     * called method maps to (dataString), named after the logger; none outside a transaction or
     * for an ignored logger.
     */
    protected ErrorDetails interceptEntry(TransactionContext2 transactionContext, String className, String methodName,
                                          Object target, String responseString, String dataString,
                                          Object[] arguments, int specificInterceptorId) {
        if (transactionContext == null || transactionContext.getTransaction() == null || responseString == null) {
            return null;
        }
        String loggerName = extractMessage(target, arguments);
        if (LoggerNameFilter.isIgnored(loggerName)) {
            return null;
        }
        return ErrorFactory.create(new ChainedError(responseString, null), loggerName);
    }

    /** The logged message, from the arguments of the call. */
    protected abstract String extractMessageArg(Object target, String className, Object[] arguments, int specificInterceptorId);

    /** The level that the called logging method logs at when it is an error level, else null. */
    protected abstract String mapLogMethod(Object target, String className, String logMethod, Object[] arguments,
                                           int specificInterceptorId);

    /** The name of the logger that is called. */
    protected abstract String extractMessage(Object target, Object[] parameters);

    /** The name of a logger object, else its text. */
    protected String targetToString(Object target) {
        try {
            Object name = ReflectionUtil.getValue(target, "name");
            if (name != null) {
                return name.toString();
            }
        } catch (RuntimeException e) {
            if (log.isDebugEnabled()) {
                log.debug("No logger name in " + target.getClass().getName(), e);
            }
        }
        return String.valueOf(target);
    }
}
