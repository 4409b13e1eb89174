/*
 * Marks a POJO entry point whose call stack snapshot starts at the root node, and reports a fixed
 * interceptor id plus a name and description. The name and description are decoded once, when the
 * class loads, and every instance shares them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;

public class CallStackInterceptor extends AbstractPojoEntryPoint {

    @Override
    protected RootNodeKey getCallStackSnapshotType() {
        return RootNodeKey.ROOT_NODE;
    }

    /**
     * The id is read from the shared registry on each call, and this class holds no copy of it.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getCallStackInterceptorId();
    }

    private final static String name = decode("");
    private final static String description = decode("");

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    // Strings are stored XOR-encoded
    private static String decode(String value) {
        // Each char is XORed with one of five keys chosen by its index modulo 5, so index 7 uses
        // the case 2 key. The result is interned, so equal results share one String instance.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
