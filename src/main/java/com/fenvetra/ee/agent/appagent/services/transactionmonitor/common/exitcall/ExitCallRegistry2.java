/*
 * Creates a bounded cache from string keys to string arrays, sized by the transaction monitor's
 * maximum count. It then registers a TopicTransactionFactory that wraps the same cache as an
 * observer of the monitor, so the observer and getCache callers share one instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.util.javaspecific.BoundedMap;

/**
 * Holds a bounded cache sized by the transaction services and registers
 * a factory for it with them.
 */
public class ExitCallRegistry2
{
    /**
     * A BoundedCache held under the BoundedMap type; getCache returns this same object.
     */
    private final BoundedMap<String, String[]> cache;
    private static final String[] strings;

    public ExitCallRegistry2(TransactionMonitor tms) {
        // The monitor's maximum count sets the cache bound; the cache also receives the two static
        // strings and the monitor itself.
        int size = tms.getMaxCount();
        BoundedCache boundedCache = new BoundedCache(
            size,
            strings[0],
            strings[1],
            tms);

        // The observer wraps the same cache instance that is stored in the field below.
        tms.registerObserver(new TopicTransactionFactory(boundedCache));
        this.cache = boundedCache;
    }

    public BoundedMap<String,String[]> getCache()
    {
        return this.cache;
    }
    static {
        strings = new String[2];
        // Each of the two strings is built by XORing every character in place with 124, 107, 62,
        // 25 or 63, chosen by index modulo 5, and is then interned.
        char[] c = ""
                .toCharArray();
        for (int i = 0, l = c.length; i < l; i++) {
            char[] a = c;
            int i0 = i;
            char c0 = a[i0];
            int b;

            switch (i % 5) {
            case 0: b = 124;
                    break;

            case 1: b = 107;
                    break;

            case 2: b = 62;
                    break;

            case 3: b = 25;
                    break;

            default: b = 63;
            }

            a[i0] = (char) (c0 ^ b);
        }

        strings[0] = new String(c).intern();
        c = ""
                .toCharArray();
        for (int i = 0, l = c.length; i < l; i++) {
            char[] a = c;
            int i0 = i;
            char c0 = a[i0];
            int b;

            switch (i % 5) {
            case 0: b = 124;
                    break;

            case 1: b = 107;
                    break;

            case 2: b = 62;
                    break;

            case 3: b = 25;
                    break;

            default: b = 63;
            }

            a[i0] = (char) (c0 ^ b);
        }

        strings[1] = new String(c).intern();
    }
}
