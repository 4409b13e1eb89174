package com.fenvetra.ee.agent.commonservices.metricgeneration;

import java.util.Observer;

/**
 * Observes the metric reporter: is told of each {@link MetricGenerationEvents} event.
 */
public interface MetricGenerationObserver extends Observer {
}
