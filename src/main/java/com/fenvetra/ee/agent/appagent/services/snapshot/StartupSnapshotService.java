/*
 * Decides whether a transaction gets a snapshot because the application is starting. While enabled
 * and within the startup period since the last change, evaluate asks for a snapshot with the
 * startup reason. The first call past that period switches the strategy off. The period runs from
 * construction, or from the latest setEnabled call.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * This {@link SnapshotStrategy} takes snapshots during the application startup period.
 */
public class StartupSnapshotService implements SnapshotStrategy, ServicePropertyListener {

    /**
     * This instance field is set after the static block has filled messages, so the index is
     * valid.
     */
    Logger log = Logger.getLogger(messages[4]);
    private boolean enabled;

    private long lastChange = Clock.now();

    private static final String[] messages;

    public StartupSnapshotService(boolean serverStartup) {
        enabled = HotspotSettings.captureOnStartup || serverStartup;

        log.info(messages[3] + enabled);
    }

    public SnapshotPolicy getPolicy() {
        return SnapshotPolicy.APPLICATION_STARTUP;
    }

    public void updateConfigurations(BTConfigurations btConfig) {
        // no-op
    }

    public SnapshotConfig2 evaluate(TransactionContext4 snapshotContext, long startTime) {
        if (enabled) {
            // Example: with a startup period of 300,000 ms, a call 200,000 ms after the last
            // change returns a snapshot config. A call at 310,000 ms clears enabled and falls
            // through to the default instance.
            if (Clock.now() - lastChange < SnapshotConfig.startupPeriod) {
                return new SnapshotConfig2(true, SnapshotReason.applicationStartup());
            } else {
                enabled = false;
            }
        }
        return SnapshotConfig2.defaultInstance;
    }

    public void servicePropertyChanged(String serviceName, String propertyName,
                                       String newValue) {
        // Only one property name changes the flag, which is parsed with the current value passed
        // as second argument. lastChange is not reset here, so turning the flag on after the
        // period has passed is undone by the next evaluate.
        if (propertyName.equals(messages[2])) {
            enabled = StringUtils.parseBoolean(newValue, enabled);
        }
        log.info(messages[0] + propertyName + messages[1] + newValue + "");
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Resetting lastChange restarts the startup window from this call.
        lastChange = Clock.now();
    }

    static {
        String[] debug = new String[5];
        debug[0] = decode("".toCharArray());
        debug[1] = decode("".toCharArray());
        debug[2] = decode("".toCharArray());
        debug[3] = decode("".toCharArray());
        debug[4] = decode("".toCharArray());
        messages = debug;
    }

    /**
     * XORs each char in place with a key chosen by position modulo 5 (57, 37, 49, 58, 56) and
     * interns the result.
     */
    private static String decode(char[] cs) {
        int len = cs.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0: {
                    cs[i] = (char) (cs[i] ^ 57);
                    break;
                }
                case 1: {
                    cs[i] = (char) (cs[i] ^ 37);
                    break;
                }
                case 2: {
                    cs[i] = (char) (cs[i] ^ 49);
                    break;
                }
                case 3: {
                    cs[i] = (char) (cs[i] ^ 58);
                    break;
                }
                default: {
                    cs[i] = (char) (cs[i] ^ 56);
                    break;
                }
            }
        }
        return new String(cs).intern();
    }
}
