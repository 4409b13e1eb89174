/*
 * Counts how often each entry point and exit call is seen, keeping one entry per name in two
 * bounded caches held in value holders, and folds new names into a single catch-all name once a
 * cache passes its size limit. Construction fills both caches, starts a fixed-rate report task
 * that is handed this collector, and records a skew-adjusted start time. The exit call count
 * metric is registered lazily on the first exit call; if registration fails, per-name counts still
 * grow while the aggregate counter stays unset. getOrCreateEntryPoint also resolves a transaction
 * context through the business transaction registry. Package-level static accessors expose the
 * caches, logger, metrics context and last report time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.ClockSkew;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Tracks entry point and exit call usage for business transactions and
 * registers the exit call count metric with the metric service.
 */
public class TransactionMetricsCollector {

    private static final Logger LOG;
    /**
     * Used as both the initial delay and the period of the report task, so the first report runs
     * one full interval after scheduling.
     */
    private static final long REPORT_INTERVAL_SECONDS;
    private static final long LONG_INTERVAL_SECONDS;
    private static final long SHORT_INTERVAL_SECONDS;
    /**
     * Checks use count() > MAX_CACHE_SIZE, so a cache takes 51 distinct names before new ones fold
     * into the overflow name. For example, at count 50 a new name is still added (51), and at
     * count 51 the overflow entry is used (52 at most).
     */
    private static final int MAX_CACHE_SIZE;

    /**
     * Keyed by entry point name joined with the type's string form.
     */
    private final com.fenvetra.ee.util.spi.ValueHolder<BoundedMap<String, com.fenvetra.ee.controller.api.dto.TransactionMapper>> entryPointCache = (com.fenvetra.ee.util.spi.ValueHolder<BoundedMap<String, com.fenvetra.ee.controller.api.dto.TransactionMapper>>) new ValueHolder(null);
    /**
     * Keyed by aggregator name, or by the overflow name once the limit is passed.
     */
    private final com.fenvetra.ee.util.spi.ValueHolder<BoundedMap<String, ExitCallEntry>> exitCallCache = (com.fenvetra.ee.util.spi.ValueHolder<BoundedMap<String, ExitCallEntry>>) new ValueHolder(null);
    /**
     * Null until registration succeeds; because initExitCallCounter checks for null, a failed
     * registration is retried on every exit call.
     */
    private MetricAggregator exitCallCounter;
    private Metric exitCallCountMetricDefinition;

    private final TransactionMonitor transactionMonitor;

    private final CommonServices metricsContext;
    private final AgentContext kernelServices;
    private final SkewHandler skewHandler;
    private final Scheduler scheduler;
    /**
     * Skew-adjusted time, set at construction and afterwards only through setLastReportTime.
     */
    private long lastReportTime = 0;

	/**
	 * Handle of the current periodic report task, replaced by each scheduleSampling call.
	 */
	private ScheduledTask samplingTask;

    public TransactionMetricsCollector(AgentContext kernelServices,
                                       CommonServices metricsContext,
                                       IConfigManager configManager,
                                       TransactionMonitor transactionMonitor,
                                       Scheduler scheduler) {

        this.metricsContext = metricsContext;
        // The handler is kept, and getSkewAdjustedTime asks it for the current skew on every call.
        this.skewHandler = configManager.getIConfigChannel().getSkewHandler();
        this.kernelServices = kernelServices;
        this.transactionMonitor = transactionMonitor;
        this.scheduler = scheduler;
        // Both caches are filled here because the methods below call get() on them without null
        // checks.
        entryPointCache.set((BoundedMap<String, com.fenvetra.ee.controller.api.dto.TransactionMapper>) new BoundedMap());
        exitCallCache.set((BoundedMap<String, ExitCallEntry>) new BoundedMap());
        
        scheduleSampling(REPORT_INTERVAL_SECONDS);
        
        lastReportTime = getSkewAdjustedTime();
    }
    
    /**
     * Synchronized so that concurrent first exit calls register the metric only once; after
     * success each call only makes the null check under the lock.
     */
    protected synchronized void initExitCallCounter() {
    	if (exitCallCounter == null) {

    		exitCallCountMetricDefinition = new Metric(STRINGS[5], 
    				MetricAggregatorType.SUM,
    				MetricTimeRollupType.SUM, MetricClusterRollupType.INDIVIDUAL,
    				MetricHoleHandlingType.REGULAR_COUNTER);
    		try {
    			// Either exception is logged and leaves exitCallCounter null, so the next call
    			// tries again.
    			exitCallCounter = this.kernelServices.getMetricService().registerMetric(exitCallCountMetricDefinition);
    		} catch(DuplicateMetricException e) {
    			LOG.error(STRINGS[6], e);
    		} catch (MetricDefinitionException e) {
    			LOG.error(STRINGS[6], e);
    		}
    	}
    }
    
    /**
     * Replaces any running report task with a fresh one at the standard interval.
     */
    public void restartSampling() {
    	LOG.info(STRINGS[0]);
    	scheduleSampling(REPORT_INTERVAL_SECONDS);
    }

	protected void scheduleSampling(long sleepPeriodInNew) {
		if (samplingTask != null) {
			// cancel(false) lets a run in progress finish but stops later runs, so this collector
			// keeps one periodic task at a time.
			samplingTask.cancel(false);
		}
		MetricsReportTask reportTask = new MetricsReportTask(this, sleepPeriodInNew);
		samplingTask = scheduler.scheduleAtFixedRate(reportTask, sleepPeriodInNew, sleepPeriodInNew,
				AgentTimeUnit.SECONDS);
	}

	/**
	 * aggregatorName only selects the cache entry to count; the returned name comes solely from
	 * the exit point type and subtype.
	 */
	public String resolveExitCallName(String aggregatorName, ExitCallInfo eventInfo) {
		initExitCallCounter();

		// look in cache for aggregator if not there then add one
		if (exitCallCache.get().count() > MAX_CACHE_SIZE) {
			// Past the limit, every further exit call is counted under this one shared name.
			aggregatorName = STRINGS[7];
		}

		ExitCallEntry cachedObject = exitCallCache.get().get(aggregatorName);

		if (cachedObject == null) {
			cachedObject = new ExitCallEntry(this, aggregatorName, eventInfo);
			exitCallCache.get().put(aggregatorName, cachedObject);
		}

		// The per-name counter is bumped on every call, including the one that created the entry.
		cachedObject.callCounter.increment();

		// Skipped while registration has not succeeded.
		if (exitCallCounter != null) {
			exitCallCounter.add(1L);
		}

		TransactionExitPointType exitPointType = eventInfo.getExitPointType();
		String exitPointSubtype = eventInfo.getExitPointSubtype();
		return AgentRegistry.getExitPointFilter().resolveName(exitPointType,
				exitPointSubtype);
	}

    /**
     * Uses <= where the other checks use >, so this is true exactly while a new entry point name
     * would still get its own entry.
     */
    public boolean isCacheBelowLimit() {
        return entryPointCache.get().count() <= MAX_CACHE_SIZE;
    }

    /**
     * Records a hit for the entry point with the given name and type and returns
     * the transaction context for the entry point type.
     *
     * @param entryPointName Name of the entry point
     * @param entryPointType Type of the entry point
     * @param useContextEntryPoint whether a missing context is created for the entry point first
     * @return TransactionContext for the entry point type.
     */
    public TransactionContext getOrCreateEntryPoint(String entryPointName, BusinessTransactionType entryPointType, boolean useContextEntryPoint) {
        String mappingName;
        
        // Read once so the hit counting and the early return below use the same value.
        boolean branchFlag = AgentFlags.BRANCH_FLAG;
        // Past the limit both name and type are replaced, so all further entry points share one
        // key.
        if (entryPointCache.get().count() > MAX_CACHE_SIZE) { // use default name if the limit is reached
            entryPointName = STRINGS[1];
            entryPointType = KernelServiceLocator.getInstance().getDefaultBusinessTransactionType();
        }

        if (entryPointType == null) {
            entryPointType = KernelServiceLocator.getInstance().getDefaultBusinessTransactionType();
        }
        
        // A name "login" with a type whose string form is "WEB" gives the key "loginWEB"; with no
        // default type the key is the name alone.
        mappingName = entryPointName + ((entryPointType!=null)?entryPointType.toString():"");
        
        com.fenvetra.ee.controller.api.dto.TransactionMapper mapper = entryPointCache.get().get(mappingName);
        // A new mapper counts its first hit only when branchFlag is set; otherwise its hit count
        // stays one below the number of calls.
        if (mapper == null) {
            mapper = new com.fenvetra.ee.controller.api.dto.TransactionMapper(entryPointName, entryPointType);
            entryPointCache.get().put(mappingName, mapper);
            if (branchFlag) {
                mapper.recordHit();
            }
        }
        else {
            mapper.recordHit();
        }
        // Guard avoids building the message when debug logging is off.
        if (LOG.isDebugEnabled())
        {
            LOG.debug(STRINGS[2] +
                      mappingName +
                      STRINGS[4] +
                      mapper.getHitCount() +
                      "");
        }

        // The lookup uses a fixed name and the default entry point type, not entryPointName;
        // entryPointType only reaches the force and discover calls.
        BusinessTransactionRegistry txRegistry = TransactionMonitorAgentService.getTransactionMonitor().getBusinessTransactionRegistry();
        TransactionEntryPointType entryPoint = KernelServiceLocator.getInstance().getDefaultEntryPointType();
        // Fallbacks run in order: find, createOrGet, force (only when useContextEntryPoint), then
        // discover. With branchFlag off a forced context is returned even if null; with it on,
        // discover replaces the forced result.
        TransactionContext tiCtx = txRegistry.findOrCreateTransaction(STRINGS[3], entryPoint, null);
        if (tiCtx == null) {
            tiCtx = txRegistry.createOrGetTransaction(STRINGS[3], entryPoint, null, null);
            if (tiCtx == null) {
                if (useContextEntryPoint) {
                    tiCtx = txRegistry.forceNamedTransaction(STRINGS[3], null, entryPoint, entryPointType, this, TransactionMonitorAgentService.getComponentId());
                    if (!branchFlag) {
                        return tiCtx;
                    }
                }
                tiCtx = txRegistry.discoverNamedTransaction(STRINGS[3], null, entryPoint, entryPointType, this, TransactionMonitorAgentService.getComponentId());
            }
        }
        return tiCtx;
    }

    /**
     * With local time 10000 and offset 200: not ahead gives 9800; ahead with the flag off gives
     * 10200; ahead with the flag on adds and then subtracts, giving 10000.
     */
    protected long getSkewAdjustedTime() {

        ClockSkew skew = skewHandler.getSkew();

        long currentLocalTime = Clock.currentTimeMillis();
        if (skew.ahead) {
            currentLocalTime += skew.offset;
            if (!AgentFlags.BRANCH_FLAG) {
                return currentLocalTime;
            }
        }
        currentLocalTime -= skew.offset;
        return currentLocalTime;
    }

    /**
     * Each static accessor takes the collector explicitly and reads or writes its private state
     * directly.
     */
    static com.fenvetra.ee.util.spi.ValueHolder getEntryPointCache(TransactionMetricsCollector collector) {
        return collector.entryPointCache;
    }

    static Logger getLogger() {
        return LOG;
    }

    static long getLastReportTime(TransactionMetricsCollector collector) {
        return collector.lastReportTime;
    }

    static CommonServices getMetricsContext(TransactionMetricsCollector collector) {
        return collector.metricsContext;
    }

    /**
     * Returns the stored value so a caller can assign and use it in one expression.
     */
    static long setLastReportTime(TransactionMetricsCollector collector, long lastReportTime) {
        collector.lastReportTime = lastReportTime;
        return lastReportTime;
    }

    static com.fenvetra.ee.util.spi.ValueHolder getExitCallCache(TransactionMetricsCollector collector) {
        return collector.exitCallCache;
    }

	/**
	 * Built once at class load. Index uses: 0 restart log, 1 overflow entry point name, 2 and 4
	 * debug message parts, 3 transaction name, 5 metric name, 6 registration error, 7 overflow
	 * exit call name.
	 */
	private static final String[] STRINGS = {
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars(""))
	};

	/**
	 * Only a one-character input is changed, by XOR with 42; other lengths pass through as a plain
	 * char array.
	 */
	private static char[] encodeChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 42;}
		return chars;
	}

	/**
	 * Each char is XORed in place with a key picked by its index modulo 5, and the result is
	 * interned so equal texts share one instance.
	 */
	private static String decodeString(char[] encChars) {
		for (int i = 0, n = encChars.length; i < n; i++)
			encChars[i] ^= (i % 5 == 0) ? 31 : (i % 5 == 1) ? 18 : (i % 5 == 2) ? 22 : (i % 5 == 3) ? 105 : 42;

		return new String(encChars).intern();
	}

	static {
		// Static initializers run in textual order, so STRINGS is already filled when this block
		// runs; the constants set here are in place before any constructor call.
		LOG = Logger.getLogger(decodeString(encodeChars("")));
		REPORT_INTERVAL_SECONDS = 60;
		LONG_INTERVAL_SECONDS = 300;
		SHORT_INTERVAL_SECONDS = 15;
		MAX_CACHE_SIZE = 50;
	}

}
