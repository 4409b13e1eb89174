package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SnapshotHook;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data-gatherer config of one configured SOAP or ESB interceptor binding: registered once with
 * an index that the binding carries, and under the site id of each method instrumented for the
 * binding, so that the interceptor finds its config by the site id it receives.
 */
public class DataGathererAdapter implements Interceptor, SnapshotHook {
    private static final List<MethodInvocationDataGathererConfig> CONFIGS = new ArrayList<MethodInvocationDataGathererConfig>();
    private static final Map<Integer, MethodInvocationDataGathererConfig> CONFIGS_BY_SITE = new ConcurrentHashMap<Integer, MethodInvocationDataGathererConfig>();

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

    public void recordEvent(InterceptorBinding binding, String className, MethodDescriptor method, int siteId) {
        CONFIGS_BY_SITE.put(siteId, config);
    }

    /** The config of the instrumented method with this site id, or null when there is none. */
    public static MethodInvocationDataGathererConfig getConfig(int siteId) {
        return CONFIGS_BY_SITE.get(siteId);
    }

    /** The config registered under the index, or null when there is none. */
    public static MethodInvocationDataGathererConfig getGathererConfig(int index) {
        synchronized (CONFIGS) {
            return index >= 0 && index < CONFIGS.size() ? CONFIGS.get(index) : null;
        }
    }
}
