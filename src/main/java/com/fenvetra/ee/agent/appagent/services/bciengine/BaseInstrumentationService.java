package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the instrumentation service: the JVM's instrumentation from the kernel, the services it
 * looks up, the properties it records, and the queue that retransforms classes off the caller's thread.
 */
public abstract class BaseInstrumentationService {
    private volatile AgentBinding agentBinding;
    private volatile boolean retransformCapable;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    protected final RetransformQueue retransformQueue = new RetransformQueue();

    public void setAgentBinding(AgentBinding agentBinding) {
        this.agentBinding = agentBinding;
    }

    public Instrumentation getInstrumentation() {
        return agentBinding == null ? null : agentBinding.getInstrumentation();
    }

    /** Whether the service has the JVM's instrumentation to work with. */
    public boolean isActive() {
        return getInstrumentation() != null;
    }

    public ServiceRegistry getServiceRegistry() {
        return new ServiceRegistry();
    }

    public void setRetransformCapable(boolean retransformCapable) {
        this.retransformCapable = retransformCapable;
    }

    public void recordProperty(String key, String value) {
        synchronized (properties) {
            properties.put(key, value);
        }
    }

    protected abstract boolean isClassModifiable(Class<?> cls);

    public abstract void retransformAndNotify(RetransformCallback callback, Class[] classes);

    /** The classes that the JVM lets the agent retransform. */
    protected Class[] filterModifiableClasses(Class[] classes) {
        List<Class> modifiable = new ArrayList<Class>();
        for (Class cls : classes) {
            if (cls != null && isClassModifiable(cls)) {
                modifiable.add(cls);
            }
        }
        return modifiable.toArray(new Class[modifiable.size()]);
    }

    /** The services of the kernel, looked up by type. */
    public class ServiceRegistry {
        public <T> T lookup(Class<T> serviceClass) {
            return agentBinding == null ? null : agentBinding.getService(serviceClass);
        }
    }

    /** Retransformation requests, run one after another on a daemon thread once flushed. */
    public class RetransformQueue {
        private final List<Object[]> queued = new ArrayList<Object[]>();

        public synchronized void enqueue(RetransformCallback callback, Class[] classes) {
            queued.add(new Object[] {callback, classes});
        }

        /** Starts a thread that retransforms the requests queued so far. */
        public void flush() {
            final List<Object[]> batch;
            synchronized (this) {
                batch = new ArrayList<Object[]>(queued);
                queued.clear();
            }
            if (batch.isEmpty()) {
                return;
            }
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    for (Object[] request : batch) {
                        retransformAndNotify((RetransformCallback) request[0], (Class[]) request[1]);
                    }
                }
            }, "retransform");
            worker.setDaemon(true);
            worker.start();
        }
    }
}
