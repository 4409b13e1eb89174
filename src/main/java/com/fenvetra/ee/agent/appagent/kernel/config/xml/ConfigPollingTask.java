package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.config.FeatureFlagListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.commonservices.ConfigListener;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * One poll of the controller for the node's configuration: registers the node first if it is not
 * registered, sends the node properties' timestamp, applies the newer properties of the answer, lets
 * each listener of the channel add to the request and take its part of the answer, and tells the channel, which starts on the first configuration received. A change of the polling key
 * of the key/value config store polls at once.
 */
class ConfigPollingTask implements Runnable, ConfigListener {
    private static final Logger logger = Logger.getLogger(ConfigPollingTask.class);

    private final AgentConfigManager manager;
    private final LifeCycleManager lifeCycleManager;

    ConfigPollingTask(AgentConfigManager manager, LifeCycleManager lifeCycleManager) {
        this.manager = manager;
        this.lifeCycleManager = lifeCycleManager;
    }

    public synchronized void run() {
        AppAgentConfiguration channel = manager.configChannel;
        RegistrationContext context = (RegistrationContext) channel.getConfigurationContext();
        if (!context.register()) {
            return;
        }
        Log4jAdapter log = new Log4jAdapter(logger);
        try {
            RestRequest2 request = new RestRequest2(channel.getControllerHost(), channel.getControllerPort(),
                    AgentRuntime.BASE_PATH + channel.getNodeIDString() + "/config", log);
            request.setNodeId(channel.getNodeIDString());
            request.setInitialRequest(!channel.isInitialized());
            XmlConfigWatchdog watchdog = manager.getConfigWatchdog();
            if (watchdog != null) {
                watchdog.fillNodeProperties(request);
            }
            for (ConfigChangeListener listener : channel.getListeners()) {
                listener.onRequestData(request);
            }
            RestRequest2 response = RestRequest2.read(AgentRuntime.getInstance().executeRequest(request, log), log);
            FeatureFlagListener.getInstance().filterRequest(response);
            if (watchdog != null) {
                watchdog.applyNodeProperties(response);
            }
            for (ConfigChangeListener listener : channel.getListeners()) {
                listener.applyConfiguration(response);
            }
            channel.onConfigurationReceived(lifeCycleManager);
        } catch (Exception e) {
            logger.warn("Config poll failed: " + e);
        }
    }

    public void onConfigChanged(String key, String value) {
        run();
    }
}
