package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The data-gatherer config of one configured SOAP or ESB interceptor binding: registered once with
 * an index that the binding carries, so that the interceptor finds its config by that index.
 */
public class DataGathererAdapter {
    private static final List<MethodInvocationDataGathererConfig> CONFIGS = new ArrayList<MethodInvocationDataGathererConfig>();

    private final int index;
    private final MethodInvocationDataGathererConfig config;

    public DataGathererAdapter(MethodInvocationDataGathererConfig config) {
        this.config = config;
        synchronized (CONFIGS) {
            CONFIGS.add(config);
            this.index = CONFIGS.size() - 1;
        }
    }

    public int getIndex() {
        return index;
    }

    public MethodInvocationDataGathererConfig getConfig() {
        return config;
    }

    /** The config registered under the index, or null when there is none. */
    public static MethodInvocationDataGathererConfig getConfig(int index) {
        synchronized (CONFIGS) {
            return index >= 0 && index < CONFIGS.size() ? CONFIGS.get(index) : null;
        }
    }

    public static MethodInvocationDataGathererConfig getGathererConfig(int index) {
        return getConfig(index);
    }
}
