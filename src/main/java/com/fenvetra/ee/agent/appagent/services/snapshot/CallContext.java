package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * The call type and name registered for a class or method name, with which the call-stack resolver names a frame.
 * A name that was registered with two different names is ambiguous and no longer gives a call type.
 */
public class CallContext {
    private final CallType callType;
    private final String name;
    private volatile String ambiguousKey;

    public CallContext(CallType callType, String name) {
        this.callType = callType;
        this.name = name;
    }

    /** @return the call type, or null once the entry is ambiguous */
    public CallType getCallType() {
        return ambiguousKey == null ? callType : null;
    }

    public String getName() {
        return name;
    }

    public boolean isAmbiguous() {
        return ambiguousKey != null;
    }

    public void markAmbiguous(String key) {
        ambiguousKey = key;
    }
}
