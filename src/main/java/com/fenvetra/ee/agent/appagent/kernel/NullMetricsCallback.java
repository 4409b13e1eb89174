/*
 * Implements RestRequest with no-op behaviour. The metric identifier and node ID callbacks discard
 * their input. It reports itself disabled, with zero count and timestamp, an empty tracked-name
 * set and a null version. Its default properties hold one entry built from two strings decoded at
 * class load.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.util.spi.ControllerResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple callback for metrics requests which ignores all callbacks
 */
class NullMetricsCallback implements RestRequest {
    /**
     * Slot 1 is the key and slot 0 the value of the only default property.
     */
    private static final String[] propertyStrings;

    static {
        propertyStrings = new String[] {decode(""), decode("")};
    }

    public com.fenvetra.ee.util.httpclient.ResponseHandler createDefaultResponse() {
        // A new handler is created on each call.
        return new NullResponseHandler();
    }

    @Override
    public void onMetricIdentifiers(List<RawMetricIdentifier> metricIdentifiers, AgentType agentType) {      }

    @Override
    public void onNodeIdChanged(String uniqueGlobalAgentID) {//Ignore Node ID Changes here
    }

    @Override
    public Map<String, String> getDefaultProperties() {
        // A fresh HashMap on each call, so a caller can change it without affecting later calls.
        Map<String, String> props = new HashMap<String, String>();
        props.put(propertyStrings[1], propertyStrings[0]);
        return props;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public Set<String> getTrackedNames() {
        // A new empty set on each call rather than a shared one.
        return new HashSet<String>();
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public long getTimestamp() {
        return 0L;
    }

    /**
     * XORs each character with a key picked by its index mod 5, then interns the result.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
