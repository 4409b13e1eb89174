package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.LinkedList;

/**
 * One call of a service endpoint on this thread. Its metrics start their clock when the call
 * starts; the end records the call on the endpoint's counters once the controller gave the
 * endpoint its id. The calls of a thread nest, so they are kept on a stack.
 */
public class ServiceEndpointCall {

    private static final Logger LOGGER = Logger.getLogger(ServiceEndpointCall.class.getName());

    private static final ThreadLocal<LinkedList<ServiceEndpointCall>> calls = new ThreadLocal<LinkedList<ServiceEndpointCall>>() {
        protected LinkedList<ServiceEndpointCall> initialValue() {
            return new LinkedList<ServiceEndpointCall>();
        }
    };

    private final ServiceEndpointKey key;
    private final ServiceEndpointMetrics metrics;

    private ServiceEndpointCall(ServiceEndpointKey key, MetricRegistry registry) {
        this.key = key;
        this.metrics = key == null || registry == null ? null : new ServiceEndpointMetrics(key, registry);
    }

    /** Starts a call of the endpoint on this thread; a null key stands for a call of no endpoint. */
    public static ServiceEndpointCall start(ServiceEndpointKey key, TransactionMonitor services) {
        MetricRegistry registry = null;
        if (key != null && services != null && services.getServiceContext() != null) {
            AgentContext context = services.getServiceContext().getService(AgentContext.class);
            registry = context == null ? null : context.getMetricRegistry();
        }
        ServiceEndpointCall call = new ServiceEndpointCall(key, registry);
        calls.get().addLast(call);
        return call;
    }

    /** Ends the last call started on this thread. */
    public static void end(boolean error) {
        LinkedList<ServiceEndpointCall> stack = calls.get();
        if (!stack.isEmpty()) {
            stack.removeLast().record(error);
        }
    }

    public boolean isActive() {
        return key != null;
    }

    private void record(boolean error) {
        if (metrics == null || !key.isCounterSet()) {
            return;
        }
        try {
            metrics.recordCall(error);
        } catch (Exception e) {
            LOGGER.debug(key, e);
        }
    }
}
