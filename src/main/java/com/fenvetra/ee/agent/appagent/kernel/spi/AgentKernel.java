package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.IAgentErrorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.DebugEventSender;
import com.fenvetra.ee.agent.util.ErrorHandlerConfig;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.Scheduler;

import java.lang.reflect.InvocationTargetException;

/**
 * The kernel's runtime services as the agent's own components reach them: the common services (the event service
 * through which diagnostic-session events reach the controller), the started services, the configuration, events,
 * errors and the debug listeners.
 */
public interface AgentKernel {
    CommonServices getEventService();

    Service findLifeCycleObject(String key);

    AgentConfiguration getConfiguration();

    Scheduler getRuntimeConfig();

    Scheduler getDefaultConfig();

    void reportTransactionError(ErrorDetails descriptor);

    IConfigurationChannel getConfigurationChannel();

    KernelEvent createEvent(int severity, long timestamp, AgentEventData data, AgentBinding context, Scheduler scheduler);

    KernelEvent createEvent(AgentEventData data, AgentBinding context, Scheduler scheduler);

    Object instantiateClass(String name) throws ClassNotFoundException, IllegalAccessException, InstantiationException;

    Object invokeStaticMethod(String className) throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException;

    boolean hasTransformationListeners();

    DebugEventSender getDebugEventSender();

    boolean hasLogListeners();

    IAgentErrorHandler createErrorHandler(ErrorHandlerConfig configuration);
}
