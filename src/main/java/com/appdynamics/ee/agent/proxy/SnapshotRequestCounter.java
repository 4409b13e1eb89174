/*
 * A request counter that adds a generation number, bumped under the object's lock on every reset.
 * A caller reads getCounter, and later calls completeIfUnchanged with that value. The response
 * cache is cleared and the counter reset only if no reset has happened in between, so only one of
 * several callers holding the same value triggers the reset.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TypedRequestCounter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SnapshotRequestCounter extends TypedRequestCounter {
    private static final Logger logger = Logger.getLogger(decode(""));
    /**
     * Volatile, so getCounter and the unlocked first check in completeIfUnchanged see the latest
     * generation without taking the lock.
     */
    private volatile long counter;

    public SnapshotRequestCounter(RequestCounter.Type type) {
        super(type);
    }

    public long getCounter() {
        return counter;
    }

    /**
     * storedCounter is expected to come from an earlier getCounter call. Once one caller resets,
     * the counter has moved on, and later calls with the same value clear nothing. The debug line
     * is written whether or not a reset happened.
     */
    public void completeIfUnchanged(long requestID, long storedCounter) {
        // checked again under the lock, since reset() bumps the counter
        if (storedCounter == counter) {
            synchronized (this) {
                if (storedCounter == counter) {
                    RequestResponseCache.resetCache();
                    reset();
                }
            }
        }
        if (logger.isDebugEnabled())
            logger.debug(describe(requestID));
    }

    @Override
    protected void reset() {
        // The increment and the parent reset happen under the same lock, so no thread sees a
        // bumped counter paired with counters that have not been reset yet.
        synchronized (this) {
            counter++;
            super.reset();
        }
    }

    /**
     * XORs each character with a key picked by its position mod 5 and interns the result.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
