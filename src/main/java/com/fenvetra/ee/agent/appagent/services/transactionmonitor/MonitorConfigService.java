/*
 * Transaction-detector service that exposes a single monitor configuration object and registers a
 * snapshot enricher as its hook. The constructor creates the configuration once, and every call to
 * getConfig returns that same instance. Each createDelegate call builds a new default delegate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.util.AgentFlags;

public class MonitorConfigService extends AbstractTransactionDetector{
    private MonitorConfigImpl configuration;
    
    private static final String serviceName;

    /**
     * switchFlag is read before the configuration is built. It is inverted only when the shared
     * counter is nonzero.
     */
    public MonitorConfigService() {
        boolean flag = AgentFlags.switchFlag;
        this.configuration = new MonitorConfigImpl();
        // shared control-flow flag bookkeeping
        if (AgentFlags.counter != 0) {
            AgentFlags.switchFlag = !flag;
        }
    }

    @Override
    protected String getServiceName() {
        return serviceName;
    }

    @Override
    protected AgentDelegate2 createDelegate() {
        // A new delegate is created on every call, so callers should not expect a shared one.
        return new DefaultAgentDelegate();
    }

    @Override
    public MonitorConfig getConfig() {
        return this.configuration;
    }

    @Override
    protected void registerHooks() {
        boolean flag = AgentFlags.switchFlag;
        // The enricher is given the services held by the inherited field at the moment hooks are
        // registered.
        SnapshotEnricher enricher = new SnapshotEnricher(this.services);
        
        register(enricher);
        // The flag was captured on entry, so registration inside register cannot change whether
        // the counter is bumped here.
        if (flag) {
            int count = AgentFlags.counter;
            AgentFlags.counter = ++count;
        }
    }

    // XOR-decodes the embedded service name with a five-value repeating key.
    static {
        char[] charArray = "".toCharArray();
        int n = charArray.length;
        int n2 = 0;
        char[] cArray = charArray;
        while (n > n2) {
            int key;
            block8 : {
                // Positions 0 to 3 use keys 86, 123, 42 and 17. Position 4 falls through to 106,
                // so index 4 or 9 uses key 106.
                switch (n2 % 5) {
                    case 0: {
                        key = 86;
                        break block8;
                    }
                    case 1: {
                        key = 123;
                        break block8;
                    }
                    case 2: {
                        key = 42;
                        break block8;
                    }
                    case 3: {
                        key = 17;
                        break block8;
                    }
                }
                key = 106;
            }
            cArray[n2] = (char)(charArray[n2] ^ key);
            n2 = ++n2;
        }
        String string = new String(cArray).intern();
        serviceName = string;
    }
}
