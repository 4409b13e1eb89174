/*
 * Reacts to class events on call keys that CallTypeRegistry registers with its instrumentation
 * site. When the key has a CallType in the registry, it stores a CallContext for the class, keyed
 * by its dotted name, in the registry's callInfos map. The listener keeps the registry that
 * created it and reaches that registry's private maps through static accessors, so both work on
 * the same map instances.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.api.constants.CallType;

class CallTypeListener implements CallListener {
    final CallTypeRegistry registry;
    private static final String message;

    CallTypeListener(CallTypeRegistry registry) {
        this.registry = registry;
    }

    public void reportEvent(ClassEvent event, CallKey key) {
        int controlFlag = AgentCounters.controlFlag;
        String className = event.getClassName();

        // The map is looked up twice, first as a presence test and again to fetch the value. A key
        // with no CallType, for example one whose type was not yet stored by registerCall, only
        // produces a debug line.
        if (CallTypeRegistry.getCallTypes(this.registry).get(key) != null) {
            // Internal class names use slashes, so com/foo/Bar is stored under com.foo.Bar.
            String dottedName = className.replace('/', '.');
            CallType callType = (CallType) CallTypeRegistry.getCallTypes(this.registry).get(key);

            // put replaces any earlier context for the class. CallTypeRegistry.recordCallInfo
            // instead keeps an existing entry and may mark it ambiguous.
            CallTypeRegistry.getCallInfos(this.registry).put(dottedName, new CallContext(callType, dottedName));

            if (controlFlag != 0) {
                CallTypeRegistry.getLogger().debug(message + className);
            }
            
        } else {
            CallTypeRegistry.getLogger().debug(message + className);
        }

        // controlFlag is a local copy read at entry. When flagCounter is nonzero, that copy plus
        // one is written back, so a change another thread makes to AgentCounters.controlFlag
        // during this call is overwritten.
        if (AgentCounters.flagCounter != 0) {
            controlFlag++;
            AgentCounters.controlFlag = controlFlag;
        }
    }

    public void handleEvent(ClassEvent event, CallInfo info, MethodDescriptor methodEvent, CallKey key) {
        // Nothing to record when the call exits.
    }

    // Decodes an obfuscated literal with a repeating five-value XOR key.
    private static String xorDecode(char[] chars) {
        // This is the same repeating five-key XOR as the other classes in this package, with its
        // own key values, and it overwrites the array passed in.
        for (int i2 = 0; chars.length > i2; i2++) {
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i2] = (char) (chars[i2] ^ key);
        }

        return new String(chars).intern();
    }

    static {
        message = xorDecode("".toCharArray());
    }
}
