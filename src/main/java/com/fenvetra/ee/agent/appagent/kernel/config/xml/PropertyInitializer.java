package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManager;

import java.util.Map;

/**
 * Puts the channel's initial properties into the key/value config store.
 */
class PropertyInitializer {
    void apply(Map<String, String> properties) {
        if (properties != null && !properties.isEmpty()) {
            ConfigManager.getInstance().applyConfig(properties);
        }
    }
}
