/*
 * Routes the transient sessions that the controller attaches to its responses to the service for
 * each session type. The constructor takes the configuration channel from the kernel context and
 * builds the BT discovery, metric stream and log services. It maps these and a JMX handler by
 * session type, wraps the map in a TransientEventReporter and finally registers itself with the
 * agent runtime as a piggyback handler. dispatchTransientOperations then passes each non-empty
 * session list to that reporter.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.LogService;
import com.fenvetra.ee.agent.appagent.services.MetricStreamService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxOperationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BtDiscoveryService;
import com.fenvetra.ee.agent.commonservices.PiggyBackHandler;
import com.fenvetra.ee.agent.commonservices.TransientSessionHandler;
import com.fenvetra.ee.agent.commonservices.TransientSessionProcessor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.SESSION_TYPE;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a capability to dispatch various transient operations from the controller.
 */

public class TransientOperationDispatcher implements PiggyBackHandler {

    private static final Logger logger;
	/**
	 * Typed as the interface but always given a TransientEventReporter by the constructor, which
	 * the cast in getConfigPoller relies on.
	 */
	private TransientSessionProcessor             	sessionDispatcher;

    private final Scheduler        			serviceHandler;
    private AgentBinding                	    kernelContext;
    /**
     * One handler per session type; a second put for the same type replaces the first.
     */
    private Map<TransientOperationConstants.SESSION_TYPE, TransientSessionHandler> sessionHandlers;
    private IConfigurationChannel             configChannel;
    private BtDiscoveryService            btDiscovery;
    private MetricStreamService         metricStream;
    private final LogService logService;

    // Decodes the logger name
    static {
        // Each character is XORed with a key picked by its index mod 5, and the result is
        // interned.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        logger = Logger.getLogger(new String(chars).intern());
    }

    public TransientOperationDispatcher(
            AgentBinding kernelContext,
            Scheduler serviceHandler,
			MetricAggregator aggregator) {
        int flagState = AgentFlags.flagState;

        this.serviceHandler = serviceHandler;
        this.kernelContext = kernelContext;
        // The channel must be fetched first, because each service below takes its skew handler.
        configChannel = this.kernelContext.getServices().getConfigManager().getIConfigChannel();
        //Build the Bt discovery service.
        btDiscovery = new BtDiscoveryService(this.configChannel.getSkewHandler());
		metricStream = new MetricStreamService(this.configChannel.getSkewHandler(), this.serviceHandler, aggregator);
        logService = new LogService(this.serviceHandler);
        //Register all the session handlers
        registerSessionHandlers();

        // Gets the finished handler map, so it is built only after registration.
        sessionDispatcher = new TransientEventReporter(
                new Log4jAdapter(logger),
                this.configChannel.getSkewHandler(),
                sessionHandlers, this.configChannel
                , AgentConfiguration.getSessionSettings());
        // Registering last means the runtime can only reach this dispatcher once all its fields
        // are set.
        AgentRuntime.getInstance().addPiggyBackHandler(this);
        if (flagState != 0) {
            AgentFlags.flagCounter++;
        }
    }

    private void registerSessionHandlers() {
        // Created on first use; the initial capacity of 1 grows as the four handlers are added.
        if(null==sessionHandlers)
            sessionHandlers = new HashMap<TransientOperationConstants.SESSION_TYPE, TransientSessionHandler>(1);
        // The JMX handler is made here and kept only in the map.
        sessionHandlers.put(TransientOperationConstants.SESSION_TYPE.JMX,new JmxOperationHandler(serviceHandler));
        sessionHandlers.put(TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY, btDiscovery);
        sessionHandlers.put(TransientOperationConstants.SESSION_TYPE.METRIC_STREAM, metricStream);
        sessionHandlers.put(TransientOperationConstants.SESSION_TYPE.LOGS, logService);
    }

    /**
     * Dispatches the Transient Sessions returned via a PiggyBack in response.
     */
    public void dispatchTransientOperations(ResponsePiggyBackObject pig)
    {
        List            sessions;
        sessions = pig.getTransientOperationSessions();
        // A null or empty list is ignored, so the reporter only sees non-empty batches.
        if(null != sessions && sessions.size() > 0)
        {
            sessionDispatcher.process(sessions);
        }
    }


    /** @return the reporter that fetches the controller's pending sessions */
    public TransientEventReporter getConfigPoller() {
        // The cast cannot fail, because the constructor always stores a TransientEventReporter.
        return (TransientEventReporter) sessionDispatcher;
    }

    public BtDiscoveryService getBtDiscoveryService() {
        return btDiscovery;
    }

    /** The live BT discovery service, whose session configuration the entry points read. */
    public BtDiscoveryService getServiceContext() {
        return getBtDiscoveryService();
    }

    /** The live BT discovery service, as the entry points that report to it call it. */
    public BtDiscoveryService getTransientBTService() {
        return getBtDiscoveryService();
    }
}
