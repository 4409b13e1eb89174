/*
 * Supplies the AbstractTransactionDetector base with a service name, a DefaultAgentDelegate, and a
 * MonitorConfigImpl that lives as long as the detector. Construction and hook registration also
 * read and change the static AgentFlags.toggle and AgentFlags.counter. Because those flags are
 * shared, the order in which detectors are constructed and register their hooks changes the
 * resulting flag values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;


import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.util.AgentFlags;

public class MonitorTransactionDetector extends AbstractTransactionDetector {

    /**
     * One config per detector, created with the instance and returned by every getConfig call.
     */
    private MonitorConfigImpl monitorConfig = new MonitorConfigImpl();
    private static final String name;

    // Decodes the obfuscated string constant
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        name = new String(chars).intern();
    }

    public MonitorTransactionDetector() {
        super();
        // The toggle is flipped only when the counter is already nonzero. For example, counter 0
        // leaves it unchanged, while counter 1 with toggle false sets it to true.
        boolean wasToggled = AgentFlags.toggle;
        if (AgentFlags.counter != 0) {
            AgentFlags.toggle = !wasToggled;
        }
    }

    @Override
    protected String getServiceName() {
        return name;
    }

    @Override
    protected AgentDelegate2 createDelegate() {
        return new DefaultAgentDelegate();
    }

    @Override
    public MonitorConfig getConfig() {
        return monitorConfig;
    }

    @Override
    protected void registerHooks() {
        // The toggle is read before registering, so the counter increment depends on the toggle's
        // value at entry.
        boolean wasEnabled = AgentFlags.toggle;
        register(new ServiceHandler(services));
        if (wasEnabled) {
            AgentFlags.counter++;
        }
    }
}
