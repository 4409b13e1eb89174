package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs.ConfigRequest;
import appdynamics.pb.PHPAgentProtobufs.ConfigResponse;

import com.appdynamics.ee.agent.proxy.kernel.AbstractProxyKernel;
import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelEvent;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The proxy's config handler. It keeps what a node tells its language agents: the agent id, the
 * node's registration and the current info points, and answers a config request with a
 * {@link ConfigResponse}. Each change moves the config version on; a request that names the
 * current version gets the id and version alone, any other the kernel's transaction config too.
 */
public class ReflectionAccess implements ConfigChangeListener
{
    private static final AtomicReference<OperationCall> configReference = new AtomicReference<OperationCall>(new OperationCall());

    private final AtomicLong configVersion = new AtomicLong(1);
    private volatile long agentId;
    private volatile long applicationId;
    private volatile String agentVersion;
    private volatile boolean running;
    private volatile boolean objectMonitorFlag;
    private volatile boolean configFlag;

    public static AtomicReference<OperationCall> getConfigReference()
    {
        return configReference;
    }

    public byte[] getConfig(ConfigRequest request)
    {
        long version = configVersion.get();
        ConfigResponse.Builder response = ConfigResponse.newBuilder().setAgentID(agentId).setConfigVersion(version);
        if (request.getLastConfigVersion() != version)
        {
            response.setTxConfig(AbstractProxyKernel.getInstance().getTransactionConfig());
        }
        return response.build().toByteArray();
    }

    public void setAgentId(long agentId)
    {
        this.agentId = agentId;
        configVersion.incrementAndGet();
    }

    public void registerAgent(long agentId, long applicationId, String agentVersion)
    {
        this.applicationId = applicationId;
        this.agentVersion = agentVersion;
        setAgentId(agentId);
    }

    public void handleEvent(KernelEvent event)
    {
        if (running)
        {
            configVersion.incrementAndGet();
        }
    }

    public void start()
    {
        running = true;
    }

    public void shutdown()
    {
        running = false;
    }

    public void reload()
    {
        configVersion.incrementAndGet();
    }

    public void flush()
    {
        configVersion.incrementAndGet();
    }

    public void setObjectMonitorFlag(boolean objectMonitorFlag)
    {
        this.objectMonitorFlag = objectMonitorFlag;
        configVersion.incrementAndGet();
    }

    public void setConfigFlag(boolean configFlag)
    {
        this.configFlag = configFlag;
        configVersion.incrementAndGet();
    }
}
