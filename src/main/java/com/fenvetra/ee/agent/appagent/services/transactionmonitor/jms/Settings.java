package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Writes the correlation header into the message of a JMS send or publish whose first argument is the message,
 * under the property that the receiving listener reads it from: the header of the send's exit call when a
 * business transaction runs, the disabled header when none runs and correlation is on. It runs after the JMS
 * exit interceptor has begun the send's exit call.
 */
public class Settings extends AMethodInterceptor {
    private static final Logger logger = Logger.getLogger(Settings.class);

    /** The index of the message among the call's arguments. */
    protected int getMessageIndex() {
        return 0;
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment environment) {
        Object[] params = environment.getParamValues();
        if (params == null || params.length <= getMessageIndex() || !JmsReflectionUtil.isJmsMessage(params[getMessageIndex()])) {
            return;
        }
        TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();
        TransactionContext4 session = monitor.getSession();
        ExitCall exitCall = session == null ? null : session.getExitCall();
        String header;
        if (exitCall != null) {
            header = CorrelationHelper.buildCorrelationHeader(session, exitCall);
        } else if (session == null && monitor.isCorrelationEnabled()) {
            header = CorrelationHelper.getDisabledHeader();
        } else {
            return;
        }
        Object message = params[getMessageIndex()];
        JmsReflectionUtil.setStringProperty(message, message, header);
        if (logger.isDebugEnabled()) {
            logger.debug("JMS correlation header " + header + " on " + message.getClass().getName());
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    @Override
    public int getPriority() {
        return 3001;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getName();
    }
}
