/*
 * Implements AgentKernel by forwarding each call to an agent subsystem. Started services and the
 * configuration manager come through the JavaAgent's services. Configuration trees come from the
 * AgentConfiguration singleton, debug flags from AgentDebugEventSender statics, and diagnostic
 * errors go to SafetyManager. It also builds event objects and error handlers, and loads classes
 * by name through reflection. Its only state is the agent reference and a transaction monitor
 * fetched lazily, which setTransactionMonitor can replace.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.IAgentErrorHandler;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AgentErrorHandler;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.SafetyManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.DebugEventSender;
import com.fenvetra.ee.agent.util.ErrorHandlerConfig;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.Scheduler;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Provides the public-facing API used by the internal components of the agent to access the runtime services
 * of the agent.
 */
class  KernelServicesBridge implements AgentKernel {
    /**
     * Volatile, so a monitor stored by one thread is seen by readers on other threads.
     */
    private volatile TransactionMonitor transactionMonitor;
    private final JavaAgent agent;
    /**
     * Set once in the static block below and read by invokeStaticMethod.
     */
    private static final String staticMethodName;

    // Decodes the name of the method invoked by invokeStaticMethod
    static {
        // Each character is XORed with a key picked by its index mod 5, and the result is
        // interned.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        staticMethodName = new String(chars).intern();
    }

    KernelServicesBridge(JavaAgent agent) {
        this.agent = agent;
    }

    @Override
    public Service findLifeCycleObject(String key) {
        // Null comes back both when the life-cycle manager has no started-services map and when
        // the key is absent; the raw map makes the cast to Service fail at run time if a stored
        // value is of another type.
        Service result = null;
    Map map = agent.getAgentServices().getLifeCycleManager().getStartedServices();
    if (map != null) {
            result = (Service) map.get(key);
        }
        return result;
    }

    @Override
    public CommonServices getEventService() {
        // The chain is walked on every call, so nothing here caches the event service.
        return agent.getAgentServices().getLifeCycleManager().getServiceContext().getCommonServicesProvider().getEventService();
    }

    public void registerConfigChangeListener(String namespace, String postfix, ServicePropertyListener listener) {
        agent.getAgentServices().getConfigManager().registerConfigPropertyChangeListener(namespace, postfix, listener);
    }

    public IConfigManager getConfigManager2() {
        return agent.getAgentServices().getConfigManager();
    }

    public  boolean isEnabled() {
        // Fully qualified because the imported interface AgentKernel from the spi package has the
        // same simple name as this kernel-package singleton.
        return com.fenvetra.ee.agent.appagent.kernel.AgentKernel.getInstance().isEnabled();
    }

    public  boolean isRunningAtJvmInit() {
        return AgentEntryPoint.isRunningAtJVMInit();
    }

    public Scheduler getPropertyStore() {
        return AgentConfiguration.getInstance().getPropertyStore();
    }


    @Override
    public AgentConfiguration getConfiguration() {
        return AgentConfiguration.getInstance();
    }

    @Override
    public Scheduler getRuntimeConfig() {
        return AgentConfiguration.getInstance().getRuntimeConfig();
    }

    @Override
    public Scheduler getDefaultConfig() {
        return AgentConfiguration.getInstance().getDefaultConfig();
    }

    @Override
    public void reportTransactionError(ErrorDetails descriptor) {
        // Goes through the static TransactionMonitorAgentService lookup, not the cached field.
        TransactionMonitorAgentService.getTransactionMonitor().getErrorProcessor().process(descriptor);
    }

    @Override
    public IConfigurationChannel getConfigurationChannel() {
        // Uses the lazily fetched monitor, so a monitor set through setTransactionMonitor decides
        // which channel is returned.
        return getTransactionMonitor().getConfigurationChannel();
    }

    @Override
    public KernelEvent createEvent(int severityJ, long timestamp, AgentEventData pigData, AgentBinding context, Scheduler eventListener) {
    // Both overloads build an AgentEventSender; this one takes severity and timestamp apart from
    // the event data.
    return new AgentEventSender(severityJ, timestamp, pigData, context, eventListener);
    }

    @Override
    public KernelEvent createEvent(AgentEventData data, AgentBinding context, Scheduler listener) {
        return new AgentEventSender(data, context, listener);
    }

    @Override
    public Object instantiateClass(String name) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Class.forName resolves the name through this class's loader, and newInstance needs an
        // accessible no-argument constructor.
        return Class.forName(name).newInstance();
    }

    /**
     * Invokes a public static no-argument method of the named class.
     * @return {@link Object} the value returned by the method
     */
    @Override
    public Object invokeStaticMethod(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    // getMethod finds only public methods, inherited ones included, and invoke with a null
    // receiver only works for a static method. An exception thrown by that method comes back
    // wrapped in InvocationTargetException.
    return Class.forName(className).getMethod(staticMethodName).invoke(null);
    }

    @Override
    public boolean hasTransformationListeners() {
        // Reads the static flag on each call, so changes to it show up at once.
        return AgentDebugEventSender.hasTransformationListeners;
    }

    @Override
    public DebugEventSender getDebugEventSender() {
        return AgentDebugEventSender.getInstance();
    }

    @Override
    public boolean hasLogListeners() {
        return AgentDebugEventSender.hasLogListeners;
    }

    /**
     * Reports an error through the static method in {@link com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.SafetyManager}
     */
    public void reportDiagnosticError(String domain, String name, int count, Class cause) {
        SafetyManager.report(domain, name, count, cause);
    }

    public void reportMethodError(MethodExecutionEnvironment exEnv) {
        SafetyManager.report(exEnv);
    }

    public TransactionMonitor getTransactionMonitor() {
        // Fetched on the first call while the field is null; storing null through the setter makes
        // the next call fetch again.
        if (transactionMonitor == null) {
            transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();
        }
        return transactionMonitor;
    }

    public void setTransactionMonitor(TransactionMonitor transactionMonitor) {
        this.transactionMonitor = transactionMonitor;
    }

    @Override
    public IAgentErrorHandler createErrorHandler(ErrorHandlerConfig configuration) {
        return new AgentErrorHandler(configuration);
    }
}
