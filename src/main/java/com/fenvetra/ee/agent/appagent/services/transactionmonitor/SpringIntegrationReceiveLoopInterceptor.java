/*
 * A POJO entry-point interceptor with a fixed id, name and description, reporting call-stack
 * snapshots as root nodes. Each instance takes the shared transaction monitor at construction. It
 * wraps that monitor in a PojoEntryPointMonitor that serves as its entry-point spec.
 * Backend-disabled checks are delegated to the same monitor on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;

/**
 * Interceptor for the Spring Integration receive loop
 */
public class SpringIntegrationReceiveLoopInterceptor extends AbstractPojoEntryPoint
{
    private static final String description;
    private static final String name;
    private final EntryPointSpec instrumentation;
    private final TransactionMonitor config;
    /**
     * The ordinal of the registry Id constant, so reordering that enum changes this value.
     */
    private static final int id;

    public SpringIntegrationReceiveLoopInterceptor()
    {
        // Assigned first because the monitor is passed into the entry-point spec on the next line.
        this.config = TransactionMonitorAgentService.getTransactionMonitor();
        this.instrumentation = new PojoEntryPointMonitor(config);
    }

    public int getInterceptorId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    protected RootNodeKey getCallStackSnapshotType()
    {
        // Always ROOT_NODE, whatever the intercepted call.
        return RootNodeKey.ROOT_NODE;
    }

    @Override
    protected EntryPointSpec getEntryPointSpec()
    {
        return instrumentation;
    }

    @Override
    protected boolean isBackendDisabled()
    {
        // Read live from the monitor on each call rather than cached.
        return config.isBackendDisabled();
    }

    // Reverses the per-position XOR mask applied to constant strings
    private static String unmask(String s)
    {
        // Same per-position XOR scheme, with keys 86, 82, 68, 97 and 7. It works on a copy from
        // toCharArray.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static
    {
        // Assigned once during class initialisation and shared by all instances.
        description = unmask("");
        name = unmask("");
        id = Id.SpringIntegrationReceiveLoopEntryInterceptor.ordinal();
    }
}
