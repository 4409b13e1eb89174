package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DiscoveryNotifier;

/**
 * The servlet monitor's listener of the servlet and message listener classes that the engine
 * discovers under the monitor's discovery keys.
 */
public interface MonitorConfigListener extends DiscoveryNotifier.Listener {
}
