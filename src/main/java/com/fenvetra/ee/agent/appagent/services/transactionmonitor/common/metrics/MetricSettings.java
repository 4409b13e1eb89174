package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

/**
 * The settings of a business transaction's metrics: its response-time percentiles are collected while the
 * agent's percentile metrics are on.
 */
public class MetricSettings {

    private final PercentileConfig percentileConfig = new PercentileConfig();

    public PercentileConfig getPercentileConfig() {
        return percentileConfig;
    }

    public static class PercentileConfig {

        public boolean isEnabled() {
            return TransactionMonitorAgentService.getTransactionMonitor().isPercentileMetricsEnabled();
        }
    }
}
