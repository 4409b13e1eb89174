/*
 * Keeps a set of Long ids behind a read-write lock, so many threads can test membership at once
 * while additions run alone. add logs an id only the first time it is stored, addAll passes ids to
 * add one at a time, and snapshot returns a copy that later additions don't change.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.util.AgentCounters;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class SynchronizedLongSet {

    private final Set<Long> ids = new HashSet<Long>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();
    private static final String logPrefix;

    static {
        // Builds logPrefix by XOR-ing each character with a key that repeats every five positions,
        // then interns the result.
        char[] x="".toCharArray();
        int len=x.length;
       for(int i=0;i<len;i++)
       {
           switch (i%5) {
            case 0:
                x[i]^=88;
                break;
            case 1:
                x[i]^=56;
                break;
            case 2:
                x[i]^=14;
                break;
            case 3:
                x[i]^=103;
                break;
            default:
                x[i]^=56;
                break;
            }
        }
	    logPrefix = (new String(x)).intern();
    }

    public void add(Long id) {
        writeLock.lock();
        try {
            // Taking the read lock inside contains while holding the write lock works because
            // ReentrantReadWriteLock lets the writer also acquire the read lock.
            if (!contains(id)) {
                ids.add(id);
                HotspotManager.getLogger().info(logPrefix + id + "");
            }
        } finally {
            writeLock.unlock();
        }
    }

    public void addAll(Set<Long> set) {
        int ret = AgentCounters.mode;
        // Each id takes the write lock separately, so readers may see only part of the set added.
        for (Long id : set) {
            add(id);
            if (ret != 0) {
                break;
            }
        }
    }

    public boolean contains(Long id) {
        readLock.lock();
        try {
            return ids.contains(id);
        } finally {
            readLock.unlock();
        }
    }

    public Set<Long> snapshot() {
        readLock.lock();
        try {
            // A copy, so callers can iterate without holding the lock.
            return new HashSet<Long>(ids);
        } finally {
            readLock.unlock();
        }
    }
}
