/*
 * A timed cache that loads a missing value by resolving the key through RequestResponseCache and
 * logs a warning for every load. Capacity, maximum age and the scheduler are handled by the
 * TimedCache it extends.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.util.ComponentId;

class ProxyCache<K, V> extends com.fenvetra.ee.util.collections.TimedCache<K, V> {

    public ProxyCache(com.fenvetra.ee.util.spi.Scheduler scheduler, long capacity, long maxAge) {
        super(scheduler, capacity, maxAge);
    }

    @Override
    public V load(K key) {
        // Keys must be ComponentId instances; any other key type fails this cast with
        // ClassCastException. The result is cast to V unchecked.
        V val = (V) RequestResponseCache.resolveResponse((ComponentId) key);
        // The warning is written on every load, that is, every time a value has to be resolved
        // rather than found.
        RequestResponseCache.log.warn(warnPrefix + key);
        return val;
    }

    private static final String warnPrefix = decode("");

    /**
     * XORs each character with a key picked by its position mod 5 and interns the result.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
