/*
 * Intercepts method calls on instrumented classes and records each object's creation with the
 * object monitor's event service. Its name, description and target method name are built once in
 * the static block by a five-value XOR loop repeated three times, and its id is the ordinal of
 * Id.ClassInstanceCreationInterceptor. onMethodCall first checks InstanceCountHooks.disabled and
 * ObjectMonitorConfig.isEnabled(), then records the creation and, for the target method only,
 * calls the inherited handleTargetMethod.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryCollectionInterceptor;

public class InstanceCountInterceptor extends MemoryCollectionInterceptor {

    private static final String name;

    private static final String description;

    private static final int interceptorId;

    /**
     * Compared against the intercepted method's name in onMethodCall to decide whether
     * handleTargetMethod runs.
     */
    private static final String targetMethod;

    // decode the obfuscated string constants
    static {
        // Each character at index i is XORed with entry i % 5 of 'u', '8', 'Z', 17, '.'; the same
        // loop then runs again for description and for name.
        char[] key = "".toCharArray();
        for (int i2 = 0; key.length > i2; i2++) {
            int c2 = key[i2];
            switch (i2 % 5) {
                case 0:
                    c2 ^= 'u';
                    break;

                case 1:
                    c2 ^= '8';
                    break;

                case 2:
                    c2 ^= 'Z';
                    break;

                case 3:
                    c2 ^= 17;
                    break;

                default:
                    c2 ^= '.';
                    break;
            }
            key[i2] = (char)c2;
        }
        targetMethod = (new String(key)).intern();
        key = "".toCharArray();
        for (int i1 = 0; key.length > i1; i1++) {
            int c1 = key[i1];
            switch (i1 % 5) {
                case 0:
                    c1 ^= 'u';
                    break;

                case 1:
                    c1 ^= '8';
                    break;

                case 2:
                    c1 ^= 'Z';
                    break;

                case 3:
                    c1 ^= 17;
                    break;

                default:
                    c1 ^= '.';
                    break;
            }
            key[i1] = (char)c1;
        }
        description = (new String(key)).intern();
        key = "".toCharArray();
        for (int i = 0; key.length > i; i++) {
            int c = key[i];
            switch (i % 5) {
                case 0:
                    c ^= 'u';
                    break;

                case 1:
                    c ^= '8';
                    break;

                case 2:
                    c ^= 'Z';
                    break;

                case 3:
                    c ^= 17;
                    break;

                default:
                    c ^= '.';
                    break;
            }
            key[i] = (char)c;
        }
        name = (new String(key)).intern();
        // Tied to the enum's declaration order, so reordering Id changes this value.
        interceptorId = Id.ClassInstanceCreationInterceptor.ordinal();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    protected Object onMethodCall(Object obj, String desc, String name, Object args[], int lineNumber) {
        if (!InstanceCountHooks.disabled && ObjectMonitorConfig.isEnabled()) {
            // Creation is recorded for every intercepted call while both checks pass, before and
            // regardless of the target-method check.
            ObjectMonitorService.getMonitorCore().getEventService().recordCreation(obj, lineNumber);
            if (targetMethod.equals(name)) {
                handleTargetMethod();
            }
        }
        // Returns null on every path, including when disabled.
        return null;
    }

    public int getInterceptorId() {
        return interceptorId;
    }

}
