package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import java.util.Map;

/**
 * The configuration that an entry-point handler keeps beside its transaction definitions: the naming
 * schemes that its discovery rules may name.
 */
public interface MonitorConfig {

    Map<String, NamingScheme> getNamingSchemes();

    default NamingScheme getNamingScheme(String type) {
        return type == null ? null : getNamingSchemes().get(type);
    }
}
