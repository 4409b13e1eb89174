package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Registers components with the controller as diagnostic data: a record waits among the pending ones until
 * the upload task ({@link JmsHelperBase}) sends it and the controller gives its key an id; at most a fixed
 * number wait, and the records refused at that limit are reported by {@link CacheWarningNotifier}.
 */
public abstract class TransactionReporter {

    static final long UPLOAD_INTERVAL_SECONDS = 10;
    static final long WARNING_INTERVAL_SECONDS = 60;

    final EntityMapper client;
    final CommonServices service;
    final CommonServices eventService;
    final Logger logger;
    final String componentName;
    final String serviceEntityName;
    /** The least time between two limit events of one type, in milliseconds. */
    final long eventKey = 15 * 60 * 1000L;
    /** Whether the last record offered was refused at the pending limit. */
    volatile boolean eventsEnabled;

    private final BoundedMap<String, ServiceCallRecord> pendingCalls;
    private final Set<ServiceCallRecord> batchCalls = new LinkedHashSet<ServiceCallRecord>();
    private final List<ApplicationDiagnosticData> batchRequests = new ArrayList<ApplicationDiagnosticData>();
    private final ConcurrentHashMap<String, Long> registeredResults = new ConcurrentHashMap<String, Long>();
    private volatile int limitHitCount;
    private static final AtomicIntegerFieldUpdater<TransactionReporter> LIMIT_HIT_COUNT =
            AtomicIntegerFieldUpdater.newUpdater(TransactionReporter.class, "limitHitCount");
    private volatile boolean stopped;

    protected TransactionReporter(EntityMapper client, CommonServices service, AgentLogger componentLog, Logger logger,
                                  int maxPending, int minSampleSize, int minCallCount, int shortWindowSeconds,
                                  int longWindowSeconds, int expirySeconds) {
        this.client = client;
        this.service = service;
        this.eventService = service;
        this.logger = logger;
        this.componentName = componentLog.getName();
        this.serviceEntityName = componentName;
        this.pendingCalls = new BoundedMap<String, ServiceCallRecord>(maxPending);
        AgentConfiguration.getScheduler().schedule(new JmsHelperBase(this, this), UPLOAD_INTERVAL_SECONDS,
                UPLOAD_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
        AgentConfiguration.getScheduler().schedule(new CacheWarningNotifier(this, this), WARNING_INTERVAL_SECONDS,
                WARNING_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
    }

    /** The type of the events that tell of records refused at the pending limit. */
    protected abstract EventType getEventType();

    protected abstract ApplicationDiagnosticData createDiagnosticData(EntityMapper entityMapper, String componentName,
            String problemType, String problemSubType, Map<String, String> problemDetails);

    /** The diagnostic data that registers a record: keyed by the record's id, so that the answer's id is found. */
    ApplicationDiagnosticData createRequest(EntityMapper client, String name, String type,
                                            Map<String, String> attributes, String id) {
        return createDiagnosticData(client, id, name, type, attributes);
    }

    /** The id the controller gave the record's key; null while the record waits to be registered. */
    public Long register(ServiceCallRecord record) {
        Long id = registeredResults.get(record.getId());
        if (id == null) {
            eventsEnabled = isPendingLimitReached() && !pendingCalls.containsKey(record.getId());
            if (eventsEnabled) {
                LIMIT_HIT_COUNT.incrementAndGet(this);
            } else {
                pendingCalls.put(record.getId(), record);
            }
        }
        return id;
    }

    public void unregister(ServiceCallRecord record) {
        pendingCalls.remove(record.getId());
        registeredResults.remove(record.getId());
    }

    public boolean isPendingLimitReached() {
        return pendingCalls.size() >= pendingCalls.getCapacity();
    }

    static boolean isStopped(TransactionReporter reporter) {
        return reporter.stopped;
    }

    static BoundedMap<String, ServiceCallRecord> getPendingCalls(TransactionReporter reporter) {
        return reporter.pendingCalls;
    }

    static Set<ServiceCallRecord> getBatchCalls(TransactionReporter reporter) {
        return reporter.batchCalls;
    }

    static List<ApplicationDiagnosticData> getBatchRequests(TransactionReporter reporter) {
        return reporter.batchRequests;
    }

    @SuppressWarnings("rawtypes")
    static ConcurrentHashMap getRegisteredResults(TransactionReporter reporter) {
        return reporter.registeredResults;
    }

    static int getLimitHitCount(TransactionReporter reporter) {
        return reporter.limitHitCount;
    }

    static void setLimitHitCount(TransactionReporter reporter, int count) {
        reporter.limitHitCount = count;
    }
}
