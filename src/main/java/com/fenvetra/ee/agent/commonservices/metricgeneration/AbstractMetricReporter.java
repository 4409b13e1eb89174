/*
 * Each timer tick calls report, which drains the metric registry and turns the values into a map
 * of names to text. It sends that map through a MetricRequest2 built by the subclass, then tells
 * the subclass hooks and the observers of the send notifier how the send went. Subclasses decide
 * whether reporting is enabled, how long the interval is, and how requests are built and answers
 * read. start and stop own the timer, and setMetricRegistry swaps the registry that report drains.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendResult;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.rest.ControllerRequestException;
import com.fenvetra.ee.rest.controller.request.MetricRequest2;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reports the values of the registered metrics to the controller: at each interval it collects what the
 * aggregators gathered, hands it to a metric request, sends it, and tells its observers how the send went.
 */
public abstract class AbstractMetricReporter {
    protected final AgentLogger logger;
    protected final int commonTimerPeriodSeconds;
    protected final String metricPrefix;
    protected final CommonServices commonServices;
    /**
     * Starts as a fresh empty registry until setMetricRegistry replaces it.
     */
    protected MetricRegistry metricRegistry = new MetricRegistry();
    protected String requestContext;
    protected int requestTarget;
    /**
     * java.util.Observable notifies only after setChanged, so this override marks each call as
     * changed and every notification reaches the observers.
     */
    private final Observable sendNotifier = new Observable() {
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    };
    /**
     * Null while stopped; start and stop guard it with the instance lock.
     */
    private Timer timer;

    protected AbstractMetricReporter(AgentLogger logger, int commonTimerPeriodSeconds, String metricPrefix,
                                     CommonServices commonServices) {
        this.logger = logger;
        this.commonTimerPeriodSeconds = commonTimerPeriodSeconds;
        this.metricPrefix = metricPrefix;
        this.commonServices = commonServices;
    }

    protected abstract MetricRequest2 createRequest();

    protected abstract MetricRequest2 parseResponse(MetricRequest2 request, String ip) throws ControllerRequestException;

    protected abstract MetricRequest2 createMetricRequest();

    protected abstract MetricRequest2 parseMetricResponse(ControllerResponse response) throws ControllerRequestException;

    protected abstract AgentType getAgentType();

    protected abstract int getReportingIntervalMillis();

    protected abstract void onRegistrationError(List<Metric> metrics, ControllerResponse response)
            throws MetricRegistrationException;

    protected abstract void onRegistrationFailure(List<Metric> metrics);

    protected abstract void onRegistrationSuccess(List<RawMetricIdentifier> allRawMetricListIn,
                                                  Map<String, String> validPaths,
                                                  List<Metric> sentPathsList, Set<String> validButNotSentPaths);

    protected abstract void onMetricRequest(MetricRequest2 request);

    protected abstract void onSendFailure(MetricSendResult metricsSendResult);

    protected abstract void onSendComplete(MetricSendResult metricsSendResult, MetricRequest2 requestSent,
                                           MetricRequest2 response);

    protected abstract boolean isAsync();

    public abstract boolean isReportingEnabled();

    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    /** Told of each {@link MetricSendResult} and each {@link MetricGenerationEvents} event. */
    public Observable getMetricSendNotifier() {
        return sendNotifier;
    }

    /** Reports the metrics of the given registry, where the agent's components register theirs. */
    public void setMetricRegistry(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    /** Sets the controller that the metric requests go to. */
    public void setTarget(String host, int port) {
        this.requestContext = host;
        this.requestTarget = port;
    }

    public synchronized void start() {
        // A second start while the timer is running does nothing.
        if (timer == null) {
            // Runs on a daemon thread, so the timer does not keep the JVM alive.
            timer = new Timer("metric-reporter", true);
            // The interval is read once here, so a later change only applies after stop and start.
            // The first report comes one interval after start.
            long period = getReportingIntervalMillis();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    report();
                }
            }, period, period);
        }
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot be reused, so the field is cleared for start to create a
            // new one.
            timer = null;
        }
    }

    /** Drops the gathered values and tells the observers that the metrics start again. */
    public void resetMetrics() {
        metricRegistry.collect();
        sendNotifier.notifyObservers(MetricGenerationEvents.METRICS_RESET);
    }

    /**
     * Collects the values of the interval and sends them; the values of an interval in which reporting is
     * off are dropped.
     */
    public void report() {
        // Collects first, which drains the registry even when nothing is sent.
        Map<Metric, RawMetricValue> values = metricRegistry.collect();
        if (!isReportingEnabled() || values.isEmpty()) {
            return;
        }
        // Keeps the collected order. Two metrics with the same prefixed name leave only the later
        // value, so the map can hold fewer entries than were collected.
        Map<String, String> data = new LinkedHashMap<String, String>();
        for (Map.Entry<Metric, RawMetricValue> e : values.entrySet()) {
            // With prefix jvm. and metric heap the key is jvm.heap, and a null prefix leaves the
            // name unchanged.
            data.put(metricPrefix == null ? e.getKey().getName() : metricPrefix + e.getKey().getName(),
                    String.valueOf(e.getValue()));
        }
        MetricRequest2 request = createMetricRequest();
        request.setRequestData(data);
        // Lets the subclass see the filled request before it executes.
        onMetricRequest(request);
        ControllerResponse response = request.execute();
        MetricSendResult result;
        MetricRequest2 answer = null;
        // No response, a failed response or an error response all count as a failure.
        if (response == null || response.isFailed() || response.isError()) {
            Throwable cause = response == null ? null : response.getError();
            // Built from the entry count, zero and a cause, e.g. 5 entries give (5, 0, cause). The
            // cause is the response's error, or a new exception when there is none.
            result = new MetricSendResult(data.size(), 0,
                    cause != null ? cause : new ControllerRequestException("Metric upload failed"));
            onSendFailure(result);
        } else {
            // Success counts every entry, e.g. (5, 5) with no cause.
            result = new MetricSendResult(data.size(), data.size(), null);
            try {
                answer = parseMetricResponse(response);
            } catch (ControllerRequestException e) {
                logger.debug("Metric response not readable: " + e);
            }
        }
        // Runs on both paths, with a null answer on failure or when the response is unreadable.
        // The observers are told last.
        onSendComplete(result, request, answer);
        sendNotifier.notifyObservers(result);
    }
}
