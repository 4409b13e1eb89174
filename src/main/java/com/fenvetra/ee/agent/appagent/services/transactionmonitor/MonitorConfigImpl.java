/*
 * Holds one entry-point handler's naming schemes in a concurrent map keyed by type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitor configuration of one entry-point handler: its naming schemes by type.
 */
public class MonitorConfigImpl implements MonitorConfig {

    private final Map<String, NamingScheme> namingSchemes = new ConcurrentHashMap<String, NamingScheme>();

    public Map<String, NamingScheme> getNamingSchemes() {
        // Callers get the live map, not a copy, and edit it in place; ConcurrentHashMap takes no
        // null keys or values.
        return namingSchemes;
    }
}
