/*
 * Transaction detector service that supplies its service name, a DefaultAgentDelegate and one
 * MonitorConfigImpl, and registers a PocoTransactionDetector built from the inherited services
 * field when hooks are registered. The constructor and registerHooks share the static AgentUtils
 * flow fields: the constructor inverts flowToggle when flowCounter is nonzero, and registerHooks
 * increments flowCounter when flowToggle was set on entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;


import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.util.AgentUtils;

public class TransactionMonitorService extends AbstractTransactionDetector
{
    /**
     * Created once per service, and getConfig hands back this same object on every call, so
     * changes made through it persist for the service's lifetime.
     */
    private MonitorConfigImpl config = new MonitorConfigImpl();

    private static final String displayName;

    static {
        // Builds the name returned by getServiceName once at class load, XOR-ing each character
        // with a key chosen by its index modulo 5 and interning the result.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        displayName = new String(chars).intern();
    }

    public TransactionMonitorService() {
        boolean m = AgentUtils.flowToggle;
        boolean md = !m;
        if (AgentUtils.flowCounter != 0) {
            AgentUtils.flowToggle = md;
        }
    }

    @Override
    protected String getServiceName() {
        return displayName;
    }

    @Override
    protected AgentDelegate2 createDelegate() {
        return new DefaultAgentDelegate();
    }

    @Override
    public MonitorConfig getConfig()
    {
        return this.config;
    }

    @Override
    protected void registerHooks()
    {
        // Read before register runs, so the counter update depends on the toggle value at entry,
        // not on anything the new detector changes.
        boolean m2 = AgentUtils.flowToggle;
        register(new PocoTransactionDetector(this.services));
        if (m2) {
            int counter = AgentUtils.flowCounter;
            counter++;
            AgentUtils.flowCounter = counter;
        }
    }
}
