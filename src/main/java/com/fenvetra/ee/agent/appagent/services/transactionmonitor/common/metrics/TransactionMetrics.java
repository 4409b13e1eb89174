/*
 * Holds the metric aggregators for a set of transaction performance counters registered in a
 * MetricRegistry, plus aggregators created on demand for each MetricKey. The fixed counters are
 * registered at construction and again on each refresh. The HTTP error group is windowed and is
 * registered only while the metrics time window is positive, and the socket group is registered
 * lazily by the first socket getter call. reset empties the per-key cache and nulls the HTTP and
 * socket groups, so the next getter or refresh registers them again. Getters for the fixed
 * counters return whatever the fields hold, which is null if their first registration failed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorMonitor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregations;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMetrics implements ErrorMonitor {
    
    private static final Logger log;
    private static final String[] messages;
    
    static {
        // Message texts and the logger name are built once at class load from literals passed
        // through toXorChars and fromXorChars; each index is used at exactly one logging site
        // below.
        messages = new String[]{
            fromXorChars(toXorChars("")), 
            fromXorChars(toXorChars("")), 
            fromXorChars(toXorChars("")), 
            fromXorChars(toXorChars("")), 
            fromXorChars(toXorChars("")),  
            fromXorChars(toXorChars("")), 
            fromXorChars(toXorChars("")), 
            fromXorChars(toXorChars("")), 
            fromXorChars(toXorChars("")), 
            fromXorChars(toXorChars("")), 
            fromXorChars(toXorChars("")), 
            fromXorChars(toXorChars(""))  
        };
        log = Logger.getLogger(fromXorChars(toXorChars("")));
       
    }
    
    /**
     * Cache of the aggregators handed out by getMetric, keyed by MetricKey; reset empties it and
     * removeMetric drops a single entry.
     */
    private final BoundedMap<MetricKey, MetricAggregator> aggregatesByKey = new BoundedMap<MetricKey, MetricAggregator>();

    /**
     * Used so that is has some value even is case of errors
     */
    private final static MetricAggregator fallbackMetric = MetricAggregations.createDefaultAggregator();
    
    /**
     * The number of calls per minute
     */
    private volatile MetricAggregator callsPerMinute;

    /**
     * The average response time
     */
    private volatile MetricAggregator averageResponseTime;

    /**
     * The number of errors per minute
     */
    private volatile MetricAggregator errorsPerMinute;

    /**
     * The number of infrastructure errors per minute
     */
    private volatile MetricAggregator infrastructureErrorsPerMinute;

    /**
     * The number of HTTP errors per minute
     */
    private volatile MetricAggregator httpErrorsPerMinute;

    /**
     * The number of exceptions per minute
     */
    private volatile MetricAggregator exceptionsPerMinute;

    /**
     * The number of error redirects per minute
     */
    private volatile MetricAggregator errorPageRedirectsPerMinute;
    
    /**
     * How many transactions breached a warning-level SLA.
     */
    private volatile MetricAggregator transactionsViolatingWarningSla;
    
    /**
     * How many transactions breached a critical-level SLA.
     */
    private volatile MetricAggregator transactionsViolatingCriticalSla;

    private volatile MetricAggregator numberOfStalls;

    /**
     * The rate of end-to-end messages
     */
    private volatile MetricAggregator endToEndMessagesRate;

    /**
     * The average end-to-end latency
     */
    private volatile MetricAggregator averageEndToEndLatency;

    /**
     * The number of slow end-to-end messages
     */
    private volatile MetricAggregator numberOfSlowEndToEndMessages;

    private volatile MetricAggregator normalArt;
    
    /**
     * Socket aggregators stay null until a socket getter triggers registerSocketMetrics, and they
     * return to null on reset.
     */
    private volatile MetricAggregator socketReadCount;    
    private volatile MetricAggregator socketReadTime;
    private volatile MetricAggregator socketReadBytes;
    private volatile MetricAggregator socketWriteCount;
    private volatile MetricAggregator socketWriteTime;
    private volatile MetricAggregator socketWriteBytes;
    
    /**
     * Kept for later registrations: the lazy socket and HTTP error groups, refresh and getMetric
     * all register against this same registry.
     */
    private final MetricRegistry metricRegistry;

    public TransactionMetrics(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;

        // Called from the constructor, so the fixed counters exist before any getter runs unless
        // registration throws.
        registerMetrics(metricRegistry);
    }

    /**
     * Each counter is assigned as soon as its own registration returns. If one registration
     * throws, the counters before it keep their new aggregators and the ones after it keep their
     * previous values, which are null on the first call. Both checked exceptions are logged and
     * not rethrown.
     */
    private void registerMetrics(MetricRegistry metricRegistry)  {
        try {
            callsPerMinute = metricRegistry.registerMetric(new PerformanceCounterMetric(BTPerformanceCounterType.CALLS_PER_MIN).getMetricDefinition());

            averageResponseTime = metricRegistry.registerMetric(new PerformanceCounterMetric(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME).getMetricDefinition());

            errorsPerMinute = metricRegistry.registerMetric(new PerformanceCounterMetric(BTPerformanceCounterType.ERRORS_PER_MIN).getMetricDefinition());
            infrastructureErrorsPerMinute = metricRegistry.registerMetric(new PerformanceCounterMetric(BTPerformanceCounterType.INFRASTRUCTURE_ERRORS_PER_MIN).getMetricDefinition());

            // Runs before the stall, SLA and end-to-end counters; it catches its own exceptions,
            // so a failure there does not stop the counters that follow.
            registerHttpErrorMetrics();
            
            numberOfStalls = metricRegistry.registerMetric(new PerformanceCounterMetric(BTPerformanceCounterType.NUMBER_OF_STALLS).getMetricDefinition());

            transactionsViolatingWarningSla = metricRegistry.registerMetric(new PerformanceCounterMetric(BTPerformanceCounterType.TRANSACTIONS_VIOLATING_WARNING_SLA).getMetricDefinition());
            transactionsViolatingCriticalSla = metricRegistry.registerMetric(new PerformanceCounterMetric(BTPerformanceCounterType.TRANSACTIONS_VIOLATING_CRITICAL_SLA).getMetricDefinition());

            endToEndMessagesRate = metricRegistry.registerMetric(new PerformanceCounterMetric(BTPerformanceCounterType.END_TO_END_MESSAGES_RATE).getMetricDefinition());
            averageEndToEndLatency = metricRegistry.registerMetric(new PerformanceCounterMetric(BTPerformanceCounterType.AVERAGE_END_TO_END_LATENCY).getMetricDefinition());
            numberOfSlowEndToEndMessages = metricRegistry.registerMetric(new PerformanceCounterMetric(BTPerformanceCounterType.NUMBER_OF_SLOW_END_TO_END_MESSAGES).getMetricDefinition());

            normalArt = metricRegistry.registerMetric(new PerformanceCounterMetric(BTPerformanceCounterType.NORMAL_ART).getMetricDefinition());

            if (log.isDebugEnabled()) {
                log.debug(messages[10]);
            }
        }
        catch (DuplicateMetricException e) {
            log.warn(messages[11], e);
        }
        catch (MetricDefinitionException e) {
            log.warn(messages[9], e);
        }
    }

    /**
     * Registers the socket metrics lazily, once.
     */
    private synchronized void registerSocketMetrics() {
        // The method is synchronized, so concurrent first calls from the socket getters register
        // the six metrics only once per reset cycle.
        if (socketMetricsRegistered) {
            return;
        }
        
        try {
            PerformanceCounterMetric pcm = new PerformanceCounterMetric(BTPerformanceCounterType.SOCKET_READ_COUNT);
            socketReadCount = metricRegistry.registerMetric(pcm.getMetricDefinition());
            
            pcm = new PerformanceCounterMetric(BTPerformanceCounterType.SOCKET_READ_TIME);
            socketReadTime = metricRegistry.registerMetric(pcm.getMetricDefinition());
            
            pcm = new PerformanceCounterMetric(BTPerformanceCounterType.SOCKET_READ_BYTES);
            socketReadBytes = metricRegistry.registerMetric(pcm.getMetricDefinition());
            
            pcm = new PerformanceCounterMetric(BTPerformanceCounterType.SOCKET_WRITE_COUNT);
            socketWriteCount = metricRegistry.registerMetric(pcm.getMetricDefinition());
            
            pcm = new PerformanceCounterMetric(BTPerformanceCounterType.SOCKET_WRITE_TIME);
            socketWriteTime = metricRegistry.registerMetric(pcm.getMetricDefinition());
            
            pcm = new PerformanceCounterMetric(BTPerformanceCounterType.SOCKET_WRITE_BYTES);
            socketWriteBytes = metricRegistry.registerMetric(pcm.getMetricDefinition());
        }
        catch (DuplicateMetricException e) {
            log.warn(messages[1], e);
        }
        catch (MetricDefinitionException e) {
            log.warn(messages[2], e);
        }
        finally {
            // Set in finally, so a failed attempt is not retried: the field that failed and the
            // fields after it stay null until clearSocketMetrics resets the flag.
            socketMetricsRegistered = true;
        }
        
    }
    
    /**
     * Returns the metrics time window.
     */
    protected long getTimeWindow() {
        // Protected, so a subclass can override it; a value of zero or less makes
        // registerHttpErrorMetrics register nothing.
        return TransactionMonitorAgentService.getMetricsTimeWindow();
    }
    
    /**
     * Register http error metrics if necessary
     */
    private void registerHttpErrorMetrics() {
        // Each of the three metrics is registered only while its field is null, so repeated calls
        // after a success do nothing.
        try {
            long timeWindow = getTimeWindow();
            // With a window of 0 or less nothing is registered and the fields stay null, so the
            // HTTP error getters return fallbackMetric on every call and try to register again
            // each time.
            if (timeWindow > 0) {
                if (this.httpErrorsPerMinute == null) {
                    if (log.isDebugEnabled()) {
                        log.debug(messages[6]);
                    }

                    PerformanceCounterMetric pcertm = new PerformanceCounterMetric(BTPerformanceCounterType.HTTP_ERRORS_PER_MIN);
                    // Registered as a windowed metric, using the definition plus the variant that
                    // forTimeWindow builds from the current window value.
                    this.httpErrorsPerMinute = metricRegistry.registerWindowedMetric(pcertm.getMetricDefinition(), pcertm.forTimeWindow(timeWindow));
                }

                if (this.exceptionsPerMinute == null) {
                    if (log.isDebugEnabled()) {
                        log.debug(messages[4]);
                    }

                    PerformanceCounterMetric excptm = new PerformanceCounterMetric(BTPerformanceCounterType.EXCEPTIONS_PER_MIN);
                    this.exceptionsPerMinute = metricRegistry.registerWindowedMetric(excptm.getMetricDefinition(), excptm.forTimeWindow(timeWindow));
                }

                if (this.errorPageRedirectsPerMinute == null) {
                    if (log.isDebugEnabled()) {
                        log.debug(messages[5]);
                    }

                    PerformanceCounterMetric edptm = new PerformanceCounterMetric(BTPerformanceCounterType.ERROR_PAGE_REDIRECTS_PER_MIN);

                    this.errorPageRedirectsPerMinute = metricRegistry.registerWindowedMetric(edptm.getMetricDefinition(), edptm.forTimeWindow(timeWindow));
                }
            }
        }
        catch (Exception e) {
            log.error(messages[3], e);

            // Every field still null at this point gets fallbackMetric, so no further registration
            // is tried for it until clearHttpErrorMetrics nulls it again.
            if (this.httpErrorsPerMinute == null) {
                this.httpErrorsPerMinute = fallbackMetric;
            }

            if (this.exceptionsPerMinute == null) {
                this.exceptionsPerMinute = fallbackMetric;
            }

            if (this.errorPageRedirectsPerMinute == null) {
                this.errorPageRedirectsPerMinute = fallbackMetric;
            }

        }
    }

    /**
     * Clears the http error metrics so that they get registered again.
     */
    private void clearHttpErrorMetrics() {
        // The fields are only nulled, not unregistered; the next getter or refresh registers new
        // aggregators using the time window in force at that moment.
        this.httpErrorsPerMinute = null;
        
        this.exceptionsPerMinute = null;
        
        this.errorPageRedirectsPerMinute = null;
    }
    
    /**
     * Volatile, so socket getters can check it without locking; only registerSocketMetrics sets it
     * to true and only clearSocketMetrics sets it to false.
     */
    private volatile boolean socketMetricsRegistered;
    
    private void clearSocketMetrics() {
        socketReadCount = null;
        socketReadTime = null;
        socketReadBytes = null;
        
        socketWriteCount = null;
        socketWriteTime = null;
        socketWriteBytes = null;
        
        socketMetricsRegistered = false;
    }
    
    /**
     * After reset, the HTTP group is registered again by its getters or by refresh, and the socket
     * group by its getters; the fixed counters are not cleared and keep their aggregators.
     */
    public void reset() {
        this.aggregatesByKey.clear();
        clearHttpErrorMetrics();
        clearSocketMetrics();
    }

    public void refresh() {
        // Registers every fixed counter again, plus any HTTP error metric whose field is null;
        // socket metrics are left to their getters.
        registerMetrics(metricRegistry);
    }

    /**
     * Provide the desired metric or register it if it does not exist.
     */
    public MetricAggregator getMetric(MetricKey key) throws MetricDefinitionException, DuplicateMetricException {
        // Example: the first call for a key registers key.toMetricDefinition() and caches the
        // result; a later call with the same key returns the cached aggregator without touching
        // the registry. If registration throws, nothing is cached and the exception reaches the
        // caller.
        MetricAggregator ma = aggregatesByKey.get(key);
        if (ma == null) {
            ma = this.metricRegistry.registerMetric(key.toMetricDefinition());
            this.aggregatesByKey.put(key, ma);
        }
        return ma;
    }

    public void removeMetric(MetricKey key) {
        // Only drops the cached entry; the next getMetric for this key registers it with the
        // registry again.
        aggregatesByKey.remove(key);
    }

    public MetricAggregator getCallsPerMinute() {
        return callsPerMinute;
    }

    public MetricAggregator getAverageResponseTime() {
        return averageResponseTime;
    }

    public MetricAggregator getInfrastructureErrorsPerMinute() {
        return infrastructureErrorsPerMinute;
    }

    public MetricAggregator getErrorsPerMinute() {
        return errorsPerMinute;
    }

    public MetricAggregator getTransactionsViolatingWarningSla() {
        return transactionsViolatingWarningSla;
    }

    public MetricAggregator getTransactionsViolatingCriticalSla() {
        return transactionsViolatingCriticalSla;
    }

    public MetricAggregator getNumberOfStalls() {
        return numberOfStalls;
    }

    public MetricAggregator getAverageEndToEndLatency() {
        return averageEndToEndLatency;
    }

    public MetricAggregator getEndToEndMessagesRate() {
        return endToEndMessagesRate;
    }

    public MetricAggregator getNumberOfSlowEndToEndMessages() {
        return numberOfSlowEndToEndMessages;
    }

    public MetricAggregator getNormalArt() {
        return normalArt;
    }
    
    /**
     * Each socket getter checks the flag and, on the first call, registers all six socket metrics,
     * then returns its own field, which is null if that metric's registration did not complete.
     */
    public MetricAggregator getSocketReadCount() {
        if (!socketMetricsRegistered) {
            registerSocketMetrics();
        }
        
        return socketReadCount;
    }
    
    public MetricAggregator getSocketReadTime() {
        if (!socketMetricsRegistered) {
            registerSocketMetrics();
        }
        
        return socketReadTime;
    }
    
    public MetricAggregator getSocketReadBytes() {
        if (!socketMetricsRegistered) {
            registerSocketMetrics();
        }

        return socketReadBytes;
    }
    
    public MetricAggregator getSocketWriteCount() {
        if (!socketMetricsRegistered) {
            registerSocketMetrics();
        }
        
        return socketWriteCount;
    }
    
    public MetricAggregator getSocketWriteTime() {
        if (!socketMetricsRegistered) {
            registerSocketMetrics();
        }
        
        return socketWriteTime;
    }
    
    public MetricAggregator getSocketWriteBytes() {
        if (!socketMetricsRegistered) {
            registerSocketMetrics();
        }
        
        return socketWriteBytes;
    }
    
    /**
     * Returns the httpErrorsPerMinute.
     * 
     * @return MetricAggregator
     */
    public MetricAggregator getHttpErrorsPerMinute() {
        
        // If the field is still null after registering, for example when the window is 0 or less,
        // the shared fallbackMetric is returned without being stored, so the next call tries
        // registration again.
        if (this.httpErrorsPerMinute == null) {
            registerHttpErrorMetrics();

            if (this.httpErrorsPerMinute == null) {
                if (log.isDebugEnabled()) {
                    log.error(messages[8]);
                }

                return fallbackMetric;
            }
        }
        return this.httpErrorsPerMinute;
    }

    /**
     * Returns the exceptionsPerMinute.
     * 
     * @return MetricAggregator
     */
    public MetricAggregator getExceptionsPerMinute() {
        // Same flow as getHttpErrorsPerMinute: a registration attempt, then fallbackMetric if the
        // field is still null.
        if (this.exceptionsPerMinute == null) {
            registerHttpErrorMetrics();

            if (this.exceptionsPerMinute == null) {
                if (log.isDebugEnabled()) {
                    log.error(messages[7]);
                }

                return fallbackMetric;
            }
        }

        return this.exceptionsPerMinute;
    }

    /**
     * Returns the errorPageRedirectsPerMinute.
     * 
     * @return MetricAggregator
     */
    public MetricAggregator getErrorPageRedirectsPerMinute() {
        // Same flow as getHttpErrorsPerMinute: a registration attempt, then fallbackMetric if the
        // field is still null.
        if (this.errorPageRedirectsPerMinute == null) {
            registerHttpErrorMetrics();

            if (this.errorPageRedirectsPerMinute == null) {
                if (log.isDebugEnabled()) {
                    log.error(messages[0]);
                }

                return fallbackMetric;
            }
        }
        
        return this.errorPageRedirectsPerMinute;
    }


    private static char[] toXorChars(String input)
    {
        // A one-character input is XORed with this key before decoding; inputs of any other length
        // come back as their plain character array.
        final int xorKey = '!';
        char[] chars = input.toCharArray();
        if (chars.length == 1)
        {
            //single character strings get an extra xor with the key.
            chars[0] = (char) (chars[0] ^ xorKey);
        }
        return chars;
    }

    private static String fromXorChars(char[] xorChars)
    {
        int length = xorChars.length;
        int i = 0;
        while (length > i)
        {
            // XORs position i with one of five key characters picked by i % 5, repeating every
            // five positions, and changes the array in place.
            xorChars[i] = (char) (xorChars[i] ^ (((i % 5) == 0) ? 'C' : (((i % 5) == 1) ? ',' : (((i % 5) == 2) ? '\f' : (((i % 5) == 3) ? '^' : '!'))))); //retrieve the xor key and decode the current byte.
            i++;
        }
        // Interned, so equal message texts share one String instance.
        return (new String(xorChars)).intern();
    }
}
