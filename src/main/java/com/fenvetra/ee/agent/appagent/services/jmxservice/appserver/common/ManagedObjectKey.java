/*
 * Pairs a name with a source as a key for hash-based collections; both fields take part in
 * equality and hashing, and either may be null.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/** Identifies one managed resource (a pool) by its metric name and the MBean it is read from. */
public class ManagedObjectKey {
    private final String name;
    private final String source;

    public ManagedObjectKey(String name, String source) {
        this.name = name;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ManagedObjectKey)) {
            return false;
        }
        ManagedObjectKey other = (ManagedObjectKey) o;
        return eq(name, other.name) && eq(source, other.source);
    }

    @Override
    public int hashCode() {
        // Example: name "a" with a null source hashes to 97 * 31 + 0 = 3007, as does any other key
        // with the same two values.
        return (name == null ? 0 : name.hashCode()) * 31 + (source == null ? 0 : source.hashCode());
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
