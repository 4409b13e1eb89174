package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServiceLifecycle;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmxPollingScheduler implements ServiceLifecycle {
    private static final Logger logger = Logger.getLogger(decodeString(encodeChars("")));
    public JmxPollingScheduler(final JmxMetricRuleRegistry monitor, final JmxService reporter, final Scheduler scheduler,
            final boolean sendImmediately) {
        this.monitor = monitor;
        this.reporter = reporter;
        this.scheduler = scheduler;
        this.sendImmediately = sendImmediately;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        if (this.initialized) {
            if (enabled) {
                if (this.started) {
                    logger.info(strings[3] + com.fenvetra.ee.agent.appagent.services.jmxservice.JmxConfig.collectionDelaySeconds + strings[1]);
                    schedule(com.fenvetra.ee.agent.appagent.services.jmxservice.JmxConfig.collectionDelaySeconds);
                    if (!AgentFlags.controlFlag) {
                        return;
                    }
                }
                // not started yet: schedule with a fixed ten-minute delay
                final long delay = 10 * 60;
                logger.info(strings[3] + delay + strings[1]);
                schedule(delay);
            }
        }
    }

    @Override
    public void start() {
        this.started = true;
        logger.info(strings[2]);
        if (this.isEnabled()) {
            logger.info(strings[0] + com.fenvetra.ee.agent.appagent.services.jmxservice.JmxConfig.collectionDelaySeconds + strings[1]);
            schedule(com.fenvetra.ee.agent.appagent.services.jmxservice.JmxConfig.collectionDelaySeconds);
        }
    }

    private void schedule(final long delay) {
        if (null != this.pendingTask) {
            this.pendingTask.cancel(true);
        }
        final JmxOperationTask task = new JmxOperationTask(this.monitor, this.reporter);
        this.pendingTask = scheduler.schedule(task, delay, AgentTimeUnit.SECONDS);
    }

    /**
     * Marks the scheduler as initialized and re-applies the current enabled state.
     *
     * @param sendImmediately
     */
    @Override
    public void activate(final boolean sendImmediately) {
        this.sendImmediately = sendImmediately;
        this.initialized = true;
        // re-applies the current enabled state
        setEnabled(this.enabled);
    }

    private final JmxMetricRuleRegistry monitor;
    private final JmxService reporter;
    private final Scheduler scheduler;
    private volatile boolean enabled = false;
    private volatile boolean started = false;
    private volatile ScheduledTask pendingTask;
    private volatile boolean sendImmediately;
    private volatile boolean initialized = false;
    static {
        strings = new String[]{
                decodeString(encodeChars("")),
                decodeString(encodeChars("")),
                decodeString(encodeChars("")),
                decodeString(encodeChars("")),
        };
    }
    private static  char[] encodeChars(String s) {
        char[] datas= s.toCharArray();
        int enc;
        if(datas.length== 1) {
            enc = '\b';
            datas[0]=(char)(datas[0]^enc);
        }
        return  datas;
    }
    private static  String decodeString(char[] datas) {
        char[] key = new char[]{'x', 'x', '\u001e', '\u0005', '\b'};
        for (int i = 0, keyLength = key.length, n = datas.length; i < n; i++) datas[i] ^= key[i % keyLength];
        return new String(datas).intern();
    }
    private static final String strings[];
}
