/*
 * Transaction detector that plugs its own pieces into AbstractTransactionDetector: a service name,
 * a DefaultAgentDelegate, a per-instance MonitorConfigImpl, and a single RequestDescriptor hook
 * built from services. The constructor and registerHooks each read one AgentFlags value and may
 * update the other.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.util.AgentFlags;

public class ConfigurableTransactionMonitor extends AbstractTransactionDetector {
    /**
     * Created with the detector and handed out unchanged by getConfig.
     */
    private MonitorConfigImpl config = new MonitorConfigImpl();

    public ConfigurableTransactionMonitor() {
        super();
        int monitorGuard = AgentFlags.monitorGuard;
        // The counter is bumped only when guardCounter is nonzero.
        if (AgentFlags.guardCounter != 0) {
            monitorGuard++;
            AgentFlags.monitorGuard = monitorGuard;
        }
    }

    @Override
    protected String getServiceName() {
        return label;
    }

    @Override
    protected AgentDelegate2 createDelegate() {
        return new DefaultAgentDelegate();
    }

    @Override
    public MonitorConfig getConfig() {
        return config;
    }

    @Override
    protected void registerHooks() {
        int monitorGuard = AgentFlags.monitorGuard;
        register(new RequestDescriptor(services));
        if (monitorGuard != 0) {
            int guardCounter = AgentFlags.guardCounter;
            guardCounter++;
            AgentFlags.guardCounter = guardCounter;
        }
    }

    /**
     * Decoded once in the static block by XORing each char with a repeating five-char key and then
     * interning; getServiceName returns it.
     */
    private static final String label;
    static {
        String obfLabel = "";

        char keys[] = {
            'y', '@', 18, '<', '1'
        };

        char chars[] = obfLabel.toCharArray();
        for (int i = 0, il = chars.length; i < il; ++i) {
            chars[i] ^= keys[i % keys.length];
        }

        label = new String(chars).intern();
    }
}
