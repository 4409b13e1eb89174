/*
 * Reads JVM heap and non-heap memory usage, per-pool memory usage, and garbage-collection counts
 * and times from the platform management beans, and reports them through gauges obtained from a
 * MetricFactory. The constructor builds the metric nodes and gauges, finds the young and old
 * collector beans by exact name match against two static name sets, and registers selected pools
 * with PoolRegistry. Each call to collectMetrics then runs the heap, non-heap, GC and pool passes
 * in that order. Each pass has its own disabled flag, which is set for good after an unexpected
 * failure or after repeated IllegalArgumentExceptions beyond JmxConfig.ERROR_THRESHOLD. On a JVM
 * judged incompatible, every pass is disabled at construction and an error agent event is sent.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.MetricsSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationRegistrar;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricGauge;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoxedInt;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.protocol.MetricNode;
import com.fenvetra.protocol.MetricsCollector;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JmxMemoryGcCollector extends BaseJmxCollector implements MetricsCollector, MetricsSource {
    private static final Logger logger;
	/**
	 * Assigned only in initMemoryPools, so it stays null when the constructor returns early for an
	 * incompatible JVM; getHeapUsage checks for that.
	 */
	MemoryMXBean memoryBean = null;
	/**
	 * collectPoolMetrics removes a pool from this list through its iterator once the pool fails,
	 * so a removed pool is never read again.
	 */
	List<MemoryPoolMXBean> memoryPoolBeans = null;

	/**
	 * Byte counts are divided by this with long division, which truncates: 1,572,864 used bytes
	 * are reported as 1.
	 */
	private static final int MEGABYTE = (1024 * 1024);

	/**
	 * Once any of these flags is true, its collect pass returns at once; no code here sets one
	 * back to false.
	 */
	private boolean heapDisabled;
	private boolean nonHeapDisabled;
	private boolean poolsDisabled;
	private boolean gcDisabled;
	private boolean permGenDisabled;

	/**
	 * updateConfiguration merges new entries into this map with putAll, so the map passed to the
	 * constructor must accept writes.
	 */
	private Map<String, String> config = null;
	JvmMonitor gcTracker;

    /**
     * Pool names compared with equals in registerPoolMonitor; only pools with these exact names go
     * to PoolRegistry.
     */
    private final String[] monitoredPoolNames;

	private final AgentBinding eventSink;
	private final MetricFactory metricFactory;

	/**
	 * Post-incremented before comparison with JmxConfig.ERROR_THRESHOLD and never reset after a
	 * good read.
	 */
	private int nonHeapErrorCount;

	private int heapErrorCount;

	/**
	 * Static, so every instance shares and extends the same sets; the static initializer seeds
	 * them and initMetrics adds configured names without removing any.
	 */
	private static final Set<String> youngGcCollectorNames;
	private static final Set<String> oldGcCollectorNames;

    /**
     * eventSink must be assigned before isIncompatibleJvm runs, because that check can send an
     * agent event through it.
     */
    public JmxMemoryGcCollector(AgentContext agentContext, MetricNode parentMetricNode, Map<String, String> config,
                                JvmMonitor gcTracker, AgentBinding eventSink, boolean permGenDisabled,
                                MetricFactory metricFactory) {

        this.monitoredPoolNames = new String[]{strings[21], strings[30], strings[32]};
        this.eventSink = eventSink;
        this.metricFactory = metricFactory;

		this.agentContext = agentContext;
		this.config = config;
		this.gcTracker = gcTracker;

		// Registration comes before the compatibility check, so it also happens when every pass
		// ends up disabled.
		InstrumentationRegistrar.register(this);

		if (permGenDisabled) {
			this.permGenDisabled = true;
		}

		// A value that trims to empty falls back to defaultName, the same as a missing one.
		instanceName = config.get(strings[22]);
		if (instanceName != null) {
			instanceName = instanceName.trim();
		}
		if (StringUtils.isEmpty(instanceName)) {
			instanceName = defaultName;
		}

        // The early return skips creating gauges, locating GC beans and reading pools; the collect
        // methods never reach the null gauges because all five flags are set.
        if (isIncompatibleJvm()) {
            this.gcDisabled = true;
            this.poolsDisabled = true;
            this.nonHeapDisabled = true;
            this.heapDisabled = true;
            this.permGenDisabled = true;
            return;
        }

		MetricNode heapMetricNode = parentMetricNode.copy();
		MetricNode nonHeapMetricNode = parentMetricNode.copy();

		this.metricsRoot = parentMetricNode.copy();
		
        // Heap and non-heap gauges share the names passed below, so this key with two different
        // values is what keeps their metrics apart.
        heapMetricNode.addKeyValue(strings[26], strings[31]);
        nonHeapMetricNode.addKeyValue(strings[26], strings[24]);

		this.heapUsedMetric = metricFactory.getObservationMetric(heapMetricNode, strings[27], agentContext);
		this.heapUsagePercentMetric = metricFactory.getObservationMetric(heapMetricNode, strings[23], agentContext);
		this.heapCommittedMetric = metricFactory.getObservationMetric(heapMetricNode, strings[28], agentContext);
		this.heapMaxMetric = metricFactory.getObservationMetric(heapMetricNode, strings[25], agentContext);

		this.nonHeapUsedMetric = metricFactory.getObservationMetric(nonHeapMetricNode, strings[27], agentContext);
		// With permGenDisabled these two gauges stay null, and their getters return null;
		// collectNonHeapMetrics returns before using them in that case.
		if (!permGenDisabled) {
			this.nonHeapMaxMetric = metricFactory.getObservationMetric(nonHeapMetricNode, strings[25], agentContext);
			this.nonHeapUsagePercentMetric = metricFactory.getObservationMetric(nonHeapMetricNode, strings[23], agentContext);
		}

		this.nonHeapCommittedMetric = metricFactory.getObservationMetric(nonHeapMetricNode, strings[28], agentContext);

		// The segment is added before initMetrics, so the GC gauges and the per-pool nodes built
		// later from metricsRoot all carry it.
		this.metricsRoot.addSegment(strings[29]);

		initMetrics();
		initMemoryPools();
	}

	protected MetricGauge getNonHeapMaxMetric() {
		return nonHeapMaxMetric;
	}

	protected MetricGauge getNonHeapUsagePercentMetric() {
		return nonHeapUsagePercentMetric;
	}

	/**
	 * Only beans still null are searched for again and only missing gauges are created, so new
	 * collector names help only a collector not found yet.
	 */
	public void updateConfiguration(Map<String, String> aConfig) {
		logger.info(strings[50] + aConfig);
		config.putAll(aConfig);
		initMetrics();
	}

	private void initMetrics() {

		// Runs on every configuration update, adding the configured names to the shared static
		// sets before the bean lookups below read them.
		youngGcCollectorNames.addAll(StringUtils.splitToList(config.get(strings[13])));
		oldGcCollectorNames.addAll(StringUtils.splitToList(config.get(strings[40])));

		// gcTracker receives the search result even when it is null, so the tracker and this
		// collector always agree on which bean is in use.
		if (youngGcBean == null) {
			youngGcBean = findYoungGcBean();
			gcTracker.setYoungGcBean(youngGcBean);
		}

		if (oldGcBean == null) {
			oldGcBean = findOldGcBean();
			gcTracker.setOldGcBean(oldGcBean);
		}

		try {
			// Count and time gauges are created together, keyed on the time gauge being null, so a
			// second call does not recreate them.
			if (youngGcBean != null && youngGcTimeMetric == null) {
				youngGcCountMetric = metricFactory.getForeverIncreasingMetric(metricsRoot, strings[45], agentContext);
				youngGcTimeMetric = metricFactory.getForeverIncreasingMetric(metricsRoot, strings[43], agentContext);
				logger.info(strings[39]);
			}

			if (oldGcBean != null && oldGcTimeMetric == null) {
				oldGcCountMetric = metricFactory.getForeverIncreasingMetric(metricsRoot, strings[37], agentContext);
				oldGcTimeMetric = metricFactory.getForeverIncreasingMetric(metricsRoot, strings[41], agentContext);
				logger.info(strings[42]);
			}

			// The total-time gauge is created when at least one collector bean was found, matching
			// the condition collectGcMetrics uses to report it.
			if ((oldGcBean != null || youngGcBean != null) && gcTimeMetric == null) {
				gcTimeMetric = metricFactory.getForeverIncreasingMetric(metricsRoot, strings[38], agentContext);
				logger.info(strings[44]);
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
	}

	/**
	 * memoryBean is obtained outside the try, so a failure while listing or registering pools
	 * disables only the pool pass.
	 */
	private void initMemoryPools() {

		// get the MBean that allows querying for more detailed memory usage
		memoryBean = ManagementFactory.getMemoryMXBean();

		// fetch all the available memory pool beans
		try {
			memoryPoolBeans = ManagementFactory.getMemoryPoolMXBeans();
			List memoryPoolNames = new ArrayList();
			for (MemoryPoolMXBean mem : memoryPoolBeans) {
				memoryPoolNames.add(mem.getName());

				// Register the pools
				registerPoolMonitor(mem);
			}

			// Log available pool names
			logger.info(strings[20] + memoryPoolNames);

		} catch (Throwable t) {
			logger.error(strings[19], t);
			poolsDisabled = true;
		}
	}

	private void registerPoolMonitor(MemoryPoolMXBean aBean) {

		for (String name : monitoredPoolNames) {
			if (name.equals(aBean.getName())) {
				PoolRegistry registry = PoolRegistry.getInstance();
                registry.registerPool(aBean, eventSink);
                logger.info(strings[11] + name + "");
			}
		}
	}

	/**
	 * The passes are independent: a disabled or failing pass does not stop the ones after it.
	 */
	public void collectMetrics() {

		collectHeapMetrics();
		collectNonHeapMetrics();
		collectGcMetrics();
		collectPoolMetrics();
	}

	private void collectNonHeapMetrics() {
		// collect non-heap memory metrics
		if (nonHeapDisabled) {
			return;
		}
		try {
			// get the snapshot of the NonHeap Memory utilization
			MemoryUsage nonHeapMemoryUsage = memoryBean.getNonHeapMemoryUsage();

			nonHeapUsedMetric.report(nonHeapMemoryUsage.getUsed() / MEGABYTE);

			nonHeapCommittedMetric.report(nonHeapMemoryUsage.getCommitted() / MEGABYTE);

			// With permGenDisabled only used and committed are reported, since the max and percent
			// gauges were never created.
			if (permGenDisabled) {
				return;
			}

			long nonHeapMax = nonHeapMemoryUsage.getMax();
			// MemoryUsage.getMax returns -1 when no maximum is defined; then neither max nor
			// percent is reported.
			if (nonHeapMax != -1) {
				nonHeapMaxMetric.report(nonHeapMax / MEGABYTE);
				// Multiplying by 1.0 keeps the division in double: 314,572,800 used of
				// 1,073,741,824 max gives 0.293 × 100 = 29.3, cast down to 29.
				nonHeapUsagePercentMetric.report((long) (1.0 * nonHeapMemoryUsage.getUsed() / nonHeapMax * 100));
			}

		} catch (IllegalArgumentException e) {
			// Because the counter is compared before it is incremented, a threshold of 3 disables
			// the pass on the fifth IllegalArgumentException; earlier ones are silently dropped.
			if (nonHeapErrorCount++ > JmxConfig.ERROR_THRESHOLD) {
				logger.info(strings[0] + e);
				nonHeapDisabled = true;
			}
		} catch (Throwable t) {
			logger.warn(strings[0], t);
			nonHeapDisabled = true;
		}

	}

	private void collectHeapMetrics() {
		// collect heap memory metrics
		if (heapDisabled) {
			return;
		}
		try {
			// get the snapshot of the Heap Memory utilization
			MemoryUsage heapMemoryUsage = memoryBean.getHeapMemoryUsage();

			heapUsedMetric.report(heapMemoryUsage.getUsed() / MEGABYTE);

			heapCommittedMetric.report(heapMemoryUsage.getCommitted() / MEGABYTE);

			long heapMax = heapMemoryUsage.getMax();
			if (heapMax != -1) {
				heapMaxMetric.report(heapMax / MEGABYTE);
				heapUsagePercentMetric.report((long) (1.0 * heapMemoryUsage.getUsed() / heapMax * 100));
			}

		} catch (IllegalArgumentException e) {
			// Same counting as the non-heap pass: with a threshold of 3 the fifth
			// IllegalArgumentException disables heap collection.
			if (heapErrorCount++ > JmxConfig.ERROR_THRESHOLD) {
				logger.info(strings[46] + e);
				heapDisabled = true;
			}
		} catch (Throwable t) {
			logger.warn(strings[46], t);
			heapDisabled = true;
		}

	}

	private void collectGcMetrics() {
		// collect GC data
		if (gcDisabled) {
			return;
		}

		try {
			// Count and time values are cumulative since JVM start; the total is the young time
			// plus the old time, each counted only when its bean exists.
			long gcTime = 0;

			if (youngGcBean != null) {
				youngGcCountMetric.report(youngGcBean.getCollectionCount());
				youngGcTimeMetric.report(youngGcBean.getCollectionTime());

				gcTime = youngGcBean.getCollectionTime();
			}

			if (oldGcBean != null) {
				oldGcCountMetric.report(oldGcBean.getCollectionCount());
				oldGcTimeMetric.report(oldGcBean.getCollectionTime());
				gcTime += oldGcBean.getCollectionTime();
			}

			if (oldGcBean != null || youngGcBean != null) {
				gcTimeMetric.report(gcTime);
			}

		} catch (Throwable t) {
			logger.warn(strings[36], t);
			gcDisabled = true;
		}
	}

    /**
     * A new node is built for every pool on every call and its gauges are fetched from the factory
     * by node and name, so pools need no gauges created up front.
     */
    private void collectPoolMetrics() {
        if (poolsDisabled) {
            return;
        }

        Iterator iter = memoryPoolBeans.iterator();
        while (iter.hasNext()) {
            MemoryPoolMXBean memoryPoolBean = (MemoryPoolMXBean) iter.next();
            try {
                MemoryUsage memoryUsage = memoryPoolBean.getUsage();
                MetricNode poolNode = metricsRoot.copy();
                poolNode.addKeyValue(strings[35], memoryPoolBean.getName());
                metricFactory.getObservationMetric(poolNode, strings[27], agentContext).report(memoryUsage.getUsed() / MEGABYTE);
                metricFactory.getObservationMetric(poolNode, strings[28], agentContext).report(memoryUsage.getCommitted() / MEGABYTE);
                long poolMax = memoryUsage.getMax();
                if (poolMax != -1) {
                    metricFactory.getObservationMetric(poolNode, strings[25], agentContext).report(poolMax / MEGABYTE);
                }
            } catch (java.lang.IllegalArgumentException e) {

                // Error counters are kept per pool bean and created on the first
                // IllegalArgumentException for that pool.
                BoxedInt errorCountInt = poolErrorCounters.get(memoryPoolBean);
                if (errorCountInt == null) {
                    errorCountInt = new BoxedInt(0);
                    poolErrorCounters.put(memoryPoolBean, errorCountInt);
                }
                // incrementAndGet checks the new value, so a threshold of 3 drops the pool on its
                // fourth IllegalArgumentException; any other throwable drops it at once.
                if (errorCountInt.incrementAndGet() > JmxConfig.ERROR_THRESHOLD) {
                    logger.info(strings[33] + memoryPoolBean.getName() + strings[34] + e);
                    iter.remove();
                }
            } catch (Throwable t) {
                logger.warn(strings[33] + memoryPoolBean.getName() + strings[34], t);
                iter.remove();
            }
        }
    }


	/**
	 * Returns the first collector, in management-factory order, whose name equals any entry in
	 * youngGcCollectorNames; despite the loop variable's name the match is exact, not by prefix.
	 */
	private GarbageCollectorMXBean findYoungGcBean() {
		try {
			StringBuilder beanNames = new StringBuilder();
			for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
				// All collector names are gathered so the warning can list them when none matches.
				beanNames.append(bean.getName()).append(strings[14]);

				for (String youngCollectorPrefix : youngGcCollectorNames) {
					if (bean.getName().equals(youngCollectorPrefix)) {
						logger.info(strings[48] + bean.getName());
						return bean;
					}
				}
			}

			logger.warn(strings[12] +
					beanNames.toString() + strings[15] +
					strings[47] +
					strings[13]
			);
			return null;

		} catch (Throwable t) {
			logger.warn(strings[49], t);
		}
		return null;
	}

	/**
	 * Same search as findYoungGcBean, using oldGcCollectorNames and its own log texts; a throwable
	 * is logged and null returned.
	 */
	private GarbageCollectorMXBean findOldGcBean() {
		try {
			StringBuilder beanNames = new StringBuilder();
			for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
				beanNames.append(bean.getName()).append(strings[14]);

				for (String oldCollectorPrefix : oldGcCollectorNames) {
					if (bean.getName().equals(oldCollectorPrefix)) {
						logger.info(strings[18] + bean.getName());
						return bean;
					}
				}
			}

			logger.warn(strings[12] +
					beanNames.toString() + strings[15] +
					strings[16] +
					strings[13]
			);
			return null;

		} catch (Throwable t) {
			logger.warn(strings[17], t);
		}
		return null;
	}

    /**@return true if this jvm is incompatible*/
    private boolean isIncompatibleJvm() {
        // The JVM counts as incompatible only if its name contains requiredJvmFlagPrefix, its
        // version starts with minimumJavaVersionPrefix and collates below defaultName, and an
        // input argument contains retransformJvmFlag.
        boolean result = false;
        try {
            String jVersion = System.getProperty(strings[6]);
            String jName = System.getProperty(strings[8]);
            if (jName.contains(requiredJvmFlagPrefix) &&
                    jVersion.startsWith(minimumJavaVersionPrefix)) {
                // Collator compares text in the default locale's order, not numerically, so
                // version strings are ranked as words.
                if (Collator.getInstance().compare(jVersion, defaultName) < 0) {
                    List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
                    if (args != null) {
                        for (String jvmFlag : args) {
                            if (jvmFlag.contains(retransformJvmFlag)) {
                                result = true;
                                logger.warn(strings[7] + jVersion + strings[5] + jName +
                                        strings[10] +
                                        strings[9] + strings[1] + defaultName + strings[2]);
                                sendAgentEvent(strings[4]);
                                // Only the first matching argument triggers the warning and event.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // A missing system property returns null and its contains call throws, landing here
            // with result still false.
            logger.error(strings[3], t);
        }
        return result;
    }

    /**
     * Lookup table of config keys, property names, metric names and log texts, filled in the
     * static initializer and read by index throughout.
     */
    private static final String[] strings;
    /**
     * Returns the string's characters; a single-character string has its one character XORed with
     * 0x7F, and longer strings are left as they are.
     */
    private static final char[] toXorChars(String s) {char[] ca = s.toCharArray();
                                                      if (ca.length == 1) ca[0] = (char) ((int) ca[0] ^ 0x07F);
                                                      return ca;}
    /**
     * XORs each character with a key chosen by its index modulo 5, so index 7 uses the key for
     * remainder 2, which is 74, then interns the resulting string.
     */
    private static final String fromXorChars(char[] ca) {
        for (int i = 0, n = ca.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 127;
                    break;
            }
            ca[i] = (char) ((int) ca[i] ^ key);
        }
        return new String(ca).intern();};

    static {
        // defaultName serves both as the fallback instance name and as the version bound in
        // isIncompatibleJvm.
        retransformJvmFlag = fromXorChars(toXorChars(""));
        minimumJavaVersionPrefix = fromXorChars(toXorChars(""));
        requiredJvmFlagPrefix = fromXorChars(toXorChars(""));
        defaultName = fromXorChars(toXorChars(""));
        unusedName = fromXorChars(toXorChars(""));
        // The array has 51 slots and every index from 0 to 50 is filled below.
        strings = new String[51];
strings[0] = fromXorChars(toXorChars(""));
strings[1] = fromXorChars(toXorChars(""));
strings[2] = fromXorChars(toXorChars(""));
strings[3] = fromXorChars(toXorChars(""));
strings[4] = fromXorChars(toXorChars(""));
strings[5] = fromXorChars(toXorChars(""));
strings[6] = fromXorChars(toXorChars(""));
strings[7] = fromXorChars(toXorChars(""));
strings[8] = fromXorChars(toXorChars(""));
strings[9] = fromXorChars(toXorChars(""));
strings[10] = fromXorChars(toXorChars(""));
strings[11] = fromXorChars(toXorChars(""));
strings[12] = fromXorChars(toXorChars(""));
strings[13] = fromXorChars(toXorChars(""));
strings[14] = fromXorChars(toXorChars(""));
strings[15] = fromXorChars(toXorChars(""));
strings[16] = fromXorChars(toXorChars(""));
strings[17] = fromXorChars(toXorChars(""));
strings[18] = fromXorChars(toXorChars(""));
strings[19] = fromXorChars(toXorChars(""));
strings[20] = fromXorChars(toXorChars(""));
strings[21] = fromXorChars(toXorChars(""));
strings[22] = fromXorChars(toXorChars(""));
strings[23] = fromXorChars(toXorChars(""));
strings[24] = fromXorChars(toXorChars(""));
strings[25] = fromXorChars(toXorChars(""));
strings[26] = fromXorChars(toXorChars(""));
strings[27] = fromXorChars(toXorChars(""));
strings[28] = fromXorChars(toXorChars(""));
strings[29] = fromXorChars(toXorChars(""));
strings[30] = fromXorChars(toXorChars(""));
strings[31] = fromXorChars(toXorChars(""));
strings[32] = fromXorChars(toXorChars(""));
strings[33] = fromXorChars(toXorChars(""));
strings[34] = fromXorChars(toXorChars(""));
strings[35] = fromXorChars(toXorChars(""));
strings[36] = fromXorChars(toXorChars(""));
strings[37] = fromXorChars(toXorChars(""));
strings[38] = fromXorChars(toXorChars(""));
strings[39] = fromXorChars(toXorChars(""));
strings[40] = fromXorChars(toXorChars(""));
strings[41] = fromXorChars(toXorChars(""));
strings[42] = fromXorChars(toXorChars(""));
strings[43] = fromXorChars(toXorChars(""));
strings[44] = fromXorChars(toXorChars(""));
strings[45] = fromXorChars(toXorChars(""));
strings[46] = fromXorChars(toXorChars(""));
strings[47] = fromXorChars(toXorChars(""));
strings[48] = fromXorChars(toXorChars(""));
strings[49] = fromXorChars(toXorChars(""));
strings[50] = fromXorChars(toXorChars(""));
final String logName;

        logName = fromXorChars(toXorChars(""));

        // The logger is created after the table because its name comes from the same decoding.
        logger = Logger.getLogger(logName);
        // Built-in collector names seed both sets before any instance exists; configuration can
        // add more later.
        youngGcCollectorNames = new HashSet<String>();
        oldGcCollectorNames = new HashSet<String>();
        youngGcCollectorNames.add(fromXorChars(toXorChars("")));
        oldGcCollectorNames.add(fromXorChars(toXorChars("")));
        youngGcCollectorNames.add(fromXorChars(toXorChars("")));
        youngGcCollectorNames.add(fromXorChars(toXorChars("")));
        youngGcCollectorNames.add(fromXorChars(toXorChars("")));
        oldGcCollectorNames.add(fromXorChars(toXorChars("")));
        oldGcCollectorNames.add(fromXorChars(toXorChars("")));
        oldGcCollectorNames.add(fromXorChars(toXorChars("")));
        youngGcCollectorNames.add(fromXorChars(toXorChars("")));
        youngGcCollectorNames.add(fromXorChars(toXorChars("")));
        oldGcCollectorNames.add(fromXorChars(toXorChars("")));
        oldGcCollectorNames.add(fromXorChars(toXorChars("")));
        oldGcCollectorNames.add(fromXorChars(toXorChars("")));
    }

	/**
	 * Sends an ERROR-severity AGENT_EVENT stamped with the current clock time through eventSink.
	 */
	private void sendAgentEvent(String eventText) {
		AgentEventData eventData = new AgentEventData(
				com.fenvetra.ee.util.Clock.currentTime(),
				NotificationSeverity.ERROR,
				EventType.AGENT_EVENT,
				null,
				eventText);

		AgentEventSender sender = new AgentEventSender(eventData, eventSink, AgentConfiguration.getConfigSource());
		sender.send();
	}

	/**
	 * Returns -1 when there is no tracker; otherwise the tracker's count for the young bean given
	 * to it in initMetrics.
	 */
	public long getYoungGcValue() {
		long value = -1;
		if (gcTracker != null) {
			value = gcTracker.getYoungGcCount();
		}

		return value;
	}

	public long getOldGcValue() {
		long value = -1;
		if (gcTracker != null) {
			value = gcTracker.getOldGcCount();
		}

		return value;
	}

	/**
	 * Returns null when memoryBean was never set, which happens after the incompatible-JVM early
	 * return.
	 */
	public MemoryUsage getHeapUsage() {
		if (null != memoryBean) {
			return memoryBean.getHeapMemoryUsage();
		} else {
			return null;
		}
	}

	// Defaults to true when no pool registry exists
	public boolean isPermGenAvailableForRetransform() {
		PoolRegistry registry = PoolRegistry.getInstance();
		return (registry != null) ? registry.isPermGenAvailable() : true;
	}


	/**
	 * Trimmed config value or defaultName, set once in the constructor.
	 */
	private String instanceName;

    /**
     * Passed to every gauge the factory creates, including the per-pool gauges made during each
     * collection.
     */
    private final AgentContext agentContext;
    private MetricGauge heapUsedMetric;

    private MetricGauge heapCommittedMetric;

    private MetricGauge heapMaxMetric;

    private MetricGauge nonHeapUsedMetric;

    private MetricGauge nonHeapCommittedMetric;

    private MetricGauge nonHeapMaxMetric;

    private MetricGauge gcTimeMetric;

    private MetricGauge youngGcCountMetric;

    private MetricGauge youngGcTimeMetric;

    private MetricGauge oldGcCountMetric;

    private MetricGauge oldGcTimeMetric;

    /**
     * Looked up at most once each, in initMetrics; null while no collector name has matched.
     */
    private GarbageCollectorMXBean youngGcBean;
    private GarbageCollectorMXBean oldGcBean;

    /**
     * Copy of the parent node plus one segment; base for the GC gauges and every per-pool node.
     */
    private MetricNode metricsRoot;

    private static final String defaultName;
    private static final String requiredJvmFlagPrefix;
    private static final String minimumJavaVersionPrefix;
    private static final String unusedName;
    private static final String retransformJvmFlag;
    
    private MetricGauge heapUsagePercentMetric;
    private MetricGauge nonHeapUsagePercentMetric;
    
    /**
     * Keyed by pool bean; entries remain after their pool is removed from memoryPoolBeans.
     */
    private final Map<MemoryPoolMXBean, BoxedInt> poolErrorCounters = new HashMap<MemoryPoolMXBean,BoxedInt>();
}
