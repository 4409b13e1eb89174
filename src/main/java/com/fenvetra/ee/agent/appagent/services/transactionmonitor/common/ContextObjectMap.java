package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceMapConfig;

/**
 * How the demarcator's map from the application's objects to their transactions holds its
 * entries: the application's object weakly, so that the map keeps no object alive, and the
 * transaction strongly.
 */
public class ContextObjectMap implements ReferenceMapConfig {

    public ConcurrentReferenceHashMap.ReferenceType getKeyType() {
        return ConcurrentReferenceHashMap.ReferenceType.WEAK;
    }

    public ConcurrentReferenceHashMap.ReferenceType getValueType() {
        return ConcurrentReferenceHashMap.ReferenceType.STRONG;
    }
}
