/*
 * Watches heap usage in two phases and reacts when it nears configured limits. A slow repeating
 * check compares used heap with max heap. When the error or warning threshold is crossed, it
 * snapshots the young and old GC values and starts a fast repeating task, and checkSample then
 * waits for either GC value to grow before re-checking usage. A confirmed error sends an error
 * event, suspends monitoring and schedules a cooldown, while a confirmed warning sends a threshold
 * event, stops transaction recording and turns warnings off. Thresholds, periods and switches come
 * from service config, and Boolean notifications from the transaction monitor turn the warning
 * check on or off.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.MetricsSource;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigSource;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.MemoryUsage;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class MemoryMonitor implements CleanupHook, ServicePropertyListener, Observer {
    /**
     * Both periods are in milliseconds, so the fast default of 5 means one sample every 5 ms.
     */
    private static final long DEFAULT_SLOW_PERIOD_MS = 30000L;
    private static final long DEFAULT_FAST_PERIOD_MS = 5L;
    private static final boolean DEFAULT_MONITOR_ENABLED = true;
    private static final boolean DEFAULT_ALARM_ENABLED = true;
    /**
     * Fractions of max heap; config supplies them as whole percentages.
     */
    private static final float DEFAULT_ERROR_THRESHOLD = 0.95F;
    private static final float DEFAULT_WARN_THRESHOLD = 0.9F;
    private static final float DEFAULT_RECOVERY_THRESHOLD = 0.8F;
    /**
     * Fast samples allowed without GC progress; with the defaults, 500 samples at 5 ms is roughly
     * 2.5 seconds of sampling.
     */
    private static final int DEFAULT_MAX_CHECKS = 500;
    /**
     * Bits returned by evaluateMemory; both can be set at once, giving 3.
     */
    static final byte FLAG_WARN = 1;
    static final byte FLAG_ERROR = 2;
    private static final String[] configKeys;
    private static final Logger logger;
    private final MetricsSource memoryProbe;
    private final AgentContext agentContext;
    private long slowPeriodMs = DEFAULT_SLOW_PERIOD_MS;
    private long fastPeriodMs = DEFAULT_FAST_PERIOD_MS;
    /**
     * errorEnabled starts on and warnEnabled starts off, so only the error threshold is checked
     * until the transaction monitor reports enabled.
     */
    private volatile boolean errorEnabled = true;
    /**
     * Set after an error event; while true, scheduleSlowCheck refuses to schedule, and it changes
     * again only through setSuspended.
     */
    private volatile boolean suspended;
    private boolean errorEventsEnabled = true;
    private volatile float errorThreshold = DEFAULT_ERROR_THRESHOLD;
    private volatile float warnThreshold = DEFAULT_WARN_THRESHOLD;
    private volatile float recoveryThreshold = DEFAULT_RECOVERY_THRESHOLD;
    private int checkLimit = DEFAULT_MAX_CHECKS;
    private Scheduler scheduler;
    /**
     * slowScheduled and sampling keep at most one phase active: scheduleSlowCheck refuses while
     * sampling, and run cancels the slow task when sampling starts.
     */
    private boolean slowScheduled;
    ScheduledTask sampleTask;
    private volatile int checkCount;
    /**
     * GC values captured when a threshold was first crossed, as [young, old]; checkSample compares
     * each new sample against it.
     */
    long[] lastSample;
    private volatile boolean warnEnabled;
    private ScheduledTask slowTask;
    boolean sampling;
    private volatile boolean lifecycleRegistered;
    private Restarter restarter;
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
        // The eight keys read at start and registered for change notifications;
        // servicePropertyChanged handles every one of them.
        configKeys = new String[] { STRINGS[19], STRINGS[21], STRINGS[17], STRINGS[16], STRINGS[15], STRINGS[14], STRINGS[20], STRINGS[18] };
        logger = Logger.getLogger(fromChars(toCharArrayXor("")));
    }

    public MemoryMonitor(AgentContext context, MetricsSource memoryProbe) {
        this.agentContext = context;
        this.memoryProbe = memoryProbe;
    }

    public void start() {
        // Runs before loadConfig, so the first slow task keeps the period in effect now; a
        // configured period applies only to later schedules.
        setErrorEnabled(this.errorEnabled);
        loadConfig();
        // Listens for later changes to the same keys, under the same service name that loadConfig
        // reads.
        this.agentContext.getKernel().getConfigManager()
                .registerConfigPropertyChangeListener(STRINGS[9], configKeys, this);
        TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();
        monitor.addChangeObserver(this);
        // The transaction monitor may already be enabled before this observer was added, so its
        // state is applied directly as if a notification had arrived.
        if (monitor.isEnabled()) {
            update(null, Boolean.valueOf(true));
        }
    }

    private void loadConfig() {
        AgentConfigData serviceConfig = JavaAgent.getInstance().getKernel().getConfigManager()
                .getServiceConfig(STRINGS[9]);
        if (serviceConfig != null) {
            AgentConfigData configData = serviceConfig;
            if (configData != null) {
                Map<String, String> props = configData.getProperties();
                if (props != null) {
                    // Stored values go through servicePropertyChanged, so startup and later
                    // changes share one set of parsing and range rules; keys with no value keep
                    // their defaults.
                    for (String key : configKeys) {
                        String value = props.get(key);
                        if (value != null) {
                            servicePropertyChanged(STRINGS[9], key, value);
                        }
                    }
                }
            }
        }
    }

    public synchronized void servicePropertyChanged(String serviceName, String key, String value) {
        if (serviceName.equals(STRINGS[9])) {
            if (key.equals(STRINGS[15])) {
                boolean enabled = StringUtils.parseBoolean(value, this.errorEnabled);
                // setErrorEnabled is called only when the parsed value differs from the current
                // one.
                if (this.errorEnabled != enabled) {
                    setErrorEnabled(enabled);
                }
                return;
            }
            if (key.equals(STRINGS[19])) {
                this.errorEventsEnabled = StringUtils.parseBoolean(value, this.errorEventsEnabled);
                return;
            }
            if (key.equals(STRINGS[21])) {
                // The new period is only stored; a task that is already scheduled keeps its old
                // period until it is scheduled again.
                this.slowPeriodMs = StringUtils.parseLong(value, this.slowPeriodMs);
                return;
            }
            if (key.equals(STRINGS[17])) {
                this.fastPeriodMs = StringUtils.parseLong(value, this.fastPeriodMs);
                return;
            }
            if (key.equals(STRINGS[16])) {
                // Percentages are divided by 100, e.g. 85 becomes 0.85. Negative values are
                // ignored and the old value is kept, and no upper bound is applied.
                int i = StringUtils.parseInt(value);
                if (i >= 0) {
                    this.errorThreshold = (i / 100.0F);
                }
                return;
            }
            if (key.equals(STRINGS[14])) {
                int i = StringUtils.parseInt(value);
                if (i >= 0) {
                    this.warnThreshold = (i / 100.0F);
                }
                return;
            }
            if (key.equals(STRINGS[20])) {
                int i = StringUtils.parseInt(value);
                if (i >= 0) {
                    // checkLimit counts fast samples, not time; a limit of 0 ends sampling at the
                    // first sample that shows no GC progress.
                    this.checkLimit = i;
                }
                return;
            }
            if (key.equals(STRINGS[18])) {
                int i = StringUtils.parseInt(value);
                if (i >= 0) {
                    this.recoveryThreshold = (i / 100.0F);
                }
            }
        }
    }

    synchronized void setErrorEnabled(boolean enabled) {
        this.errorEnabled = enabled;
        // The slow check runs while either check is on and is cancelled only when both are off.
        if ((enabled) || (this.warnEnabled)) {
            scheduleSlowCheck(false);
        } else {
            cancelSlowCheck(false);
        }
    }

    synchronized void scheduleSlowCheck(boolean quiet) {
        // Does nothing if a slow task already exists, sampling is running or monitoring is
        // suspended, which keeps at most one slow task. The quiet flag only chooses info or debug
        // logging.
        if ((!this.slowScheduled) && (!this.sampling) && (!this.suspended)) {
            if (this.scheduler == null) {
                getScheduler();
            }
            this.slowTask = this.scheduler.schedule(this, this.slowPeriodMs, this.slowPeriodMs, AgentTimeUnit.MILLISECONDS);
            this.slowScheduled = true;
            if (!quiet) {
                logger.info(STRINGS[7]);
            } else if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[8]);
            }
        }
    }

    private synchronized void cancelSlowCheck(boolean quiet) {
        if (this.slowScheduled) {
            if (this.slowTask != null) {
                this.slowTask.cancel(false);
                this.slowTask = null;
            }
            this.slowScheduled = false;
            if (!quiet) {
                logger.info(STRINGS[24]);
            } else if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[23]);
            }
        }
    }

    private synchronized Scheduler getScheduler() {
        if (this.scheduler == null) {
            // Lazily taken from AgentConfiguration, which serves here as the Scheduler.
            this.scheduler = AgentConfiguration.getInstance();
        }
        return this.scheduler;
    }

    private byte evaluateMemory() {
        byte flags = 0;
        MemoryUsage usage = this.memoryProbe.getHeapUsage();
        // A null usage yields 0, meaning no threshold was crossed.
        if (usage != null) {
            if (logger.isTraceEnabled()) {
                String traceMessage = STRINGS[3]
                        + Long.toString(usage.getUsed())
                        + STRINGS[5]
                        + Long.toString(usage.getMax());
                logger.trace(traceMessage);
            }
            // Example: with max 1,000,000,000 bytes and errorThreshold 0.95 the limit is about
            // 950,000,000. A used value of 960,000,000 sets FLAG_ERROR, and with warnings on at
            // 0.9 it sets FLAG_WARN as well, giving 3.
            long max = usage.getMax();
            long used = usage.getUsed();
            if ((this.errorEnabled) && (used >= (long) (max * this.errorThreshold))) {
                if (logger.isDebugEnabled()) {
                    logger.debug(STRINGS[6]);
                }
                flags = FLAG_ERROR;
            }
            if ((this.warnEnabled) && (used >= (long) (max * this.warnThreshold))) {
                if (logger.isDebugEnabled()) {
                    logger.debug(STRINGS[4]);
                }
                flags = (byte) (flags | FLAG_WARN);
            }
        }
        return flags;
    }

    private long[] sampleUsage() {
        // Index 0 is the young value and index 1 the old value, matching the comparisons in
        // checkSample.
        return new long[] { this.memoryProbe.getYoungGcValue(), this.memoryProbe.getOldGcValue() };
    }

    public synchronized void run() {
        if ((this.errorEnabled) || (this.warnEnabled)) {
            byte flags = evaluateMemory();
            if (flags != 0) {
                // The baseline and the counter are reset before the fast task is scheduled, so the
                // task's first sample compares against fresh values.
                this.lastSample = sampleUsage();
                if (logger.isDebugEnabled()) {
                    logger.debug(STRINGS[12]);
                }
                if (this.scheduler == null) {
                    getScheduler();
                }
                this.checkCount = 0;
                this.sampleTask = this.scheduler.schedule(new OperationCall(this), this.fastPeriodMs, this.fastPeriodMs, AgentTimeUnit.MILLISECONDS);
                this.sampling = true;
                // sampling is already true here, so scheduleSlowCheck stays blocked until
                // cancelSampling clears it.
                cancelSlowCheck(true);
            }
        }
    }

    synchronized void checkSample() {
        this.checkCount += 1;
        long[] sample = sampleUsage();
        // Usage is re-checked only after the young or old GC value has grown since the snapshot;
        // until then each call just counts toward checkLimit.
        if ((sample[0] > this.lastSample[0]) || (sample[1] > this.lastSample[1])) {
            byte flags = evaluateMemory();
            // With error events on, an error event is sent, a 60-second cooldown task is scheduled
            // and monitoring is suspended. With them off, only a warning event is sent and
            // monitoring continues.
            if ((flags & FLAG_ERROR) > 0) {
                if (this.errorEventsEnabled) {
                    logger.error(STRINGS[1]);
                    AgentEventData eventData = new AgentEventData(Clock.now(), NotificationSeverity.ERROR, EventType.AGENT_EVENT, null, STRINGS[2]);
                    sendEvent(eventData);
                    if (this.scheduler == null) {
                        getScheduler();
                    }
                    this.scheduler.schedule(new RestartCooldown(this), 60L, AgentTimeUnit.SECONDS);
                    this.suspended = true;
                } else {
                    sendWarning();
                }
            }
            // A warning confirmed while not suspended sends the threshold event, stops transaction
            // recording and turns the warning check off until update receives true again.
            if (((flags & FLAG_WARN) > 0) && (!this.suspended)) {
                clearWarning();
                this.warnEnabled = false;
            }
            cancelSampling();
            // Return to slow checking only if some check is still on and no error has suspended
            // the monitor.
            if (((this.errorEnabled) || (this.warnEnabled)) && (!this.suspended)) {
                scheduleSlowCheck(true);
            }
        } else if (this.checkCount >= this.checkLimit) {
            String logMessage = STRINGS[0];
            logger.info(logMessage);
            cancelSampling();
            if (((this.errorEnabled) || (this.warnEnabled))) {
                scheduleSlowCheck(true);
            }
        }
    }

    private void cancelSampling() {
        if (this.sampleTask != null) {
            this.sampleTask.cancel(false);
        }
        this.sampleTask = null;
        this.sampling = false;
    }

    synchronized void enable() {
        // The lifecycle listener is added at most once per monitor, but every call resets the
        // lifecycle manager and starts a new Restarter. The interceptor is disabled even when no
        // kernel or lifecycle manager is available.
        IAgentKernel kernel = JavaAgent.getInstance().getKernel();
        if (kernel != null) {
            LifeCycleManager lm = kernel.getLifeCycleManager();
            if (lm != null) {
                if (!this.lifecycleRegistered) {
                    lm.addListener(new LifecycleListener(this));
                    this.lifecycleRegistered = true;
                }
                lm.reset();
                this.restarter = new Restarter(this, lm, this.memoryProbe);
                this.restarter.start();
            }
        }
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(true);
    }

    private void sendWarning() {
        String errorMsg = STRINGS[10];
        logger.warn(errorMsg);
        AgentEventData eventData = new AgentEventData(Clock.now(), NotificationSeverity.WARN, EventType.AGENT_EVENT, null, STRINGS[11]);
        sendEvent(eventData);
    }

    void sendEvent(AgentEventData eventData) {
        ConfigSource cs = AgentConfiguration.getInstance();
        // The context is cast to AgentBinding, so a context of another type throws
        // ClassCastException here; a new sender is built for each event.
        AgentEventSender sender = new AgentEventSender(eventData, (AgentBinding) this.agentContext, cs);
        sender.send();
        if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[25]);
        }
    }

    public synchronized void update(Observable o, Object arg) {
        if ((arg instanceof Boolean)) {
            // Arguments that are not Boolean are ignored. Reapplying setErrorEnabled starts the
            // slow check when warnings turn on, and cancels it if both checks end up off.
            this.warnEnabled = ((Boolean) arg);
            String messageTemplate = STRINGS[13];
            logger.info(String.format(messageTemplate, new Object[] { Boolean.toString(this.warnEnabled) }));
            setErrorEnabled(this.errorEnabled);
        }
    }

    private void clearWarning() {
        sendThresholdWarning();
        TransactionMonitorAgentService.disableRecording();
    }

    private void sendThresholdWarning() {
        String messageTemplate = STRINGS[22];
        // The threshold is shown as a whole percentage, truncated toward zero.
        AgentEventData eventData = new AgentEventData(Clock.now(), NotificationSeverity.WARN, EventType.AGENT_EVENT, null,
                String.format(messageTemplate, new Object[] { Integer.valueOf((int) (this.warnThreshold * 100.0F)) }));
        sendEvent(eventData);
    }

    public float getRecoveryThreshold() {
        return this.recoveryThreshold;
    }

    synchronized void onRestartFinished(Restarter restarter) {
        // The reference is cleared only if it is still the current restarter, so an older one
        // finishing cannot clear a newer one started by enable.
        if (this.restarter == restarter) {
            this.restarter = null;
        }
    }

    /**
     * These static accessors expose private state to other classes in the package without taking
     * the monitor's lock; the setters return the value they assign.
     */
    static boolean isSuspended(MemoryMonitor monitor) {
        return monitor.suspended;
    }

    static boolean setSuspended(MemoryMonitor monitor, boolean value) {
        return monitor.suspended = value;
    }

    static boolean isErrorEnabled(MemoryMonitor monitor) {
        return monitor.errorEnabled;
    }

    static Restarter getRestarter(MemoryMonitor monitor) {
        return monitor.restarter;
    }

    static Restarter setRestarter(MemoryMonitor monitor, Restarter value) {
        return monitor.restarter = value;
    }

    // Second stage of the string table decoding: XOR with a repeating five-value key.
    private static String fromChars(char[] rawBytes) {
        // Overwrites the passed array in place and interns the result; the five keys differ from
        // those used in JvmMetricsCollector.
        char[] xorBytes = rawBytes;
        int i = 0;
        int len = xorBytes.length;
        for (; len > i; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 122;
                break;
            case 1:
                key = 4;
                break;
            case 2:
                key = 33;
                break;
            case 3:
                key = 83;
                break;
            default:
                key = 82;
                break;
            }
            xorBytes[i] = ((char) (xorBytes[i] ^ key));
        }
        return new String(xorBytes).intern();
    }

    private static char[] toCharArrayXor(String in) {
        // Only single-character inputs get the extra XOR with 0x52 before fromChars. The array is
        // a fresh copy, so the literal itself is never altered.
        char[] rawBytes = in.toCharArray();
        if (rawBytes.length == 1) {
            rawBytes[0] = ((char) (rawBytes[0] ^ 0x52));
        }
        return rawBytes;
    }
}
