package com.fenvetra.ee.agent.appagent.boot.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hotspot methods by class and method name, each with its transformation id; instrumented code
 * passes the id, and the exit-point flags are kept by id.
 */
public class HotspotDirectory {
    /** Whether the hotspot of each id is an exit point. */
    public static volatile boolean[] isExitArray = new boolean[64];
    private static final Map<String, Entry> methods = new HashMap<String, Entry>();
    private static int lastId;

    private static final class Entry {
        final int id;
        final boolean generic;
        final List<long[]> signatures = new ArrayList<long[]>();

        Entry(int id, boolean generic) {
            this.id = id;
            this.generic = generic;
        }
    }

    public static synchronized void registerHotspotMethod(String className, String methodName, boolean nonStatic, String staticId) {
        register(className, methodName, false);
    }

    /** A hotspot method of the class and of every class that extends or implements it. */
    public static synchronized void registerGenericClassHotspotMethod(String className, String methodName, boolean nonStatic) {
        register(className, methodName, true);
    }

    /** Restricts the hotspot to the overloads of the given descriptor hashes. */
    public static synchronized void defineMethodSignature(String className, String methodName, long hash1, long hash2) {
        register(className, methodName, false).signatures.add(new long[] {hash1, hash2});
    }

    /**
     * The transformation id of the method of the class, whose dotted supertypes are given; a method
     * not registered before gets a new id. Returns 0 when the overload's hashes are not among those defined.
     */
    public static synchronized int getTransformationId(String className, String methodName, Iterable<String> supertypes,
                                                       long hash1, long hash2) {
        Entry entry = methods.get(key(className, methodName));
        if (entry == null) {
            for (String supertype : supertypes) {
                Entry inherited = methods.get(key(supertype, methodName));
                if (inherited != null && inherited.generic) {
                    entry = inherited;
                    break;
                }
            }
        }
        if (entry == null) {
            entry = register(className, methodName, false);
        }
        if (entry.signatures.isEmpty()) {
            return entry.id;
        }
        for (long[] signature : entry.signatures) {
            if (signature[0] == hash1 && signature[1] == hash2) {
                return entry.id;
            }
        }
        return 0;
    }

    private static Entry register(String className, String methodName, boolean generic) {
        String key = key(className, methodName);
        Entry entry = methods.get(key);
        if (entry == null) {
            entry = new Entry(++lastId, generic);
            methods.put(key, entry);
            if (lastId >= isExitArray.length) {
                boolean[] grown = new boolean[isExitArray.length * 2];
                System.arraycopy(isExitArray, 0, grown, 0, isExitArray.length);
                isExitArray = grown;
            }
        }
        return entry;
    }

    private static String key(String className, String methodName) {
        return className.replace('/', '.') + "#" + methodName;
    }
}
