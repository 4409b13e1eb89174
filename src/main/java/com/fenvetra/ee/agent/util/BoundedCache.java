package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.CapacityException;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A named {@link BoundedMap} of the agent's registries. Its constructors take the capacity,
 * then optionally a second int (the capacity, the first one being the initial size), a
 * {@link BoundsPolicy} (warning by default), and the names and context that describe it in the
 * log. A new key beyond the capacity is refused as the policy says.
 */
public class BoundedCache<K, V> extends BoundedMap<K, V> {

    private static final Logger LOG = Logger.getLogger(BoundedCache.class);

    private final BoundsPolicy policy;
    private final String name;
    private volatile boolean globalShareable;
    private volatile boolean warned;

    public BoundedCache(int capacity, Object... details) {
        super(details.length > 0 && details[0] instanceof Integer ? (Integer) details[0] : capacity);
        BoundsPolicy p = BoundsPolicy.WARN_IF_BOUND_EXCEEDED;
        StringBuilder n = new StringBuilder();
        for (Object d : details) {
            if (d instanceof BoundsPolicy) {
                p = (BoundsPolicy) d;
            } else if (d instanceof String) {
                n.append(n.length() > 0 ? "/" : "").append(d);
            }
        }
        this.policy = p;
        this.name = n.toString();
    }

    public BoundsPolicy getPolicy() {
        return policy;
    }

    public String getName() {
        return name;
    }

    protected void boundExceeded(K key) {
        switch (policy) {
            case EXCEPTION_IF_BOUND_EXCEEDED:
                throw new CapacityException("Cache " + name + " is full at " + getCapacity() + " entries");
            case SILENT_FAIL_BOUND_EXCEEDED:
                return;
            default:
                if (!warned) {
                    warned = true;
                    LOG.warn("Cache " + name + " is full at " + getCapacity() + " entries; new entries are dropped");
                }
        }
    }

    public void clear() {
        super.clear();
        warned = false;
    }

    public Collection<K> getKeys() {
        return new ArrayList<>(keySet());
    }

    public boolean isGlobalShareable() {
        return globalShareable;
    }

    /** Marks the cache's entries as shared by every application in the JVM. */
    public void setGlobalShareable(boolean globalShareable) {
        this.globalShareable = globalShareable;
    }
}
