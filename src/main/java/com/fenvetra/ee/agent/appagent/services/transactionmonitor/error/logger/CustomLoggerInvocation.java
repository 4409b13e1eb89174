package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;

/**
 * The calls of a method that the controller defines as a custom logger: the argument at the
 * definition's exception index is recorded as an error of the running business transaction, under
 * the logging class and method.
 */
public class CustomLoggerInvocation extends MatcherBaseHook {

    @Override
    protected ErrorDetails interceptEntry(TransactionContext2 transactionContext, String className, String methodName,
                                          Object target, String responseString, String dataString,
                                          Object[] arguments, int specificInterceptorId) {
        CustomLoggerDefinition definition = CustomLoggerDataGatherer.forSite(specificInterceptorId);
        if (definition == null || transactionContext == null || transactionContext.getTransaction() == null) {
            return null;
        }
        int index = definition.getMethodParamExceptionIndex();
        Object logged = index >= 0 && index < arguments.length ? arguments[index] : null;
        if (logged == null) {
            return null;
        }
        Throwable thrown = logged instanceof Throwable ? (Throwable) logged : new ChainedError(logged.toString(), null);
        return ErrorFactory.create(thrown, className + '.' + methodName);
    }
}
