/*
 * Keeps two bounded maps. callTypes maps each call key registered on an instrumentation site to
 * its CallType, and callInfos maps a string key to a CallContext. registerCall hands the key to
 * the event source and then stores its type. When the site reports an event, CallTypeListener
 * reads callTypes and fills callInfos. recordCallInfo adds entries directly and marks an existing
 * entry ambiguous when a different name arrives for its key.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallSite;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationSite;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;

public class CallTypeRegistry {
    private static final Logger logger;
    /**
     * The listener only stores this reference during construction. It reads the maps later, when
     * events arrive for keys added by registerCall.
     */
    private final CallTypeListener listener = new CallTypeListener(this);
    private final InstrumentationSite eventSource;
    private final Instrumentation instrumentation;
    private final BoundedMap<CallKey, CallType> callTypes;
    private final BoundedMap<String, CallContext> callInfos;

    private static final String[] strings = xorDecodeAll();

    public CallTypeRegistry(InstrumentationSite eventSource, Instrumentation instrumentation) {
        // controlFlag is read once at entry. When it is nonzero, the shared flagCounter is
        // incremented after all fields are set.
        int controlFlag = AgentCounters.controlFlag;
        this.callTypes = new BoundedMap<>();
        this.callInfos = new BoundedMap<>();
        this.eventSource = eventSource;
        this.instrumentation = instrumentation;
        if (controlFlag != 0) {
            AgentCounters.flagCounter++;
        }
    }

    public void registerCall(CallSite site, CallType callType) {
        // A new CallKey is built on every call. unregisterCall can remove the stored entry only if
        // keys built from the same site and listener compare equal.
        CallKey key = new CallKey(site, listener);
        eventSource.addKey(key);
        // The key is given to the event source before the map holds its type. An event arriving in
        // between finds no type, and the listener only logs it.
        callTypes.put(key, callType);
    }

    public void unregisterCall(CallSite site) {
        CallKey key = new CallKey(site, listener);
        eventSource.removeKey(key);
        callTypes.remove(key);
    }

    public boolean hasCallInfo(String key) {
        return callInfos.containsKey(key);
    }

    /**
     * On the first sighting of a key, a new context is stored. When debug logging is on, a line
     * with the key and name is also written. For a known key, the first name that differs
     * according to StringUtils.isEqual marks the context ambiguous. Later differing names change
     * nothing, because isAmbiguous is then true. Example: recording ("k", t, "A") and then ("k",
     * t, "B") marks k ambiguous.
     */
    public void recordCallInfo(String key, CallType callType, String name) {
        CallContext info = callInfos.get(key);
        if (info == null) {
            callInfos.put(key, new CallContext(callType, name));
            if (!logger.isDebugEnabled()) return;
            logger.debug(strings[0] + key + strings[2] + name);
            if (AgentCounters.controlFlag == 0) return;
        }
        if (!info.isAmbiguous() && !StringUtils.isEqual(info.getName(), name)) {
            info.markAmbiguous(key);
            if (logger.isDebugEnabled()) logger.debug(strings[1] + key);
        }
    }

    public CallContext getCallInfo(String key) {
        return callInfos.get(key);
    }

    private static String[] xorDecodeAll() {
        return new String[] {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
        };
    }

    static {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    /**
     * These static accessors give CallTypeListener the registry's private maps. They return the
     * raw BoundedMap type, so callers must cast the values they read.
     */
    static BoundedMap getCallTypes(CallTypeRegistry registry) {
        return registry.callTypes;
    }

    static BoundedMap getCallInfos(CallTypeRegistry registry) {
        return registry.callInfos;
    }

    static Logger getLogger() {
        return logger;
    }

    /**
     * Only a one-char input is altered: its char is XORed with 0x58 before xorDecode runs. Empty
     * and longer strings pass through unchanged.
     */
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();

        if (chars.length == 1) {
            chars[0] ^= 0x58;
        }

        return chars;
    }

    // Decodes an obfuscated literal with a repeating five-value XOR key.
    private static String xorDecode(char[] chars) {
        // The key repeats every five chars, the array is changed in place, and the result is
        // interned.
        for (int i = 0; chars.length > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
