/*
 * Samples the JVM's thread count, class-loading counts and process CPU time from the platform
 * MXBeans and records them into gauges, while a JmxMemoryGcCollector built in the constructor
 * handles the memory and GC side and receives configuration updates. The constructor builds the
 * metric nodes and gauges, then acquires the beans and picks a CPU sampler. collect() runs the
 * sub-collectors in turn, but only once the kernel's config channel reports initialized. Each
 * local sub-collector turns itself off after its first failure, so a broken bean is logged once
 * rather than on every cycle.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.protocol.MetricNode;
import com.fenvetra.protocol.MetricsCollector;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.MetricsSource;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.Map;

public class JvmMetricsCollector implements JvmCollector, MetricsCollector, ConfigurableCollector {
    public static final Logger LOG;
    private final JmxMemoryGcCollector configHandler;
    private final com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricGauge threadCountGauge;
    private final com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricGauge totalClassCountGauge;
    private final com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricGauge loadedClassCountGauge;
    /**
     * Cumulative CPU time in milliseconds, registered by name as a forever-increasing metric
     * rather than under a node.
     */
    private final com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricGauge cpuTimeGauge;
    private final MetricFactory gaugeFactory;
    private final com.fenvetra.ee.agent.appagent.kernel.AgentContext kernelFacade;
    private ClassLoadingMXBean classLoadingBean = null;
    private ThreadMXBean threadBean = null;
    private OperatingSystemMXBean osBean = null;
    /**
     * Resolved by reflection in initMxBeans and left null if the lookup fails, in which case
     * cpuTimeUnsupported is set and collectCpuTime never touches it.
     */
    private Method cpuTimeMethod = null;
    private final JvmMonitor metricsSink;
    private final AgentContext agentContext;
    /**
     * Failure flags: each is set by its collector on the first error, and nothing in this class
     * clears it again.
     */
    private boolean cpuTimeUnsupported;
    private boolean threadCountFailed;
    private boolean classCountFailed;
    private CpuSampler cpuSampler;
    private RuntimeMXBean runtimeBean;
    /**
     * Filled from the OS bean before the CPU sampler is created, because UsageReporter takes it as
     * a constructor argument.
     */
    private int processorCount = 0;
    private static final String[] STRINGS = {fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor("")),
            fromChars(toCharArrayXor(""))};

    static {
        LOG = Logger.getLogger(fromChars(toCharArrayXor("")));
    }

    public int getLoadedClassCount() {
        // Returns 0 while the bean is unset; the constructor assigns it through initMxBeans.
        return this.classLoadingBean != null ? this.classLoadingBean.getLoadedClassCount() : 0;
    }

    public JvmMetricsCollector(com.fenvetra.ee.agent.appagent.kernel.AgentContext facade, Map<String, String> configData, JvmMonitor sink, AgentBinding agentCtx, boolean isEnabled) {
        this.kernelFacade = facade;
        this.metricsSink = sink;
        this.agentContext = agentCtx;

        // One parent node holds two children. The first named child carries the thread-count
        // gauge, and the second carries both class-count gauges.
        MetricNode node = new MetricNode(STRINGS[2]);
        MetricNode child = node.createChild();
        this.gaugeFactory = new MetricFactory();
        // The memory/GC collector shares the parent node and the gauge factory, so its metrics sit
        // alongside the ones built here.
        this.configHandler = new JmxMemoryGcCollector(facade, node, configData, sink, agentCtx, isEnabled, this.gaugeFactory);

        child.setName(STRINGS[6]);
        this.threadCountGauge = this.gaugeFactory.getObservationMetric(child, STRINGS[1], facade);

        child = node.createChild();
        child.setName(STRINGS[4]);
        this.totalClassCountGauge = this.gaugeFactory.getObservationMetric(child, STRINGS[0], facade);
        this.loadedClassCountGauge = this.gaugeFactory.getObservationMetric(child, STRINGS[3], facade);

        this.cpuTimeGauge = this.gaugeFactory.getForeverIncreasingMetricByName(STRINGS[5], facade);

        // Runs last, after every gauge exists; collect() relies on the beans and the sampler
        // assigned here.
        initMxBeans();
    }

    private CpuSampler createCpuSampler() {
        // The MX-based sampler is used only when CPU time is both supported and scaled; every
        // other combination gets the usage reporter.
        if ((JavaAgent.isCpuTimeSupported()) && (JavaAgent.isScaledCpuTime())) {
            return new MxCpuSampler();
        }
        return new UsageReporter(this.kernelFacade, this.gaugeFactory, this.processorCount);
    }

    public void updateConfig(Map<String, String> serviceConfigPropertiesMap) {
        this.configHandler.updateConfiguration(serviceConfigPropertiesMap);
    }

    private void initMxBeans() {
        this.classLoadingBean = ManagementFactory.getClassLoadingMXBean();
        this.runtimeBean = ManagementFactory.getRuntimeMXBean();
        this.threadBean = ManagementFactory.getThreadMXBean();
        this.osBean = ManagementFactory.getOperatingSystemMXBean();

        // Must precede createCpuSampler below, which passes this count to the usage reporter.
        this.processorCount = this.osBean.getAvailableProcessors();
        String cpuCountMsg = STRINGS[10];
        LOG.info(cpuCountMsg + this.processorCount);
        this.cpuSampler = createCpuSampler();

        try {
            // Looks up a public no-argument method on the concrete OS bean class;
            // setAccessible(true) lets invoke succeed even if that class itself is not public.
            this.cpuTimeMethod = this.osBean.getClass().getMethod(STRINGS[7], ReflectionFlags.EMPTY_CLASS_ARRAY);

            this.cpuTimeMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            String warnMsg = STRINGS[11];
            LOG.info(warnMsg + System.getProperty(STRINGS[8]));
            this.cpuTimeUnsupported = true;
        }

        LOG.debug(STRINGS[9]);
    }

    public void collect() {
        // Until the config channel is initialized the whole cycle is skipped, with no gauge
        // recorded and no failure flag changed.
        if (!this.agentContext.getKernel().getConfigManager().getIConfigChannel().isInitialized()) {
            return;
        }
        // Each of these three local steps catches its own Throwable, so a failure in one does not
        // stop the steps after it.
        collectThreadCount();
        collectClassCounts();
        collectCpuTime();
        this.configHandler.collectMetrics();

        if (LOG.isTraceEnabled()) {
            LOG.trace(STRINGS[12]);
        }
    }

    private void collectCpuTime() {
        if (this.cpuTimeUnsupported) {
            return;
        }
        try {
            // The result is cast to Long; a null return, another type or any invocation error
            // lands in the catch below and disables CPU collection for good.
            long nanos = ((Long) this.cpuTimeMethod.invoke(this.osBean)).longValue();
            // With scaled CPU time the raw value is multiplied by 100, e.g. a raw 25,000,000
            // becomes 2,500,000,000 ns and is recorded as 2,500 ms.
            if (JavaAgent.isScaledCpuTime())
                nanos *= 100L;

            // Integer division truncates, so 1,999,999 ns records as 1 ms.
            long millis = nanos / 1000000L;
            this.cpuTimeGauge.record(millis);
            // The sampler gets nanoseconds together with JVM uptime in milliseconds, while the
            // gauge and the sink's threshold get milliseconds.
            this.cpuSampler.report(this.runtimeBean.getUptime(), nanos);
            this.metricsSink.setThreshold(millis);
        } catch (Throwable e) {
            String warnMsg = STRINGS[13];

            LOG.warn(warnMsg, e);
            this.cpuTimeUnsupported = true;
        }
    }

    private void collectClassCounts() {
        if (this.classCountFailed) {
            return;
        }
        try {
            // Both counts share one try, so if the second call throws, the first is already
            // recorded for this cycle, but neither is recorded in later cycles.
            this.totalClassCountGauge.record(this.classLoadingBean.getTotalLoadedClassCount());
            this.loadedClassCountGauge.record(this.classLoadingBean.getLoadedClassCount());
        } catch (Throwable e) {
            String errMsg = STRINGS[15];
            LOG.error(errMsg, e);
            this.classCountFailed = true;
        }
    }

    private void collectThreadCount() {
        if (this.threadCountFailed) {
            return;
        }
        try {
            this.threadCountGauge.record(this.threadBean.getThreadCount());
        } catch (Throwable e) {
            String errMsg = STRINGS[14];
            LOG.error(errMsg, e);
            this.threadCountFailed = true;
        }
    }

    public void stop() {
    }

    /**
     * Returns the same JmxMemoryGcCollector created in the constructor, typed as a MetricsSource.
     */
    public MetricsSource getConfigHandler() {
        return this.configHandler;
    }

    // Second stage of the string table decoding: XOR with a repeating five-value key.
    private static String fromChars(char[] rawBytes) {
        // Overwrites the passed array in place and interns the result, so equal table entries
        // share one String instance.
        char[] arrayOfChar = rawBytes;
        int i = 0;

        for (int len = arrayOfChar.length; len > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 108;
                    break;
            }
            arrayOfChar[i] = ((char) (arrayOfChar[i] ^ key));
        }

        return new String(arrayOfChar).intern();
    }

    private static char[] toCharArrayXor(String in) {
        // toCharArray gives a fresh copy, so the in-place work in fromChars never alters the
        // literal; only a one-character input gets the extra XOR with 0x6C, and longer ones pass
        // through unchanged.
        char[] rawBytes = in.toCharArray();
        if (rawBytes.length == 1) {
            rawBytes[0] = ((char) (rawBytes[0] ^ 0x6C));
        }
        return rawBytes;
    }
}
