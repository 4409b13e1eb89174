package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;

/**
 * The exit interceptor of MQ sends: the JMS exit, whose exit call is the MQ one, named after the queue manager
 * that the sender is connected to.
 */
public class MqExitCallInterceptor extends JmsExitCallInterceptor {

    @Override
    protected ExitCallMatch getExitPointEntry(MethodExecutionEnvironment environment, ExecutionContext executionContext) {
        ExitCallContext context = (ExitCallContext) TransactionMonitorAgentService.getTransactionMonitor().getCurrentExitCall();
        context.setProvider(JmsDestinationNames.lookupName(environment.getInvokedObject().getClass().getName()));
        return new JmsExitCall2(environment, context);
    }
}
