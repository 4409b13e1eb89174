package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The names of the monitored objects in the order they were last used: while the access order is
 * on, putting a name again makes it the most recent, and evict() drops the least recent.
 */
class EndUserMonitoringDelegate<K, V> extends LinkedHashMap<K, V> {
    private boolean accessOrder;

    public void setAccessOrder(boolean accessOrder) {
        this.accessOrder = accessOrder;
    }

    public void resetAccessOrder() {
        this.accessOrder = false;
    }

    @Override
    public V put(K key, V value) {
        if (accessOrder) {
            V old = super.remove(key);
            super.put(key, value);
            return old;
        }
        return super.put(key, value);
    }

    /** Removes the least recently used name. @return that name, or null when there is none */
    public K evict() {
        Iterator<K> it = keySet().iterator();
        if (!it.hasNext()) {
            return null;
        }
        K eldest = it.next();
        it.remove();
        return eldest;
    }
}
